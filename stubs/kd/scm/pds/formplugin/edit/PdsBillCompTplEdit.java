/* Replacement of the shared library: PdsBillCompTplEdit (skeleton, to be written). */
package kd.scm.pds.formplugin.edit;

public class PdsBillCompTplEdit {
}
