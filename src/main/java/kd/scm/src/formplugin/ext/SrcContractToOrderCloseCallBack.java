package kd.scm.src.formplugin.ext;

public class SrcContractToOrderCloseCallBack {
}
