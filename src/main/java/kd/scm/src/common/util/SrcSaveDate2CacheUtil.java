package kd.scm.src.common.util;

public class SrcSaveDate2CacheUtil {
}
