package kd.scm.src.formplugin.negotiate;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 添加议价单扩展。
 * <p>
 * Handlers registered under this interface's simple name are run in order by
 * {@link SrcNegotiateFacade#addNegBill}, inside one transaction, after an add operation succeeded.
 * A handler creates or extends the project's negotiation bill, puts the bill's id in the context
 * (billId) and leaves the message to show. {@link SrcNegotiateAddNegBill} answers it.
 */
public interface ISrcNegotiateAddNegBill extends IExtPluginHandler {
}
