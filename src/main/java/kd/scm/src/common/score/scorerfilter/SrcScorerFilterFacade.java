package kd.scm.src.common.score.scorerfilter;

public class SrcScorerFilterFacade {
}
