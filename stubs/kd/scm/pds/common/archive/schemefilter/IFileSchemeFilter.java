/* Replacement of the shared sourcing library: the filter of an archive scheme, answered as an extension filter. */
package kd.scm.pds.common.archive.schemefilter;

import kd.scm.pds.common.extfilter.IExtFilterPlugin;

public interface IFileSchemeFilter extends IExtFilterPlugin {
}
