/*
 * Form plugin for an entry grid that pairs purchase items (purlist) with suppliers, used either as
 * its own src_addsupplier form or inside a parent bill view. It narrows both pickers to the
 * current project. The project comes from this form when it is src_addsupplier; otherwise it comes
 * from the parent bill if the parent passes PdsCommonUtils.isValidBillType. When the parent is a
 * tnd_bidchange bill with a supplier, that supplier is locked here and written into each row whose
 * item changes. On submit, rows without an item are dropped first, and the rows left must not
 * repeat an item.
 */
package kd.scm.src.formplugin.bidchange;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.SupplierUtil;

public class SrcItemSupplierChgEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * On submit, blank-item rows are removed before the duplicate check, so empty rows are never
     * reported as repeats. Other operation keys pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate formOperate = (AbstractOperate) evt.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "submit":
                this.deleteInvalidRows();
                Map<String, Object> resultMap =
                        SrmCommonUtil.isRepeatForEntry(getModel().getEntryEntity("entryentity"), "purlist", null, null);
                // The result map carries a Boolean under succed and the text to show under
                // message; cancelling here stops the submit.
                if (!(Boolean) resultMap.get("succed")) {
                    evt.setCancel(true);
                    evt.setCancelMessage(resultMap.get("message").toString());
                    return;
                }
                break;
        }
    }

    /**
     * Makes this plugin the pre-selection listener of both pickers so beforeF7Select can add its
     * filters; a control absent from the layout is skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit purlistControl = this.getView().getControl("purlist");
        if (null != purlistControl) {
            purlistControl.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplierControl = this.getView().getControl("supplier");
        if (null != supplierControl) {
            supplierControl.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        long projectId = 0;
        DynamicObject billObj = (DynamicObject) this.getView().getModel().getDataEntity();
        // When the parent is not a valid bill type, pBillObj is this form's own data, so the
        // project read and the supplier filter below get the same object twice.
        DynamicObject pBillObj = PdsCommonUtils.isValidBillType(this.getView().getParentView())
                ? ((DynamicObject) this.getView().getParentView().getModel().getDataEntity()) : billObj;
        String propertyName = evt.getProperty().getName();
        // 从新增供应商变更打开
        if (this.getView().getEntityId().equals("src_addsupplier")) {
            projectId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("project"));
        } else {
            projectId = SrmCommonUtil.getPkValue(pBillObj.getDynamicObject("project"));
        }
        int currIndex = this.getModel().getEntryCurrentRowIndex("entryentity");

        // A project id of 0 means no project is linked, and neither picker gets a filter.
        if (projectId == 0) {
            return;
        }

        switch (propertyName) {
            case "purlist":
                QFilter purlistFilter = getPurlistFilter(projectId);
                evt.getCustomQFilters().add(purlistFilter);
                break;
            case "supplier":
                // The shared show-all supplier filter is added first; the project-and-item filter
                // is added after it unless the selection is cancelled below.
                SupplierFilterUtils.addShowAllSupFilter(evt);
                long purlistId = SrmCommonUtil.getPkValue(
                        ((DynamicObject) getModel().getEntryEntity("entryentity").get(currIndex)).getDynamicObject("purlist"));
                // 新增供应商
                String addType = PdsCommonUtils.object2String(getModel().getDataEntity().get("addsupplier"), "4");
                // 新增供应商类型为标的时，须先选择标的
                if ("4".equals(addType) && purlistId == 0) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择标的，再选择供应商。", "SrcItemSupplierChgEdit_0",
                                    "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // 按项目和标的过滤可选供应商
                QFilter supplierFilter = SupplierUtil.getAddSupplierFilter(billObj, pBillObj, projectId, purlistId);
                if (null != supplierFilter) {
                    evt.getCustomQFilters().add(supplierFilter);
                }
                break;
        }
    }

    /**
     * Removes in place each row whose purlist is unset or has id 0, and returns how many rows were
     * kept. For example, rows with item ids 5, 0 and 7 leave two rows and return 2.
     */
    private int deleteInvalidRows() {
        int index = 0;
        DynamicObjectCollection rows =
                ((AbstractFormDataModel) getModel()).getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            return index;
        }

        Iterator<DynamicObject> ite = rows.iterator();
        boolean isChanged = false;
        while (ite.hasNext()) {
            DynamicObject obj = ite.next();
            if (obj.getDynamicObject("purlist") == null || obj.getLong("purlist.id") == 0) {
                isChanged = true;
                ite.remove();
            } else {
                index++;
            }
        }
        // The grid is refreshed only when a row was taken out through the iterator, so the view
        // matches the changed data.
        if (isChanged) {
            getView().updateView("entryentity");
        }
        return index;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 交互赛选-根据供应商赛选标的，固定供应商字段
        if (getSupplierId() > 0L) {
            getView().setEnable(Boolean.FALSE, -1, "supplier");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "purlist":
                // 交互赛选-根据供应商赛选标的，标的变化，维护供应商为固定值
                if (getSupplierId() > 0) {
                    // Every changed row is given the fixed supplier.
                    for (int i = 0; i < e.getChangeSet().length; i++) {
                        // getSupplierId reads the parent bill again on each call, here once per
                        // changed row.
                        getModel().setValue("supplier", new Object[]{getSupplierId()}, e.getChangeSet()[i].getRowIndex());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 
     * @Description 获取父页面当前供应商
     * @return long
     */
    private long getSupplierId() {
        long supplierId = 0;
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return supplierId;
        }
        // Only a tnd_bidchange parent supplies a fixed supplier; any other parent, or no parent,
        // yields 0, which callers read as no fixed supplier.
        if (!Objects.equals(parentView.getEntityId(), "tnd_bidchange")) {
            return supplierId;
        }
        DynamicObject dataEntity = parentView.getModel().getDataEntity();
        supplierId = SrmCommonUtil.getPkValue(dataEntity.getDynamicObject("supplier"));
        return supplierId;
    }

    /**
     * 
     * @Description 项目对应的标的过滤
     * @param projectId 项目id
     * @return QFilter 过滤条件
     */
    private QFilter getPurlistFilter(long projectId) {

        // Items must belong to the project, have supplier 0 and isbizitem "0", and must not be
        // ended. For example, project 42 with ended items {3, 9} offers only rows whose purlist.id
        // is neither 3 nor 9.
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("supplier", "=", 0L);
        qfilters.and("isbizitem", "=", "0");

        // 过滤掉已结项标的
        Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(projectId);
        qfilters.and("purlist.id", "not in", purListEndIds);

        return qfilters;
    }
}
