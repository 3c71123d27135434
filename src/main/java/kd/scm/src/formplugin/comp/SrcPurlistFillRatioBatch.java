package kd.scm.src.formplugin.comp;

public class SrcPurlistFillRatioBatch {
}
