package kd.scm.src.common.pushproject;

public class SrcPushProjectUtils {
}
