package kd.scm.src.common.extplugin.purlist;

public class SrcPurlistTieredPriceCalc {
}
