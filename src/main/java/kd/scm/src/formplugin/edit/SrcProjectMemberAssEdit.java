/*
 * Handles the sheet for assigning responsible members to a project, opened from a parent project
 * view. Before binding, it stores the parent view in SrcAppCache under "projectMember", keyed by
 * this page id. On save and submit it removes rows without a bidder and stamps the rest with the
 * project id from parentid. Submit also rejects duplicate rows and passes the rows to
 * SrcMyTaskFacade.setBizRoleUsers. The usualuser and notify operations do their own work and are
 * then cancelled. When opened from src_bidpublish, the toolbar is hidden and the row fields are
 * disabled.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcUsualUserUtils;

/**
 * 负责人指定
 */
public class SrcProjectMemberAssEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The entry is keyed by page id, so each open sheet stores its own parent view.
        SrcAppCache.put("projectMember", getView().getPageId(), this.getView().getParentView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                // true asks for the data entity together with its entry rows, which
                // deleteAndSetProjectId edits in place.
                DynamicObject billObj = getModel().getDataEntity(true);
                deleteAndSetProjectId(billObj);
                break;
            case "submit":
                billObj = getModel().getDataEntity(true);
                deleteAndSetProjectId(billObj);
                // isRepeatForEntry checks rows for repeats over bizrole, bidder and entrystatus
                // and returns "succed" and "message". On failure the submit is cancelled with that
                // message, and setBizRoleUsers is not reached.
                Map<String, Object> resultMap = PdsCommonUtils.isRepeatForEntry(getModel().getEntryEntity("entryentity"), "bizrole", "bidder", "entrystatus");
                if(!(Boolean)resultMap.get("succed")) {
                    evt.setCancel(true);
                    evt.setCancelMessage(resultMap.get("message").toString());
                    break;
                }
                // The project id comes from the parent view's data entity, and the cleaned rows
                // are sent with it.
                DynamicObject projectObj = (DynamicObject)getView().getParentView().getModel().getDataEntity();
                SrcMyTaskFacade.setBizRoleUsers(SrmCommonUtil.getPkValue(projectObj), this.getModel().getEntryEntity("entryentity"));
                break;
            case "usualuser":
                // The usual-user bill opens as a modal editor only for an id above 0. The
                // operation is cancelled in either case.
                long billId = SrcUsualUserUtils.getBillId(getView().getEntityId());
                if (billId > 0) {
                    OpenFormUtils.openBillPage(this.getView(), "src_usualuser", billId, BillOperationStatus.EDIT, ShowType.Modal, null, null);
                }
                evt.setCancel(true);
                break;
            case "notify":
                IFormView parentView = getView().getParentView();
                if (parentView == null) {
                    return;
                }
                // Member notification runs only when this sheet is src_project_man. The message is
                // always shown, a refresh follows on success, and the operation is cancelled
                // afterwards.
                if (Objects.equals(getView().getEntityId(), "src_project_man")) {
                    Map<String, Object> notifyMap = SrcClarifyUtils.notifyAllMember(this.getView(), PdsCommonUtils.object2Long(this.getView().getParentView().getModel().getDataEntity().getPkValue()), this.getView().getEntityId());
                    getView().showTipNotification(notifyMap.get("message").toString());
                    if ((boolean) notifyMap.get("succed")) {
                        this.getView().invokeOperation("refresh");
                    }
                }
                evt.setCancel(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "bidder":
                // Every row of the change set is used to fill the user details.
                for (int i = 0; i < e.getChangeSet().length; i++) {
                    SrcUsualUserUtils.getUserInfo(getView(), e.getChangeSet()[i].getRowIndex());
                }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            // Only a src_bidpublish parent switches the sheet to read-only.
            String entityId = parentView.getEntityId();
            // 投标单位联系人指定从项目发布单传过来，需要隐藏操作和置灰控件
            if ("src_bidpublish".equals(entityId) ) {
                this.getView().setVisible(Boolean.FALSE, "advcontoolbarap");
                DynamicObjectCollection entryCols = getModel().getEntryEntity("entryentity");
                // Fields are disabled row by row, so a row added later keeps its fields enabled.
                for (int i = 0; i < entryCols.size(); i++) {
                    this.getView().setEnable(Boolean.FALSE, i, "bizrole", "bidder", "position", "dept", "phone",
                            "email", "note");
                }
            }
            
        }
    }

    /**
     * Does nothing for an empty entry. Otherwise parentid must hold a numeric string, because
     * Long.parseLong throws on anything else.
     */
    private void deleteAndSetProjectId(DynamicObject billObj) {
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            return;
        } else {
            long projectId = Long.parseLong(billObj.getString("parentid"));
            Iterator<DynamicObject> ite = rows.iterator();
            boolean isChanged = false;
            // The iterator removes rows whose bidder is null or has id 0, and sets project_id on
            // the others. For example, three rows with no bidder in the middle leave two rows,
            // both stamped.
            while (ite.hasNext()) {
                DynamicObject obj = ite.next();
                if(obj.getDynamicObject("bidder") == null || obj.getLong("bidder.id")==0L) {
                    ite.remove();
                    isChanged = true;
                }
                else {
                    obj.set("project_id", projectId);
                }
            }
            // The grid is refreshed only when a row was removed.
            if(isChanged) {
                this.getView().updateView("entryentity");
            }
        }
    }
}
