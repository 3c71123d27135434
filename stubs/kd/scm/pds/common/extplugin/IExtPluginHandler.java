/* Replacement of the shared library: IExtPluginHandler (skeleton, to be written). */
package kd.scm.pds.common.extplugin;

public interface IExtPluginHandler {
}
