/* Replacement of the shared sourcing library: questions on the tendering suppliers' rows of a bill. */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TenderSupplierUtils {

    /** Whether a row is left whose handled flag (e.g. isaptpush) is not set. */
    public static boolean isExistsUnHandleTenderSupplier(DynamicObjectCollection rows, String handledField) {
        if (rows == null) {
            return false;
        }
        for (DynamicObject row : rows) {
            if (!ExtParameterUtils.convertToBoolen(row.get(handledField))) {
                return true;
            }
        }
        return false;
    }
}
