package kd.scm.src.common.patternfilter;

public class PatternFilterUtils {
}
