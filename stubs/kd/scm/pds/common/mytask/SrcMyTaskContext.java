/*
 * Replacement of the shared sourcing library: what a "my task" action works on and answers: the
 * list view and the selected task ids; the verify result (verifyOk, the message to show or the
 * confirm question, the ids to handle); the handle message; and, when tasks are made, the bill
 * they come from, its project and the component key.
 */
package kd.scm.pds.common.mytask;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class SrcMyTaskContext {

    private IFormView currView;
    private Set<Long> selectIds;
    private Set<Long> handleIds;
    private boolean verifyOk;
    private String verifyMessage = "";
    private String handleMessage = "";
    private DynamicObject myTaskObj;
    private long projectId;
    private String compkey;

    public IFormView getCurrView() {
        return currView;
    }

    public void setCurrView(IFormView currView) {
        this.currView = currView;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }

    public Set<Long> getHandleIds() {
        return handleIds;
    }

    public void setHandleIds(Set<Long> handleIds) {
        this.handleIds = handleIds;
    }

    public boolean isVerifyOk() {
        return verifyOk;
    }

    public void setVerifyOk(boolean verifyOk) {
        this.verifyOk = verifyOk;
    }

    public String getVerifyMessage() {
        return verifyMessage;
    }

    public void setVerifyMessage(String verifyMessage) {
        this.verifyMessage = verifyMessage;
    }

    public String getHandleMessage() {
        return handleMessage;
    }

    public void setHandleMessage(String handleMessage) {
        this.handleMessage = handleMessage;
    }

    /** The bill the tasks are made for. */
    public DynamicObject getMyTaskObj() {
        return myTaskObj;
    }

    public void setMyTaskObj(DynamicObject myTaskObj) {
        this.myTaskObj = myTaskObj;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /** The component (entity) whose member rows name the users of the tasks. */
    public String getCompkey() {
        return compkey;
    }

    public void setCompkey(String compkey) {
        this.compkey = compkey;
    }
}
