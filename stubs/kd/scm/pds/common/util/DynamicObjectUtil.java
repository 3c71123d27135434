/* Replacement of the shared sourcing library: reading values of data entities. */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtil {

    /**
     * The ids of the base data chosen in the rows of a multi-select field ("fbasedataid"), each once,
     * in their order.
     */
    public static List<Long> getMulId(DynamicObjectCollection rows) {
        return new ArrayList<>(MultiBasedataUtils.idsOf(rows));
    }
}
