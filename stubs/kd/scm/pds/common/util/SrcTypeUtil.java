/* Replacement of the shared sourcing library: reads a source type (source flow, pds_flowconfig) with its node entries. */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SrcTypeUtil {

    public static final String ENTITY = "pds_flowconfig";

    /** The whole source flow (entrynode with its subentrynode rows), or null when there is none. */
    public static DynamicObject getSrcTypeObjById(Object srcTypeId) {
        if (srcTypeId == null || "0".equals(String.valueOf(srcTypeId).trim())
                || String.valueOf(srcTypeId).trim().isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(srcTypeId, ENTITY);
    }
}
