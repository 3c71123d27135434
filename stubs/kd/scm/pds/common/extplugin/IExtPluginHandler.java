/* Replacement of the shared sourcing library: an extension handler run by name over an ExtPluginContext. */
package kd.scm.pds.common.extplugin;

import kd.scm.pds.common.entity.Result;

public interface IExtPluginHandler extends IExtendPlugin {

    /** Does the handler's work on the values of the context; results and failures go back into it. */
    void process(ExtPluginContext context);

    /**
     * For handlers that answer a value: works on the context and returns the value (a handler
     * declares its own Result<...> type). A handler that only implements process answers no value.
     */
    default <T> Result<T> processToReuslt(ExtPluginContext context) {
        throw new UnsupportedOperationException(getClass().getName() + " answers no result");
    }

    /** Marks the context as failed with the message. */
    default ExtPluginContext getUnSuccedResult(ExtPluginContext context, String message) {
        context.setSucced(false);
        context.setMessage(message);
        return context;
    }
}
