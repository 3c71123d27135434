package kd.scm.src.common.calc;

public class SrcGlobalCalcContext {
}
