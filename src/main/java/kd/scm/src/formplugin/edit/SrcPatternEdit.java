/*
 * Form plugin for a sourcing pattern setup. It takes a project passed in by the caller and limits
 * the package and purlist pickers to that project. It also reacts to field edits: a new project
 * resets the entry grid, a new discardtype relabels and clears suppliernum2, and a new ranktype
 * rebuilds the scoreformula options. Before save it replaces a zero or blank scoring field with a
 * default and records which extension filters matched. The package and purlist lookups require the
 * project to be set first.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.src.common.patternfilter.IPatternFilter;

public class SrcPatternEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void beforeBindData(EventObject eventobject) {
        super.beforeBindData(eventobject);
        // The caller may pass a project id as the custom parameter project; when it is absent, the
        // user has to choose a project before the package and purlist pickers will open.
        Object projectId = this.getView().getFormShowParameter().getCustomParam("project");
        if (projectId != null) {
            this.getModel().setValue("project", projectId);
        }
        PdsCommonUtils.setIsvId(this.getView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both lookups share this plugin as their listener, and beforeF7Select tells them apart by
        // property name.
        BasedataEdit packageEdit = this.getControl("package");
        packageEdit.addBeforeF7SelectListener(this);
        BasedataEdit purlistEdit = this.getControl("purlist");
        purlistEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propertyName = evt.getProperty().getName();
        switch (propertyName) {
            // Changing the project makes any chosen packages stale, so the entry grid is rebuilt.
            case "project":
                initPackage();
                break;
            case "discardtype":
                setSuppliernum2Caption(evt);
                break;
            case "ranktype":
                setScoreformulaCombo(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            case "save":
                // A scorepara of zero is replaced with 1 and an empty scoreformula with "2", so
                // neither field is saved as zero or empty.
                if (getModel().getDataEntity().getBigDecimal("scorepara").compareTo(BigDecimal.ZERO) == 0) {
                    getModel().setValue("scorepara", 1);
                }

                if (StringUtils.isEmpty(this.getModel().getDataEntity().getString("scoreformula"))) {
                    this.getModel().setValue("scoreformula", "2");
                }
                // 设置扩展插件匹配结果
                getModel().setValue("matchfield", ExtFilterUtils.getMatchFields(getView(), IPatternFilter.class.getSimpleName()));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = null;
        String objectName = evt.getProperty().getName();
        DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("project");
        switch (objectName) {
            case "package":
            case "purlist":
                // Without a project there is nothing to filter by, so the picker is cancelled with
                // a tip, and the break skips building the filter.
                if (projectObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写寻源项目。", "SrcPatternEdit_0", "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    break;
                }
                // Otherwise the list shows only rows whose project id equals the selected
                // project's primary key.
                qFilter = new QFilter("project.id", "=", projectObj.getPkValue());
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;
            default:
                break;
        }

    }

    /**
     * Every row of entryentity is cleared and one new row is created with package set to 0, so
     * after a project change the grid holds exactly one row.
     */
    public void initPackage() {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.deleteEntryData("entryentity");
        TableValueSetter ts = new TableValueSetter();
        ts.set("package", 0, 0);
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    /**
     * 根据放弃类型设置字段显示名称
     */
    public void setSuppliernum2Caption(PropertyChangedArgs evt) {
        // Only the first entry of the change set is read. Values 1, 2 and 3 select the base, ratio
        // and quantity captions; any other value leaves the caption empty, so the field shows a
        // blank label.
        String discardType = evt.getChangeSet()[0].getNewValue().toString();
        String caption = "";
        switch (discardType) {
            case "1":
                caption = ResManager.loadKDString("固定基数法：计算基数", "SrcPatternEdit_1", "scm-src-formplugin", new Object[0]);
                break;
            case "2":
                caption = ResManager.loadKDString("固定比例法：计算比率%", "SrcPatternEdit_2", "scm-src-formplugin", new Object[0]);
                break;
            case "3":
                caption = ResManager.loadKDString("固定数量法：计算数量", "SrcPatternEdit_3", "scm-src-formplugin", new Object[0]);
                break;
            default:
                break;
        }

        FieldEdit fieldEdit = (FieldEdit) this.getView().getControl("suppliernum2");
        fieldEdit.setCaption(new LocaleString(caption));
        // suppliernum2 is cleared after every relabel because its meaning depends on the method;
        // for example, a base of 5 would otherwise be read as a ratio of 5%.
        this.getModel().setValue("suppliernum2", null);
    }

    /**
     * 动态设置排序公式
     */
    public void setScoreformulaCombo(PropertyChangedArgs evt) {

        // index从1开始
        Map<String, String> comboItemMap = new LinkedHashMap<>(3);
        // The LinkedHashMap keeps key 1 ahead of key 2, so the combo lists the options in that
        // order.
        comboItemMap.put("1", ResManager.loadKDString("等比法", "SrcPatternEdit_4", "scm-src-formplugin", new Object[0]));
        comboItemMap.put("2", ResManager.loadKDString("等差法", "SrcPatternEdit_5", "scm-src-formplugin", new Object[0]));
        //排序类型不为1、2、3时隐藏等比法
        String ranktype = (String) evt.getChangeSet()[0].getNewValue();
        // A ranktype of 1, 2 or 3 offers both options. Any other value, including null, leaves
        // only key 2; for example, a ranktype of 4 gives a single option.
        if (!"1".equals(ranktype) && !"2".equals(ranktype) && !"3".equals(ranktype)) {
            comboItemMap.remove("1");
        }
        ComboEdit tendencyComboEdit = this.getControl("scoreformula");
        // This call replaces the combo's items but leaves the current scoreformula value
        // unchanged; an empty value is set to "2" on save.
        tendencyComboEdit.setComboItems(PdsMetadataUtil.buildPropComboItems(comboItemMap));
    }

}
