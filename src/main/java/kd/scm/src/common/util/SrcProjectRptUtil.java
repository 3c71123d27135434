package kd.scm.src.common.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The column groups of the sourcing project report: the project progress dates, the purchase
 * items (标的信息) and the suppliers (供应商信息). Each call gives a new set that the caller may
 * change.
 */
public class SrcProjectRptUtil {

    /** The progress columns: publish, open and decision dates. */
    public static Set<String> getDateGroupFields() {
        return new LinkedHashSet<>(Arrays.asList("publishdate", "opendate", "decisiondate"));
    }

    /** The purchase item columns. */
    public static Set<String> getMaterialGroupFields() {
        return new LinkedHashSet<>(Arrays.asList("purlistseq", "material", "materialnane", "materialmodel", "category",
                "unit", "qty"));
    }

    /**
     * The supplier columns: the package, the supplier and, from the decision summary
     * (src_decisionsumsup), the awarded amounts and shares.
     */
    public static Set<String> getSupplierGroupFields() {
        return new LinkedHashSet<>(Arrays.asList("package", "suppliertype", "supplier", "amount", "taxamount",
                "orderratio", "orderratio1"));
    }
}
