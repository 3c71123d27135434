package kd.scm.src.common.expertchange;

public class SrcExpertChangeUtils {
}
