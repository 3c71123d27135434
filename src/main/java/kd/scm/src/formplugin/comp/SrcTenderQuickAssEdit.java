/*
 * Quick bid evaluation form opened with a projectId custom parameter. Before binding, it replaces
 * its entry with the project's src_bidopensupplier rows. On bar_save it requires a reason for each
 * abandoned row, then copies the edited flags onto freshly loaded supplier rows matched by package
 * and supplier. It saves those rows in one transaction with purchase-list rebuilding and biz-item
 * creation. Any failure rolls back and is rethrown as a KDBizException carrying the stack trace,
 * and only success returns "save" to the parent.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcBizItemUtils;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * @Description 快速评标插件
 **/
public class SrcTenderQuickAssEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks of the toolbarap toolbar reach beforeItemClick only through this
        // registration.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        if (CollectionUtils.isEmpty(paraMap)) {
            return;
        }
        long projectId = PdsCommonUtils.object2Long(paraMap.get("projectId"));
        // A zero project id, from a missing or unparsable parameter, leaves the entry as bound.
        if (projectId == 0L) {
            return;
        }
        DynamicObject[] supRows = getTenderBillF7Date(projectId);
        if (Objects.isNull(supRows)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 清空分录数据
        model.deleteEntryData("entryentity");
        TableValueSetter ts = new TableValueSetter();
        // TableValueSetter values are addressed by row position, so index counts loaded rows from
        // 0 and gives one new entry row per supplier row.
        int index = 0;
        for (DynamicObject supRow : supRows) {
            ts.set("package", supRow.getString("package.id"), index);
            ts.set("suppliertype", supRow.getString("suppliertype"), index);
            ts.set("supplier", supRow.getString("supplier.id"), index);
            ts.set("isabandon", supRow.getBoolean("isabandon"), index);
            ts.set("abandonreason", supRow.getString("abandonreason"), index);
            ts.set("isconfirm", supRow.getString("isconfirm"), index);
            ts.set("istender", supRow.getString("istender"), index);
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (Objects.equals("bar_save", evt.getItemKey())) {
            Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
            if (CollectionUtils.isEmpty(paraMap)) {
                return;
            }
            long projectId = PdsCommonUtils.object2Long(paraMap.get("projectId"));
            if (projectId == 0L) {
                return;
            }

            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
            // Only rows marked abandoned need a reason; one abandoned row without a reason is
            // enough to block saving.
            boolean isEmpty = rows.stream()
                    .filter(row -> row.getBoolean("isabandon"))
                    .anyMatch(row -> StringUtils.isEmpty(row.getString("abandonreason")));
            if (isEmpty) {
                this.getView().showTipNotification(ResManager.loadKDString("已拒标供应商拒标原因不能为空。", "SrcTenderQuickAssEdit_0", "scm-src-formplugin"));
                // Cancelling the click keeps the form open with the tip shown, and nothing is
                // saved.
                evt.setCancel(true);
                return;
            }
            // The supplier rows are loaded again here so that the save writes onto current stored
            // data rather than onto the rows shown at bind time.
            DynamicObject[] supRows = getTenderBillF7Date(projectId);
            if (Objects.isNull(supRows)) {
                return;
            }
            // Entry rows are matched to stored rows by package id and supplier id. A stored row
            // with no match keeps its stored flags but is still saved.
            for (DynamicObject supRow : supRows) {
                for (DynamicObject row : rows) {
                    if (Objects.equals(supRow.getString("package.id"), row.getString("package.id")) &&
                            Objects.equals(supRow.getString("supplier.id"), row.getString("supplier.id"))) {
                        supRow.set("isabandon", row.getBoolean("isabandon"));
                        supRow.set("abandonreason", row.getString("abandonreason"));
                        supRow.set("isconfirm", row.getBoolean("isconfirm"));
                        supRow.set("istender", row.getBoolean("istender"));
                    }
                }
            }

            // TX.required joins or starts a transaction, so a rollback mark undoes the supplier
            // save as well as the list and decision updates.
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(supRows);
                    String pentityName = this.getView().getParentView().getEntityId();
                    boolean isChanged = false;
                    // The purchase list is rebuilt only under a predecision or decision parent.
                    // The parent bill is loaded with the project id as its primary key.
                    if ("src_predecision".equals(pentityName) || "src_decision".equals(pentityName)) {
                        isChanged = SrcPurListUtil.quickBuildPurListData(BusinessDataServiceHelper.loadSingle(projectId, pentityName));
                    }
                    if (isChanged) {
                        // A changed purchase list makes the decision totals out of date, so they
                        // are cleared.
                        clearDecisionAmount(projectId);
                    }
                    if (SrcBizItemUtils.isNeedCreatePurlistItem(this.getView())) {
                        SrcBizItemUtils.createPurlistItem(this.getView());
                    }
                } catch (Exception e) {
                    h.markRollback();
                    throw new KDBizException(ExceptionUtil.getStackTrace(e));
                }
            }
            // This line is reached only when the transaction body did not throw, so the parent
            // learns of the save only on success.
            this.getView().returnDataToParent("save");
        }
    }

    // 清空决策单单据金额信息
    private void clearDecisionAmount(long projectId) {
        // The decision bill is loaded using the project id as its primary key.
        DynamicObject decisionObj = BusinessDataServiceHelper.loadSingle(projectId, "src_decision");
        decisionObj.set("sumamount", null);
        decisionObj.set("sumtaxamount", null);
        // isedited is set together with the cleared totals so that the decision bill is marked as
        // changed.
        decisionObj.set("isedited", true);
        SaveServiceHelper.save(new DynamicObject[]{decisionObj});

    }

    /**
     * Loads, with only the listed fields, every src_bidopensupplier row whose billid is the
     * project; both binding and saving use this method.
     */
    private DynamicObject[] getTenderBillF7Date(long projectId) {
        QFilter qFilter = new QFilter("billid", "=", projectId);
        DynamicObject[] supRows = BusinessDataServiceHelper.load(
                "src_bidopensupplier", "package, suppliertype,supplier, isabandon," +
                        " abandonreason, isconfirm, istender", new QFilter[]{qFilter});
        return supRows;
    }
}
