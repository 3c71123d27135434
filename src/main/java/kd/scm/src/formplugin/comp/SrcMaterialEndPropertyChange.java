/*
 * Keeps the material-end entry rows consistent when fields change. A change to type clears the
 * whole grid, while supplier, purlist and issource changes each walk the change set and reset or
 * fill related fields on the changed rows. Those row handlers write between beginInit and endInit,
 * so their writes are treated as initialization rather than user edits, and then refresh
 * entryentity once. purlistChange and issourceChange copy srctype and bidname from the projectf7
 * header object.
 */
package kd.scm.src.formplugin.comp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 物料流标单头监听属性
 */
public class SrcMaterialEndPropertyChange implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        String key = context.getPropertyChangeArgs().getProperty().getName();
        switch (key) {
            case "type":
                // 类型变化，清除所有明细行
                context.getView().getModel().deleteEntryData("entryentity");
                break;
            case "supplier":
                // 供应商变化
                supplierChange(context);
                break;
            case "purlist":
                // 采购清单变化
                purlistChange(context);
                break;
            case "issource":
                // 是否寻源变化
                issourceChange(context);
                break;
            default:
                break;
        }
    }
    
    /**
     * 供应商变化
     */
    public void supplierChange(ExtPluginContext context) {
        PropertyChangedArgs args = context.getPropertyChangeArgs();
        context.getView().getModel().beginInit();
        
        // Every changed row loses its purlist, unit, sourcing fields and qty, since the purlist
        // lookup for type 1 depends on the row's supplier.
        for (ChangeData changeData : args.getChangeSet()) {
            int index = changeData.getRowIndex();
            
            context.getView().getModel().setValue("purlist", null, index);
            context.getView().getModel().setValue("unit", null, index);
            context.getView().getModel().setValue("issource", false, index);
            context.getView().getModel().setValue("srctype", null, index);
            context.getView().getModel().setValue("bidname", null, index);
            context.getView().getModel().setValue("qty", null, index);
        }
        
        context.getView().getModel().endInit();
        context.getView().updateView("entryentity");
    }
    
    /**
     * 采购清单变化
     */
    public void purlistChange(ExtPluginContext context) {
        // 项目
        DynamicObject projectObj = context.getView().getModel().getDataEntity().getDynamicObject("projectf7");
        // srctype and bidname are read once from the header and reused for every changed row.
        long srctypeId = projectObj.getLong("srctype.id");
        String bidName = projectObj.getString("bidname");
        
        PropertyChangedArgs args = context.getPropertyChangeArgs();
        context.getView().getModel().beginInit();
        for (ChangeData changeData : args.getChangeSet()) {
            int index = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            // Clearing purlist clears the row's sourcing fields, unit and qty but leaves supplier
            // unchanged.
            if (null == newValue) {
                context.getView().getModel().setValue("issource", false, index);
                context.getView().getModel().setValue("srctype", null, index);
                context.getView().getModel().setValue("bidname", null, index);
                context.getView().getModel().setValue("unit", null, index);
                context.getView().getModel().setValue("qty", null, index);
            } else {
                // The new value is the selected purchase-list object, so its supplier, unit and
                // qty are read from it directly.
                DynamicObject row = (DynamicObject) newValue;
                long supplierId = row.getLong("supplier.id");
                long unitId = row.getLong("unit.id");
                
                context.getView().getModel().setValue("unit", unitId, index);
                
                // 供应商为空，才是寻源标的
                if (supplierId > 0) {
                    context.getView().getModel().setValue("supplier", supplierId, index);
                    context.getView().getModel().setValue("issource", false, index);
                    context.getView().getModel().setValue("srctype", null, index);
                    context.getView().getModel().setValue("bidname", null, index);
                    context.getView().getModel().setValue("qty", null, index);
                } else {
                    context.getView().getModel().setValue("supplier", null, index);
                    context.getView().getModel().setValue("issource", true, index);
                    context.getView().getModel().setValue("srctype", srctypeId, index);
                    context.getView().getModel().setValue("bidname", bidName, index);
                    context.getView().getModel().setValue("qty", row.getBigDecimal("qty"), index);
                }
            }
        }
        context.getView().getModel().endInit();
        context.getView().updateView("entryentity");
    }
    
    /**
     * 是否寻源变化
     */
    public void issourceChange(ExtPluginContext context) {
        // 项目
        DynamicObject projectObj = context.getView().getModel().getDataEntity().getDynamicObject("projectf7");
        long srctypeId = projectObj.getLong("srctype.id");
        String bidName = projectObj.getString("bidname");
        
        PropertyChangedArgs args = context.getPropertyChangeArgs();
        context.getView().getModel().beginInit();
        for (ChangeData changeData : args.getChangeSet()) {
            int index = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            // The row is read after the change, so purlist.qty comes from whichever purchase list
            // the row holds now.
            DynamicObject row = (DynamicObject) context.getView().getModel().getEntryRowEntity("entryentity", index);
            
            // newValue is unboxed as a Boolean. Turning sourcing on clears supplier and fills
            // srctype, bidname and qty. Turning it off clears those three fields and does not
            // restore supplier.
            if ((Boolean) newValue) {
                context.getView().getModel().setValue("supplier", null, index);
                context.getView().getModel().setValue("srctype", srctypeId, index);
                context.getView().getModel().setValue("bidname", bidName, index);
                context.getView().getModel().setValue("qty", row.getBigDecimal("purlist.qty"), index);
            } else {
                context.getView().getModel().setValue("srctype", null, index);
                context.getView().getModel().setValue("bidname", null, index);
                context.getView().getModel().setValue("qty", null, index);
            }
        }
        
        context.getView().getModel().endInit();
        // Redraws the grid once, after all changed rows are set.
        context.getView().updateView("entryentity");
    }

}
