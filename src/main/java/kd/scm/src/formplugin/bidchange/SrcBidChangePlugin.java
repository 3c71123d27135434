package kd.scm.src.formplugin.bidchange;

public class SrcBidChangePlugin {
}
