/* Replacement of the shared sourcing library: the marker of extension handlers found by name (ExtPluginFactory). */
package kd.scm.pds.common.extplugin;

import java.io.Serializable;

public interface IExtendPlugin extends Serializable {
}
