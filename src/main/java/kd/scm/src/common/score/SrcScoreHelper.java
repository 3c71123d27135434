package kd.scm.src.common.score;

public class SrcScoreHelper {
}
