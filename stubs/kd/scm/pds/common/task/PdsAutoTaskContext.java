/*
 * Replacement of the shared sourcing library: what the jobs of one scheduler run share. A job hands
 * values to the jobs after it through the ext context (e.g. getExtContext().setHandleIds(ids) for the
 * projects it dealt with).
 */
package kd.scm.pds.common.task;

import java.io.Serializable;

import kd.scm.pds.common.extplugin.ExtPluginContext;

public class PdsAutoTaskContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private ExtPluginContext extContext = new ExtPluginContext();

    public ExtPluginContext getExtContext() {
        return extContext;
    }

    public void setExtContext(ExtPluginContext extContext) {
        this.extContext = extContext == null ? new ExtPluginContext() : extContext;
    }
}
