/*
 * Builds and guards the material-change entry of a bid change, whose project comes from the parent
 * view. Before binding, createEntryEntity copies the parent project's purchase-list rows into
 * "entryentity", but only when the project differs from the one recorded in "projectid". After
 * that, propertyChanged flags each edited row through "ischanged". Rows carrying a source entry id
 * cannot be deleted. The material F7 list can hide materials already listed for the project. After
 * binding, price fields follow the project's tax and decision types.
 */
package kd.scm.src.formplugin.edit;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcMaterialchgEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Fields whose change never flags a row. Because "ischanged" is in the set, the setValue at
     * the end of propertyChanged does not flag its row again if that write comes back through the
     * handler.
     */
    private static final Set<String> IGNORE_CHANGED_FIELDS;

    static {
        Set<String> fields = new HashSet<>();
        fields.add("srcentryid");
        fields.add("ischanged");
        fields.add("isnew");
        fields.add("seq");
        fields.add("billtype");
        IGNORE_CHANGED_FIELDS = Collections.unmodifiableSet(fields);
    }


    @Override
    public void beforeBindData(EventObject e) {

        createEntryEntity();

    }

    @Override
    public void initialize() {
        // Runs before any data is bound, so the page-cache flag is already in place when
        // createEntryEntity fills rows during beforeBindData.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {

        // Each change in the set is examined in turn. A negative row index is a header field,
        // which never flags a row.
        for (int i = 0; i < evt.getChangeSet().length; i++) {
            int index = evt.getChangeSet()[i].getRowIndex();
            if (index < 0) {
                continue;
            }
            String fieldName = evt.getProperty().getName();
            // A change to an ignored field leaves the whole handler, not just this row, so later
            // entries of the same change set are not flagged either.
            if (IGNORE_CHANGED_FIELDS.contains(fieldName)) {
                return;
            }
            Object newValue = evt.getChangeSet()[i].getNewValue();
            // An emptied "materialnane" is put back to its old value. For example, if row 2 goes
            // from a name to "", the old name is written back and row 2 is still flagged.
            if ("materialnane".equals(fieldName)
                    && (Objects.isNull(newValue) || StringUtils.isEmpty(newValue.toString()))) {
                Object oldValue = evt.getChangeSet()[i].getOldValue();
                this.getModel().setValue("materialnane", oldValue, index);
            }
            this.getModel().setValue("ischanged", "1", index);
        }
    }

    /**
     * 构造内容分录
     */
    private void createEntryEntity() {
        // With no parent view there is no bid change to read a project from, so the entry is left
        // as bound.
        IFormView parentView = SrcBidChangeUtil.getParentView(getView());
        if (parentView == null) {
            return;
        }

        DynamicObject bidChangeObj = parentView.getModel().getDataEntity();
        long pProjectId = SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project"));
        // A project id of 0 means the parent has no project selected, so there is nothing to copy.
        if (pProjectId == 0) {
            return;
        }
        long projectId = PdsCommonUtils.object2Long(this.getModel().getValue("projectid"));
        // Equal ids mean the entry was already built for this project, so reopening the page does
        // not copy the rows again.
        if (pProjectId == projectId) {
            return;
        }
        // These fields are not copied from the purchase-list rows.
        Set<String> excFields = new HashSet<>();
        excFields.add("ischanged");
        excFields.add("isnew");
        excFields.add("supplier1");
        excFields.add("billtype");
        QFilter qfilter = new QFilter("project", "=", pProjectId);
        // Keeps rows with bill type "1", or bill type "2" that are also marked isnew "1". Only
        // non-business-item rows pass the next condition.
        qfilter.and(new QFilter("billtype", "=", "1").or(new QFilter("billtype", "=", "2").and("isnew", "=", "1")));
        qfilter.and("isbizitem", "=", "0");
        Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(pProjectId);// 获取采购清单的终止行
        // id的集合
        if (purListEndIds.size() > 0) {
            qfilter.and("purlist", "not in", purListEndIds);
        }

        // The copy runs in init mode, so the copied rows load as initial data rather than as user
        // edits for propertyChanged to flag.
        this.getModel().beginInit();
        PdsCommonUtils.createEntryEntity(getView(), "src_purlistf7", qfilter, excFields, "entryentity");
        this.getModel().endInit();

        // Recording the parent project here is what makes the equality check above skip the
        // rebuild next time.
        this.getModel().setValue("projectid", pProjectId);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        // Each added row, wherever it was placed, has both currency fields set to the project's
        // currency.
        DynamicObject currencyObj = getModel().getDataEntity().getDynamicObject("projectf7.currency");
        for (RowDataEntity rowData : evt.getRowDataEntities()) {
            int rowIndex = rowData.getRowIndex();
            this.getModel().setValue("currency", currencyObj, rowIndex);
            this.getModel().setValue("loccurr", currencyObj, rowIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        final IFormView parentView = SrcBidChangeUtil.getParentView(this.getView());
        if (parentView == null) {
            return;
        }
        if (!PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }

        String propertyName = evt.getProperty().getName();
        long projectId = SrmCommonUtil
                .getPkValue(getView().getParentView().getModel().getDataEntity().getDynamicObject("project"));

        switch (propertyName) {
            case "material":
                // 物料排除条件
                if (getModel().getDataEntity().getBoolean("isexcluded")) {
                    QFilter materialFilter = getMaterialFilter(projectId);
                    evt.getCustomQFilters().add(materialFilter);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit materialControl = (BasedataEdit) this.getView().getControl("material");
        // The listener is attached only if the form has a "material" control.
        if (null != materialControl) {
            materialControl.addBeforeF7SelectListener(this);
        }

    }

    private QFilter getMaterialFilter(long projectId) {

        // Selects the project's purchase-list rows with no supplier (supplier 0) whose purchase
        // list is not among the terminated rows.
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("supplier", "=", 0L);
        // 过滤当前项目中所有父行已采购结束的物料
        Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(projectId);// 获取采购清单的终止行
        // id的集合
        qfilters.and("purlist.id", "not in", purListEndIds);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "material.id", qfilters.toArray());
        Set<Long> materialIdSet = rows.stream().map(e -> e.getLong("material.id"))
                .collect(Collectors.toSet());

        // Returns an exclusion filter on the collected ids. For example, if rows for materials 11
        // and 12 match, both are left out of the F7 list.
        return new QFilter("id", "not in", materialIdSet);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs evt) {
        super.beforeDeleteRow(evt);
        if (StringUtils.equals("entryentity", evt.getEntryProp().getName())) {
            // One row with a positive "srcentryid" cancels the whole delete, including any new
            // rows selected with it. Rows added on this page keep 0 and can be removed.
            for (int index : evt.getRowIndexs()) {
                if (PdsCommonUtils.object2Long(this.getModel().getValue("srcentryid", index)) > 0L) {
                    this.getView().showMessage(
                            ResManager.loadKDString("只有当前新增的分录才允许删除。", "SrcMaterialchgEdit_0", "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Price-field settings are applied only when the parent bill type is valid. The tax and
        // decision types are read from the parent's project.
        if (!PdsCommonUtils.isValidBillType(getView().getParentView())) {
            return;
        }
        String taxType = getView().getParentView().getModel().getDataEntity().getString("project.taxtype");
        String decisionType = getView().getParentView().getModel().getDataEntity().getString("project.decisiontype");
        PdsCommonUtils.setPriceProByTaxType(taxType, decisionType, getView(), false, true);
    }
}
