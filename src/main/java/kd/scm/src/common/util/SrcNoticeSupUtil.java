package kd.scm.src.common.util;

public class SrcNoticeSupUtil {
}
