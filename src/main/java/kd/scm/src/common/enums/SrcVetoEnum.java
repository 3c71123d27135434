package kd.scm.src.common.enums;

public class SrcVetoEnum {
}
