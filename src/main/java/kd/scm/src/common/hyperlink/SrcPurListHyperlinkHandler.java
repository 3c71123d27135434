package kd.scm.src.common.hyperlink;

public class SrcPurListHyperlinkHandler {
}
