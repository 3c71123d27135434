package kd.scm.src.formplugin.edit;

public class SrcBidChangeCreateCompPdfAttach {
}
