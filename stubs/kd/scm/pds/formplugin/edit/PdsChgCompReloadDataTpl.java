/* Replacement of the shared library: PdsChgCompReloadDataTpl (skeleton, to be written). */
package kd.scm.pds.formplugin.edit;

public class PdsChgCompReloadDataTpl {
}
