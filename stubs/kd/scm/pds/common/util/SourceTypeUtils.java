/* Replacement of the shared sourcing library: the sourcing operations, one per source type (SourceTypeEnums). */
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.scm.pds.common.enums.SourceTypeEnums;

public class SourceTypeUtils {

    /** The operation keys of all source types (a new set the caller may change). */
    public static Set<String> getAllSourceTypeKey() {
        return new LinkedHashSet<>(SourceTypeEnums.getOperateKeysByValues(null));
    }
}
