/*
 * Bill plugin for a project's award rules, with one entry row per rule. It keeps the row fields in
 * step with the header: new rows get the project and winner count, and changing a header quantity
 * copies it to every row. It enables only as many order-ratio columns per row as the row's winner,
 * alternate and train counts add up to, and clears the rest. The ratio type decides which of
 * package and purlist is mandatory and clears the other. The ratio-type options are limited by the
 * scheme's sum type. The package and purlist pickers list only records of the current project.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.src.common.util.SrcWinruleUtils;

public class SrcProjectWinruleRatioTypeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * 新增时，字段跟项目关联
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        if (evt.getEntryProp().getName().equals("entryentity")) {
            // The row count is read after the rows are added, so count - 1 is the last row; only
            // that row's ratio columns are refreshed here.
            int count = this.getModel().getEntryRowCount("entryentity");
            RowDataEntity[] rowEntitys = evt.getRowDataEntities();
            for (RowDataEntity rowData : rowEntitys) {
                // Each new row is linked to the current bill's primary key and starts with the
                // header's winner count.
                this.getModel().setValue("project", SrmCommonUtil.getPkValue(this.getModel().getDataEntity()), rowData.getRowIndex());
                this.getModel().setValue("entrywinerqty", this.getModel().getDataEntity().getInt("winerqty"), rowData.getRowIndex());
            }
            setOrderRatioFieldEnable(count - 1, count);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every row's ratio columns are recomputed on load, because enable state is not stored
        // with the data.
        this.setOrderRatioFieldEnable(0, this.getModel().getEntryRowCount("entryentity"));
        String ratioType = this.getModel().getDataEntity().getString("ratiotype");
        this.setFieldMastInput(ratioType);
    }

    private void setFieldMastInput(String ratioType) {
        // Both fields are reset to optional first, so switching between types 3 and 4 never leaves
        // both mandatory; any other type leaves both optional.
        PdsCommonUtils.setFieldMastInput(this.getView(), "package", false);
        PdsCommonUtils.setFieldMastInput(this.getView(), "purlist", false);
        if (Objects.equals(ratioType, "3")){
            PdsCommonUtils.setFieldMastInput(this.getView(), "package", true);
        }
        if (Objects.equals(ratioType, "4")){
            PdsCommonUtils.setFieldMastInput(this.getView(), "purlist", true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propertyName = evt.getProperty().getName();
        switch (propertyName) {
            case "scheme":
                this.setRatioTypeComboBySumType();
                break;
            case "ratiotype":
                // The new value is taken from the change set rather than re-read from the model;
                // String.valueOf turns a null value into the text "null", which matches neither 3
                // nor 4.
                this.setFieldMastInput(String.valueOf(evt.getChangeSet()[0].getNewValue()));
                clearValueByRatioType();
                this.setOrderRatioFieldEnable(0, this.getModel().getEntryRowCount("entryentity"));
                break;
            case "winerqty":
            case "alterqty":
            case "trainqty":
                this.resetEntrySupplierQty(propertyName);
                break;
            case "entrywinerqty":
            case "entryalterqty":
            case "entrytrainqty":
                // Each change-set entry names its own row, so only the edited rows are
                // re-evaluated, one row at a time.
                for (int i = 0; i < evt.getChangeSet().length; i++) {
                    this.setOrderRatioFieldEnable(evt.getChangeSet()[i].getRowIndex(), evt.getChangeSet()[i].getRowIndex() + 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 修改父界面，子界面跟着联动
     */
    private void resetEntrySupplierQty(String fieldName) {
        int count = this.getModel().getEntryRowCount("entryentity");
        for (int index = 0; index < count; index++) {
            // The entry field key is the header key prefixed with "entry", for example winerqty
            // becomes entrywinerqty, and each row gets the header's current value.
            this.getModel().setValue("entry" + fieldName, this.getModel().getDataEntity().getInt(fieldName), index);
        }
    }

    private void setOrderRatioFieldEnable(int indexFrom, int indexTo) {
        for (int rowIndex = indexFrom; rowIndex < indexTo; rowIndex++) {
            int winerQty = (Integer) this.getModel().getValue("entrywinerqty", rowIndex);
            int alterQty = (Integer) this.getModel().getValue("entryalterqty", rowIndex);
            int trainQty = (Integer) this.getModel().getValue("entrytrainqty", rowIndex);
            // Example: 2 winners, 1 alternate and 0 train give qty 3, so orderratio columns 1–3
            // are enabled and 4–10 are disabled and cleared.
            int qty = winerQty + alterQty + trainQty;
            if (qty == 0) {
                // A row with no counts at all still gets five usable ratio columns instead of
                // none.
                qty = 5;
            }
            for (int i = 1; i <= qty; i++) {
                this.getView().setEnable(true, rowIndex, "orderratio" + SrcWinruleUtils.formatInt(i, true));
            }
            // Disabled columns are also set to null, so a hidden ratio from an earlier, larger
            // count cannot stay on the row; a qty of 10 or more disables nothing.
            for (int i = qty + 1; i <= 10; i++) {
                this.getView().setEnable(false, rowIndex, "orderratio" + SrcWinruleUtils.formatInt(i, true));
                this.getModel().setValue("orderratio" + SrcWinruleUtils.formatInt(i, true), null, rowIndex);
            }
        }
    }

    /**
     * 当中标分配比例类型变化后，把之前的值清空
     */
    private void clearValueByRatioType() {
        // A missing ratio type is treated as "1", which clears both package and purlist.
        String ratioType = PdsCommonUtils.object2String(this.getModel().getDataEntity().get("ratiotype"), "1");
        if (!ratioType.equals("3")) {
            this.setEntryValueNull("package");
        }
        if (!ratioType.equals("4")) {
            this.setEntryValueNull("purlist");
        }
    }

    private void setEntryValueNull(String fieldName) {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // The writes are wrapped in beginInit/endInit and the grid is then redrawn explicitly with
        // updateView so the cleared cells show.
        this.getModel().beginInit();
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setValue(fieldName, null, i);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 根据方案的汇总方式设置中标分配比例类型的下拉项
     */
    private void setRatioTypeComboBySumType() {
        String sumType = this.getModel().getDataEntity().getString("scheme.sumtype");
        // A scheme without a sum type leaves the current combo items unchanged.
        if (StringUtils.isBlank(sumType)) {
            return;
        }
        // LinkedHashMap keeps the options in insertion order in the dropdown.
        Map<String, String> comboItemMap = new LinkedHashMap<>(8);
        comboItemMap.put("1", ResManager.loadKDString("手工分配份额", "SrcProjectWinruleRatioTypeEdit_0", "scm-src-formplugin", new Object[0]));
        comboItemMap.put("2", ResManager.loadKDString("自动分配份额(按项目)", "SrcProjectWinruleRatioTypeEdit_1", "scm-src-formplugin", new Object[0]));
        comboItemMap.put("3", ResManager.loadKDString("自动分配份额(按标段)", "SrcProjectWinruleRatioTypeEdit_2", "scm-src-formplugin", new Object[0]));
        comboItemMap.put("4", ResManager.loadKDString("自动分配份额(按标的)", "SrcProjectWinruleRatioTypeEdit_3", "scm-src-formplugin", new Object[0]));
        comboItemMap.put("9", ResManager.loadKDString("不需要份额分配与控制", "SrcProjectWinruleRatioTypeEdit_5", "scm-src-formplugin", new Object[0]));
        // Example: sum type "1" leaves options 1, 2 and 9; "2" leaves 1, 2, 3 and 9; any other
        // value keeps all five.
        if (sumType.equals("1")) {
            comboItemMap.remove("3");
            comboItemMap.remove("4");
        } else if (sumType.equals("2")) {
            comboItemMap.remove("4");
        }
        ComboEdit ratioTypeComboEdit = this.getView().getControl("ratiotype");
        ratioTypeComboEdit.setComboItems(PdsMetadataUtil.buildPropComboItems(comboItemMap));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Either control may be missing from the form, so each listener is attached only if the
        // control exists.
        BasedataEdit packageEdit = this.getView().getControl("package");
        if (null != packageEdit) {
            packageEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit purlistEdit = this.getView().getControl("purlist");
        if (null != purlistEdit) {
            purlistEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "package":
                // The package picker lists only packages whose project equals the current bill's
                // primary key.
                QFilter packageQFilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(this.getModel().getDataEntity()));
                ListShowParameter packageShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                packageShowParameter.getListFilterParameter().setFilter(packageQFilter);
                break;
            case "purlist":
                QFilter purlistQFilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(this.getModel().getDataEntity()));
                // Purlist entries are further limited to billtype "1".
                purlistQFilter.and("billtype", "=", "1");
                ListShowParameter purlistShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                purlistShowParameter.getListFilterParameter().setFilter(purlistQFilter);
                break;
            default:
                break;
        }
    }
}
