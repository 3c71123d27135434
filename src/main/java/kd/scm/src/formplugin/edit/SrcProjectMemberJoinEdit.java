/*
 * Handles the sheet for bidder-unit contacts of a project, opened from a parent view. Like the
 * responsible-member sheet, it stores the parent view in SrcAppCache under "projectMember" keyed
 * by page id, and fills user details when a bidder changes. After binding, it also marks each row
 * online or offline from the bidder's current sessions. Operations are handled only when a parent
 * view exists. On submit, rows without a bidder are removed, the rest are stamped with the project
 * id, and the rows are passed to SrcMyTaskFacade.setBizRoleUsers with no duplicate check.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.session.SessionQuery;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcUsualUserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 投标单位联系人
 */
public class SrcProjectMemberJoinEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The entry is keyed by page id, so each open sheet stores its own parent view.
        SrcAppCache.put("projectMember", getView().getPageId(), this.getView().getParentView());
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
        // Online status and read-only state are applied only when the sheet has a parent view.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            String entityId = parentView.getEntityId();
            DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
            // The isonline values are set between beginInit and endInit, so they are handled as
            // initialisation rather than as user edits.
            getModel().beginInit();
            for (int i = 0; i < rows.size(); i++) {
                // Sessions are looked up for the row's bidder id within the current account. A
                // null or empty list means offline, and anything else means online.
                String userId = rows.get(i).getString("bidder.id");
                List<String> sessions = SessionQuery.getUserSessions(RequestContext.get().getAccountId(), userId);
                if (sessions == null || sessions.size() == 0) {
                    getModel().setValue("isonline", Boolean.valueOf(false), i);
                } else {
                    getModel().setValue("isonline", Boolean.valueOf(true), i);
                }

            }
            getModel().endInit();
            // The grid is refreshed so the isonline values just set are shown.
            getView().updateView("entryentity");
            // 投标单位联系人指定从项目发布单传过来，需要隐藏操作和置灰控件
            if ("src_bidpublish".equals(entityId)) {
                // Fields are disabled row by row for the rows present at binding time.
                this.getView().setVisible(Boolean.FALSE, "advcontoolbarap");
                for (int i = 0; i < rows.size(); i++) {
                    this.getView().setEnable(Boolean.FALSE, i, "bizrole", "bidder", "position", "dept", "phone",
                            "email", "note");
                }
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        long billId;
        IFormView parentView = this.getView().getParentView();
        // Without a parent view, every operation, submit included, goes ahead with none of the
        // handling below.
        if (parentView == null) {
            return;
        }
        switch (operateKey) {
            case "usualuser":
                // The usual-user bill opens as a modal editor only for an id above 0. The
                // operation is cancelled in either case.
                billId = SrcUsualUserUtils.getBillId(getView().getEntityId());
                if (billId > 0) {
                    OpenFormUtils.openBillPage(this.getView(), "src_usualuser", billId, BillOperationStatus.EDIT, ShowType.Modal, null, null);
                }
                args.setCancel(true);
                break;
            case "notify":
                // Notification runs only when this sheet is src_project_reference. The message is
                // shown, a refresh follows on success, and the operation is cancelled whatever the
                // outcome.
                if (Objects.equals(getView().getEntityId(), "src_project_reference")) {
                    Map<String, Object> notifyMap = SrcClarifyUtils.notifyAllMember(this.getView(),
                            PdsCommonUtils.object2Long(this.getView().getParentView().getModel().getDataEntity().getPkValue()),
                            this.getView().getEntityId());
                    getView().showTipNotification(notifyMap.get("message").toString());
                    if ((boolean) notifyMap.get("succed")) {
                        this.getView().invokeOperation("refresh");
                    }
                }
                args.setCancel(true);
                break;
                
            case "submit":
                // Submit is not cancelled here. Rows are cleaned first, so setBizRoleUsers
                // receives only rows with a bidder.
                DynamicObject billObj = this.getModel().getDataEntity(true);
                deleteInvalidRows(billObj);
                DynamicObject projectObj = (DynamicObject)getView().getParentView().getModel().getDataEntity();
                SrcMyTaskFacade.setBizRoleUsers(SrmCommonUtil.getPkValue(projectObj), this.getModel().getEntryEntity("entryentity")); 
        }
    }

    /**
     * Returns early for an empty entry, before parentid is parsed. A non-numeric parentid makes
     * Long.parseLong throw.
     */
    private void deleteInvalidRows(DynamicObject billObj) {
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(rows)) {
            return;
        }
        long projectId = Long.parseLong(billObj.getString("parentid"));
        Iterator<DynamicObject> iterator = rows.iterator();
        boolean isChanged = false;
        while(iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            // A row counts as invalid when the string form of its bidder is empty. Those rows are
            // removed through the iterator, and every kept row gets project_id.
            if(StringUtils.isEmpty(obj.getString("bidder"))) {
                iterator.remove();
                isChanged = true;
            } else {
                obj.set("project_id", projectId);
            }
        }
        
        // The grid is refreshed only when at least one row was removed.
        if(isChanged) {
            this.getView().updateView("entryentity");
        }
    }
}
