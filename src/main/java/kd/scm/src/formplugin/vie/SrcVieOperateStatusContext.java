package kd.scm.src.formplugin.vie;

public class SrcVieOperateStatusContext {
}
