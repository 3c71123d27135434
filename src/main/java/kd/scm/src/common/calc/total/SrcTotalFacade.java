package kd.scm.src.common.calc.total;

public class SrcTotalFacade {
}
