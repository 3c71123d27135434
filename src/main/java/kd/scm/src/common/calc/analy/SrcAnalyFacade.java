package kd.scm.src.common.calc.analy;

public class SrcAnalyFacade {
}
