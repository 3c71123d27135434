/* Replacement of the shared SCM library: hands out the data handle that builds a configurable table. */
package kd.scm.common.tableconfig;

/**
 * Picks the handle that builds a configurable table. Every entity is served by the default
 * handle, which reads the rows of the context's entity and lays them out by the table scheme.
 */
public class PbdTableFactory {

    private PbdTableFactory() {
    }

    public static IPbdDataHandle getHandle(TableContext context) {
        return new PbdDefaultDataHandle();
    }
}
