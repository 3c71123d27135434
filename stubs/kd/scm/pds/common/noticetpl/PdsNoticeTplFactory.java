/*
 * Replacement of the shared sourcing library: picks the content builder of a notice template. A
 * template whose "plugin" names an extension handler uses it; any other uses the standard one.
 */
package kd.scm.pds.common.noticetpl;

import kd.scm.pds.common.extplugin.ExtPluginFactory;

public class PdsNoticeTplFactory {

    public static IPdsNoticeInterface getPdsNoticePluginInstance(PdsNoticeTplContext context) {
        String plugin = context.getNoticeTpl().getString("plugin");
        IPdsNoticeInterface instance = plugin.isEmpty() ? null : ExtPluginFactory.getInstance().getExtPluginInstance(plugin);
        return instance == null ? new PdsNoticeTplStandard() : instance;
    }
}
