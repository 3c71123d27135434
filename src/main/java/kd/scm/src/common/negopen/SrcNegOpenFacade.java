package kd.scm.src.common.negopen;

public class SrcNegOpenFacade {
}
