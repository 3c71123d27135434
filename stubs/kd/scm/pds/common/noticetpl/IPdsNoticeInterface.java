/* Replacement of the shared sourcing library: builds the content of a notice from its template. */
package kd.scm.pds.common.noticetpl;

import kd.scm.pds.common.extplugin.IExtendPlugin;

public interface IPdsNoticeInterface extends IExtendPlugin {

    String decorateContent(PdsNoticeTplContext context);
}
