package kd.scm.src.common.enums;

public enum SrcBizStatusEnum {
}
