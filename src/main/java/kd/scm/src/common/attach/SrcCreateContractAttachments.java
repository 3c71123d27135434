package kd.scm.src.common.attach;

public class SrcCreateContractAttachments {
}
