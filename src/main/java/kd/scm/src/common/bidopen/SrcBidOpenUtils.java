package kd.scm.src.common.bidopen;

public class SrcBidOpenUtils {
}
