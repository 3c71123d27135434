/* Replacement of the shared SCM library: builds the data of a configurable table from its context. */
package kd.scm.common.tableconfig;

/**
 * Builds a configurable table (columns and rows) for a context and returns it as JSON text.
 */
public interface IPbdDataHandle {

    TableResult<String> handle(TableContext context);
}
