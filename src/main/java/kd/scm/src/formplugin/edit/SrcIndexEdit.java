/*
 * Maintains an index bill: a header picks a business object and a filter type, and the entry grid
 * "entryentity" holds scoring rows. On bind, options for several field combos are loaded from the
 * chosen object's number, required flags follow the filter type, the filter grid is restored, and
 * the dirty flag is then reset. Field changes cascade: a new business object clears the dependent
 * field selections and reloads their options, a new filter type switches required fields and
 * clears unrelated ones, and score edits or row deletions recompute maxscore as the highest entry
 * score. On save the extension plugin is checked, the filter condition is stored, and a zero
 * maxscore is filled from the entries.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.FilterGridUtils;
import kd.scm.pds.common.util.MultiTypeEditUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcScoreUtil;

/**
 * Also acts as the F7 listener for the extfilter control, attached in registerListener, so it can
 * narrow that lookup list.
 */
public class SrcIndexEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /***************************事件************************************************************************************/
    /**
     * 绑定数据前
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        PdsCommonUtils.setIsvId(this.getView());
        DynamicObject bizObject = this.getModel().getDataEntity().getDynamicObject("bizobject");
        // With no business object yet, the combos keep whatever options the form already has.
        if (Objects.nonNull(bizObject)) {// 对象数据中心字段赋值
            this.setComoItems(bizObject.getString("number"));
        }
        // 对象数据中心上级实体对象标识字段赋值
        this.setPKeyFieldComoItems(this.getModel().getDataEntity().getString("pentitykey.number"));
        // 按过滤条件类型设置必录并清空无关字段
        this.setMustInput();
        FilterGridUtils.setEntityNumber(this.getView());
        // The fieldname combo takes its options from valuebizobject only when valuetype is code 9,
        // the same rule propertyChanged applies.
        if ("9".equals(this.getModel().getDataEntity().getString("valuetype"))) {
            DynamicObject valueBizObject = this.getModel().getDataEntity().getDynamicObject("valuebizobject");
            if (Objects.nonNull(valueBizObject)) {
                PdsCommonUtils.setCombListValue(this.getView(), valueBizObject.getString("number"), "fieldname");
            }
        }
        // setMustInput and the option loading above may write model values, so the loaded bill
        // would otherwise open already marked as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 操作执行前
     *
     * @param evt
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // The event source is cast to AbstractOperate to read its operation key; only "save" gets
        // extra handling.
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (opKey) {
            case "save":
                // verifyPlugin only marks the event cancelled; the condition save and maxscore
                // step below still run in this method.
                this.verifyPlugin(evt);
                FilterGridUtils.saveCondition(this.getView());
                // A zero maxscore is treated as unset and taken from the entries, e.g. entry
                // scores 4 and 9 give 9.
                if (this.getModel().getDataEntity().getBigDecimal("maxscore").compareTo(BigDecimal.ZERO) == 0) {
                    this.setMaxScore();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Loads the stored filter condition into the grid once controls are bound, the counterpart
        // of saveCondition on save.
        FilterGridUtils.setCondition(this.getView());
    }

    /**
     * 校验扩展过滤插件
     *
     * @param evt
     */
    private void verifyPlugin(BeforeDoOperationEventArgs evt) {
        String pluginName = this.getModel().getDataEntity().getString("pluginname");
        // A blank plugin name skips verification; otherwise a failed check cancels the operation.
        if (!StringUtils.isBlank(pluginName)) {
            if (!PdsCommonUtils.verifyExtPlugin(this.getView())) {
                evt.setCancel(Boolean.TRUE);
            }
        }
    }

    /**
     * 值改变时触发
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取值发生变动的字段
        String fieldKey = e.getProperty().getName();
        // Header fields read the first entry of the change set; the entry field supplier reads
        // every entry.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (fieldKey) {
            case "supplier":
                // Several supplier rows can change in one event, so every change is applied to its
                // own row index.
                for (int i = 0; i < e.getChangeSet().length; i++) {
                    newValue = e.getChangeSet()[i].getNewValue();
                    int index = e.getChangeSet()[i].getRowIndex();
                    // A cleared supplier also clears the copied name in that row.
                    if (Objects.isNull(newValue)) {
                        this.getModel().setValue("suppliername", null, index);
                        continue;
                    }
                    // Only a DynamicObject value has a name to copy; any other value leaves
                    // suppliername unchanged.
                    if (newValue instanceof DynamicObject) {
                        this.getModel().setValue("suppliername", ((DynamicObject) newValue).getString("name"), index);
                    }
                }
                break;
            case "bizobject":
                // 对象数据中心字段发生改变,需重新赋值选项
                this.getModel().setValue("keyfield", null);
                this.getModel().setValue("pkeyfield", null);
                this.getModel().setValue("valuefield", null);
                this.getModel().setValue("datefield", null);
                this.getModel().setValue("orderby", null);
                this.setComoItems(Objects.isNull(newValue) ? null : ((DynamicObject) newValue).getString("number"));
                FilterGridUtils.setEntityNumber(this.getView());
                break;
            case "filtertype":
                // 过滤条件类型发生改变,需更改值
                this.setMustInput();
                break;
            case "pentitykey":
                // 对象数据中心上级实体对象标识字段赋值
                this.setPKeyFieldComoItems(Objects.isNull(newValue) ? null : ((DynamicObject) newValue).getString("number"));
                break;
            case "itemscore":
                this.setMaxScore();
                break;
            case "valuebizobject":
                if ("9".equals(this.getModel().getDataEntity().getString("valuetype"))) {

                    PdsCommonUtils.setCombListValue(this.getView(), Objects.isNull(newValue) ? null : ((DynamicObject) newValue).getString("number"), "fieldname");
                }
                break;
            case "property":
            case "valuetype":
                // String.valueOf turns a cleared value into the text "null", which clearEntryValue
                // treats like any value other than "1".
                this.clearEntryValue(String.valueOf(newValue), fieldKey);
                break;
            default:
                break;
        }
    }

    /**
     * 单据体删行触发
     *
     * @param evt
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs evt) {
        String entryentity = evt.getEntryProp().getName();
        // Deletions in other entry grids do not affect the score range.
        if (!StringUtils.equals("entryentity", entryentity)) {
            return;
        }
        // Recomputes after the row is gone; deleting the last row clears maxscore.
        this.setMaxScore();
    }

    /**
     * 给以下字段赋值：
     * keyfield:标识字段
     * valuefield:对象数据中心值字段
     * datefield:对象数据中心日期字段
     * orderby: 排序字段
     *
     * @param entityKey
     */
    private void setComoItems(String entityKey) {
        PdsCommonUtils.setCombListValue(this.getView(), entityKey, "valuefield");
        PdsCommonUtils.setCombListValue(this.getView(), entityKey, "datefield");
        PdsCommonUtils.setCombListValue(this.getView(), entityKey, "keyfield");
        PdsCommonUtils.setCombListValue(this.getView(), entityKey, "orderby");
    }

    /**
     * 对象数据中心上级实体对象标识字段赋值
     *
     * @param entityKey 对象数据中心标识
     */
    private void setPKeyFieldComoItems(String entityKey) {
        PdsCommonUtils.setCombListValue(this.getView(), entityKey, "pkeyfield");
    }

    /***************************事件************************************************************************************/

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control may be absent from the layout, so the listener is attached only when it
        // exists.
        BasedataEdit extfilter = this.getControl("extfilter");
        if (Objects.nonNull(extfilter)) {
            extfilter.addBeforeF7SelectListener(this);
        }
        // Clicks on itemtext are routed to click.
        this.addClickListeners("itemtext");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Read through the reference, so it is null when no business object is chosen, giving a
        // filter on a null number.
        String bizObjectNumber = this.getModel().getDataEntity().getString("bizobject.number");
        QFilter qFilter = null;
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "extfilter":
                // Restricts the extfilter list to records bound to the current business object and
                // in group SYS14.
                qFilter = new QFilter("basedata.number", "=", bizObjectNumber);
                qFilter.and("group.number", "=", "SYS14");
                listShowParameter.getListFilterParameter().setFilter(qFilter);
                break;
            default:
                break;
        }
    }

    /**
     * 过滤条件类型发生改变,需更改值
     */
    private void setMustInput() {
        // A null filter type becomes "", falls to the default branch, and leaves all four fields
        // optional with nothing cleared.
        String filtertype = PdsCommonUtils.object2String(this.getModel().getDataEntity().get("filtertype"), "");
        ((BasedataEdit) this.getView().getControl("pentitykey")).setMustInput(false);
        ((ComboEdit) this.getView().getControl("pkeyfield")).setMustInput(false);
        ((TextEdit) this.getView().getControl("extplugin")).setMustInput(false);
        ((BasedataEdit) this.getView().getControl("extfilter")).setMustInput(false);
        // Each type makes its own fields required and clears the fields that belong to the other
        // types: 1 clears all four, 2 needs pentitykey and pkeyfield, 3 needs extplugin, 4 needs
        // extfilter.
        switch (filtertype) {
            case "1":
                this.getModel().setValue("pentitykey", null);
                this.getModel().setValue("pkeyfield", null);
                this.getModel().setValue("extplugin", null);
                this.getModel().setValue("extfilter", null);
                break;
            case "2":
                ((BasedataEdit) this.getView().getControl("pentitykey")).setMustInput(true);
                ((ComboEdit) this.getView().getControl("pkeyfield")).setMustInput(true);
                this.getModel().setValue("keyfield", null);
                this.getModel().setValue("extplugin", null);
                this.getModel().setValue("extfilter", null);
                break;
            case "3":
                ((TextEdit) this.getView().getControl("extplugin")).setMustInput(true);
                this.getModel().setValue("keyfield", null);
                this.getModel().setValue("pentitykey", null);
                this.getModel().setValue("pkeyfield", null);
                this.getModel().setValue("extfilter", null);
                break;
            case "4":
                ((BasedataEdit) this.getView().getControl("extfilter")).setMustInput(true);
                this.getModel().setValue("keyfield", null);
                this.getModel().setValue("pentitykey", null);
                this.getModel().setValue("pkeyfield", null);
                this.getModel().setValue("extplugin", null);
                break;
            default:
                break;
        }
    }

    /**
     * 设置最大分值
     */
    private void setMaxScore() {
        // Reads the entry rows from the model's data entity.
        DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (rows != null && rows.size() != 0) {
            // The stream is non-empty here, so get always returns a row.
            DynamicObject row = rows.stream().max((e1, e2) -> {
                BigDecimal v1 = e1.getBigDecimal("itemscore");
                BigDecimal v2 = e2.getBigDecimal("itemscore");
                return v1.compareTo(v2);
            }).get();
            BigDecimal maxScore = row.getBigDecimal("itemscore");
            // Only a positive highest score is written: scores 0 and 0 leave maxscore as it was,
            // while 3 and 7 set it to 7.
            if (maxScore.compareTo(BigDecimal.ZERO) > 0) {
                this.getModel().setValue("maxscore", (Object) maxScore);
            }
        } else {
            // An empty grid clears maxscore.
            this.getModel().setValue("maxscore", null);
        }
    }

    /**
     * 单据体增行触发
     *
     * @param evt
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        // Uses the index of each added row, so inserted rows also get the default range values.
        for (RowDataEntity rowData : evt.getRowDataEntities()) {
            // Each new row, at its own index, gets default values for its valuefrom and valueto
            // range.
            SrcScoreUtil.setScoreFromDefaultValue(this.getView(), rowData.getRowIndex(), "valueto", "valuefrom");
        }
    }

    /**
     * Called for property and valuetype changes; decides per change which entry columns lose their
     * values.
     */
    private void clearEntryValue(String property, String fieldKey) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : rows) {
            // A property change to a value other than "1" zeroes the numeric range; a property
            // change to "1", or any valuetype change, clears itemtext and itemvalue instead.
            // Example: property set to "2" zeroes valuefrom and valueto in every row.
            if (!"1".equals(property) && !"valuetype".equals(fieldKey)) {
                row.set("valuefrom", 0);
                row.set("valueto", 0);
            } else {
                row.set("itemtext", null);
                row.set("itemvalue", null);
            }
        }
        // Rows are changed directly on the data objects rather than through setValue, so the grid
        // is refreshed explicitly.
        this.getView().updateView("entryentity");
    }

    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The multi-type editor opens only for itemtext and only when verifyValueType returns
        // true.
        if ("itemtext".equals(key) && SrcScoreUtil.verifyValueType(this.getView())) {
            // Passes this class name and the three header fields the editor reads: valuebizobject,
            // valuetype and fieldname.
            Map<String, String> paramMap = MultiTypeEditUtils.getParamMap(this.getClass().getName(), null, "valuebizobject","valuetype","fieldname");
            MultiTypeEditUtils.clickHandle(this.getView(), evt, paramMap);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Results of the editor opened in click come back here and are handled by the same
        // utility.
        MultiTypeEditUtils.closedCallBackHandle(this.getView(),evt,null);
    }
}
