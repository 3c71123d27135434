package kd.scm.src.formplugin.negotiate;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 议价初始化扩展：默认值设置。
 * <p>
 * Handlers registered under this interface's simple name are run by
 * {@link SrcNegotiateFacade#setDefaultValue} when the negotiation-rounds page of a project has been
 * bound; only the first registered handler runs. The context carries the page (view), the parent
 * bill (billObj), the project and the page's parentid as billId.
 */
public interface ISrcNegotiateInit extends IExtPluginHandler {
}
