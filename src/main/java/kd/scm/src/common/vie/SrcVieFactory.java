package kd.scm.src.common.vie;

public class SrcVieFactory {
}
