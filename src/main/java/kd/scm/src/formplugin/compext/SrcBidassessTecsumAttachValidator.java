package kd.scm.src.formplugin.compext;

public class SrcBidassessTecsumAttachValidator {
}
