package kd.scm.src.common.bizurge;

public class SrcBizUrgeUtils {
}
