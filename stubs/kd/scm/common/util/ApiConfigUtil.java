/* Replacement of the shared SCM library: tells which external systems the sourcing integrates with. */
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The integrations with external systems are kept as data: a row of srm_apiconfig names the
 * system in "number" ("CQ", "EAS", "XK") and is in use while "enable" is true. A system counts as
 * configured when such a row is in use.
 */
public class ApiConfigUtil {

    /** The entity that keeps the integration configurations. */
    public static final String API_CONFIG_ENTITY = "srm_apiconfig";

    /** Whether the CQ integration is configured. */
    public static boolean hasCQScmConfig() {
        return hasConfig("CQ");
    }

    /** Whether the EAS integration is configured. */
    public static boolean hasEASScmConfig() {
        return hasConfig("EAS");
    }

    /** Whether the XK integration is configured. */
    public static boolean hasXKScmConfig() {
        return hasConfig("XK");
    }

    private static boolean hasConfig(String system) {
        QFilter filter = new QFilter("number", "=", system);
        filter.and("enable", "=", Boolean.TRUE);
        return QueryServiceHelper.exists(API_CONFIG_ENTITY, filter.toArray());
    }
}
