package kd.scm.src.common.contract;

public class SrcCreateContractItemHandler {
}
