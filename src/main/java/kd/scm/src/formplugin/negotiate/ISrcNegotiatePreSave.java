package kd.scm.src.formplugin.negotiate;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 议价保存前处理扩展。
 * <p>
 * Handlers registered under this interface's simple name are run by
 * {@link SrcNegotiateFacade#beforeSaveHandle} before the negotiation-rounds page is saved or
 * submitted; only the first registered handler runs, and a failed context cancels the operation
 * with its message.
 */
public interface ISrcNegotiatePreSave extends IExtPluginHandler {
}
