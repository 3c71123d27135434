/* Replacement of the shared library: ExtPluginContext (skeleton, to be written). */
package kd.scm.pds.common.extplugin;

public class ExtPluginContext {
}
