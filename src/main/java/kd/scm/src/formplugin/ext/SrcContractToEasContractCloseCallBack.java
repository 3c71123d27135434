package kd.scm.src.formplugin.ext;

public class SrcContractToEasContractCloseCallBack {
}
