/* Replacement of the shared sourcing library: a job of the sourcing scheduler (automatic tasks). */
package kd.scm.pds.common.task;

import kd.scm.pds.common.extplugin.IExtendPlugin;

public interface IPdsAutoTaskExecutor extends IExtendPlugin {

    /** Runs the job once; the context is shared by the jobs of one scheduler run. */
    void execute(PdsAutoTaskContext taskContext);
}
