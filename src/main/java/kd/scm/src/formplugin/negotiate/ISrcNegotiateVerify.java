package kd.scm.src.formplugin.negotiate;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 添加议价前校验扩展。
 * <p>
 * Handlers registered under this interface's simple name are run in order by
 * {@link SrcNegotiateFacade#addNegBillVerify} before a negotiation bill is added; the first one that
 * marks the context as failed stops the run, and its message cancels the operation. The verifiers
 * of this package (negotiation scheme, newer quotes, project change in progress) answer it.
 */
public interface ISrcNegotiateVerify extends IExtPluginHandler {
}
