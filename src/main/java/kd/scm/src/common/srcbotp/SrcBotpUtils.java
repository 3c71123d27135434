package kd.scm.src.common.srcbotp;

public class SrcBotpUtils {
}
