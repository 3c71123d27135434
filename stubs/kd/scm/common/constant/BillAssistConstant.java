/* Replacement of the shared SCM library: constants that bills pass to their pickers. */
package kd.scm.common.constant;

public class BillAssistConstant {

    /**
     * The id of the standard grouping of suppliers (the preset supplier group standard), which a
     * supplier list is grouped by.
     */
    public static final Long GROUP_STANDARD_ID = 1L;
}
