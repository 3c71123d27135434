/*
 * Keeps a sourcing entry row's base-unit quantity (baseqty) in step with its material, unit and
 * quantity, and fills in the unit and base unit when a material is picked. Field names differ from
 * bill to bill. Each handler therefore first resolves a bill id, either the form's own or its
 * parent's, and maps it to a key set. An unrecognised bill yields an empty map, and the handler
 * then does nothing. propertyChanged recomputes baseqty and calls materialChanged to fill the
 * unit, and beforeF7Select narrows the unit picker through the listener that registerListener
 * attaches.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.src.common.util.SrcMeasureunitUtil;

/**
 * 物料基本计量单位及数量计算插件
 */
public class SrcBaseQtyCalcEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 1.物料、单位或数量字段变化时计算基本计量单位数量； 2.物料变化时带出对应物料最常用采购单位
     * 
     * @param e
     *            PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every entry of the change set is handled in turn, so on a batch change each row uses its
        // own row index and new value.
        String fieldKey = e.getProperty().getName();
        String entityId = getEntityId(getView());
        Map<String, String> calcKeys = getFieldKeys(entityId);
        if (CollectionUtils.isEmpty(calcKeys)) {
            return;
        }
        for (int i = 0; i < e.getChangeSet().length; i++) {
            int rowIndex = e.getChangeSet()[i].getRowIndex();
            // 1.物料、单位或数量字段变化时计算基本计量单位数量；
            if (isCalc(entityId, fieldKey, calcKeys)) {
                // The row always comes from the entry named entryentity, whatever the bill.
                // Material, unit, quantity and base unit are all read from that one row.
                DynamicObject col = (DynamicObject) getModel().getEntryRowEntity("entryentity", rowIndex);
                // The result goes to baseqty, a key that is not taken from the map, so every
                // supported bill needs an entry field of that name.
                getModel().setValue("baseqty", CommonUtil.getDesQtyConv(col.getDynamicObject(calcKeys.get("material")),
                        col.getDynamicObject(calcKeys.get("unit")), col.getBigDecimal(calcKeys.get("qty")),
                        col.getDynamicObject(calcKeys.get("baseunit"))), rowIndex);
            }

            // 2.物料变化时带出对应物料最常用采购单位
            if (Objects.equals(fieldKey, calcKeys.get("material"))) {
                Object newValue = e.getChangeSet()[i].getNewValue();
                // Clearing the material (a null new value) leaves the unit and base unit as they
                // were.
                if (Objects.nonNull(newValue)) {
                    DynamicObject material = (DynamicObject) newValue;
                    materialChanged(getModel(), calcKeys.get("unit"), material, rowIndex);
                    // The base unit is taken straight from the material's baseunit_id, whatever
                    // unit the purchase-info lookup just chose.
                    getModel().setValue(calcKeys.get("baseunit"), material.getLong("baseunit_id"), rowIndex);
                }
            }
        }
    }

    /**
     * Sets the row's unit for a newly chosen material. It uses the purchaseunit from the
     * material's purchase info when that is non-zero, and otherwise the material's base unit.
     * Example: purchase info found with purchaseunit 0 gives baseunit_id, and no purchase info at
     * all also gives baseunit_id.
     */
    private void materialChanged(IDataModel model, String propertyName, DynamicObject material, int rowIndex) {
        String selectFields = "id,masterid,purchaseunit";
        // The org check reads the model's own entity type, not the id resolved by getEntityId, so
        // the org filter depends on this form's own fields.
        String entity = model.getDataEntityType().getName();
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entity).getProperties();
        QFilter qFilter = new QFilter("masterid", "=", material.getLong("masterid"));
        if (properties.containsKey("org")) { // 有组织，加组织过滤条件
            // The header org_id narrows the purchase info to the records that the platform's
            // base-data filter returns for that org.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialpurchaseinfo",
                    model.getDataEntity().getLong("org_id"));
            qFilter.and(baseDataFilter);
        }
        DynamicObject materialPurchaseInfo = QueryServiceHelper.queryOne("bd_materialpurchaseinfo", selectFields,
                new QFilter[] {qFilter});

        if (null != materialPurchaseInfo) {
            long purUnitId = materialPurchaseInfo.getLong("purchaseunit");
            if (purUnitId == 0L) {
                model.setValue(propertyName, material.getLong("baseunit_id"), rowIndex);
            } else {
                // 物料采购信息中存在，且有采购单位，即带出最常用的采购计量单位
                model.setValue(propertyName, purUnitId, rowIndex);
            }
        } else {
            // 物料采购信息中没有，即单位带出物料的基本单位
            model.setValue(propertyName, material.getLong("baseunit_id"), rowIndex);
        }

    }

    /**
     * The five bills listed here keep their own id, and any other form takes its parent's id, or
     * keeps its own when it has no parent. Example: a form whose parent is src_project resolves to
     * src_project and so gets the material/unit/qty/baseunit keys.
     */
    private String getEntityId(IFormView view) {
        String entityId = view.getEntityId();
        if (Objects.equals("src_demand", entityId) || Objects.equals("src_demand_comp", entityId)
                || Objects.equals("src_apply", entityId) || Objects.equals("src_materialchg", entityId)
                || Objects.equals("src_decisionchg", entityId)) {
            return entityId;
        }
        IFormView parentView = view.getParentView();
        if (Objects.isNull(parentView)) {
            return entityId;
        }
        return parentView.getEntityId();
    }

    /**
     * Maps the logical keys material, unit, qty and baseunit to each bill's field names. The
     * capacity of 4 fits exactly those keys. Example: src_apply maps qty to reqqty,
     * src_decisionchg uses the _new fields, and any other id leaves the map empty.
     */
    private Map<String, String> getFieldKeys(String entityId) {
        Map<String, String> calcKeys = new HashMap<String, String>(4);
        switch (entityId) {
            case "src_project":
            case "src_purlist":
            case "src_negotiatebill":
                calcKeys.put("material", "material");
                calcKeys.put("unit", "unit");
                calcKeys.put("qty", "qty");
                calcKeys.put("baseunit", "baseunit");
                break;
            case "src_demand":
            case "src_demand_comp":
                calcKeys.put("material", "material1");
                calcKeys.put("unit", "unit2");
                calcKeys.put("qty", "qty");
                calcKeys.put("baseunit", "baseunit");
                break;
            case "src_apply":
                calcKeys.put("material", "material");
                calcKeys.put("unit", "unit");
                calcKeys.put("qty", "reqqty");
                calcKeys.put("baseunit", "baseunit");
                break;
            case "src_materialchg":
                calcKeys.put("material", "material");
                calcKeys.put("unit", "unit");
                calcKeys.put("qty", "qty");
                calcKeys.put("baseunit", "baseunit");
                break;
            case "src_decisionchg":
                calcKeys.put("material", "material_new");
                calcKeys.put("unit", "unit_new");
                calcKeys.put("qty", "qty_new");
                calcKeys.put("baseunit", "baseunit");
                break;
            default:
                break;
        }
        return calcKeys;
    }

    /**
     * Tests whether the changed field is one of the map's values, baseunit included, so a
     * base-unit change also recalculates. Example: on src_apply, reqqty returns true and qty
     * returns false.
     */
    private boolean isCalc(String entityId, String fieldKey, Map<String, String> calcKeys) {
        boolean isCalc = false;
        switch (entityId) {
            case "src_project":
            case "src_purlist":
            case "src_demand":
            case "src_demand_comp":
            case "src_apply":
            case "src_materialchg":
            case "src_decisionchg":
                for (Map.Entry<String, String> calcKeyEntry : calcKeys.entrySet()) {
                    if (Objects.equals(calcKeyEntry.getValue(), fieldKey)) {
                        isCalc = true;
                        break;
                    }
                }
                break;
            default:
                break;
        }

        return isCalc;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Map<String, String> calcKeys = getFieldKeys(getEntityId(getView()));
        if (CollectionUtils.isEmpty(calcKeys)) {
            return;
        }
        // Only the unit field gets the F7 listener. The null check skips registration when the
        // form returns no such control.
        BasedataEdit unit = this.getControl(calcKeys.get("unit"));
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        Map<String, String> calcKeys = getFieldKeys(getEntityId(getView()));
        if (CollectionUtils.isEmpty(calcKeys)) {
            return;
        }
        if (Objects.equals(name, calcKeys.get("unit"))) {
            int row = beforeF7SelectEvent.getRow();
            DynamicObject material = (DynamicObject) this.getModel().getValue(calcKeys.get("material"), row);
            // With no material on the row, the unit picker opens unfiltered.
            if (material == null) {
                return;
            } else {
                List<Object> ids = SrcMeasureunitUtil.getUnitIdsByMaterial(material);
                // Restricts the list to the unit ids SrcMeasureunitUtil returns for the row's
                // material, with single selection to match the single unit field.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                showParameter.setMultiSelect(false);
            }
        }

    }
}
