package kd.scm.src.common.calc.ratio;

public class SrcRatioFacade {
}
