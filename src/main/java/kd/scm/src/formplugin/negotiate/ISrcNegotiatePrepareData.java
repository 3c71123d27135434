package kd.scm.src.formplugin.negotiate;

import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 议价数据准备扩展：自动新增议价前准备议价数据。
 * <p>
 * Handlers registered under this interface's simple name are run in order by
 * {@link SrcNegotiateFacade#prepareData} before "autoaddnegbill"; the first one that marks the
 * context as failed stops the run, and its message cancels the operation.
 */
public interface ISrcNegotiatePrepareData extends IExtPluginHandler {
}
