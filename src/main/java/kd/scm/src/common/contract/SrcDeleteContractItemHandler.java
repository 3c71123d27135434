package kd.scm.src.common.contract;

public class SrcDeleteContractItemHandler {
}
