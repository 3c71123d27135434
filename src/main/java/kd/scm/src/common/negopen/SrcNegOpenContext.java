package kd.scm.src.common.negopen;

public class SrcNegOpenContext {
}
