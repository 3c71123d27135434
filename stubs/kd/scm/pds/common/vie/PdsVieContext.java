/*
 * Replacement of the shared sourcing library: a running bidding (competition) of a project: the
 * project, its compete bill (src_competebill, same id as the project) and the current round row.
 */
package kd.scm.pds.common.vie;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsVieContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private long projectId;
    private DynamicObject billObj;
    private DynamicObject turnsObj;

    public PdsVieContext() {
    }

    public PdsVieContext(long projectId) {
        this.projectId = projectId;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /** The compete bill (src_competebill). */
    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    /** The current round (a row of the compete bill's entryentityturns), or null before the first. */
    public DynamicObject getTurnsObj() {
        return turnsObj;
    }

    public void setTurnsObj(DynamicObject turnsObj) {
        this.turnsObj = turnsObj;
    }
}
