/*
 * Rebuilds the material-end entry grid from supplier_purlist strings that the parent view passes
 * in the supplierpurlist custom parameter. It sets type to 1 and replaces every existing row.
 * reloadEntryData delegates to this work.
 */
package kd.scm.src.formplugin.comp;

import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.scm.pds.formplugin.edit.PdsChgCompReloadDataTpl;

/**
 * 物料流标单-按父页面传入的供应商与采购清单生成明细
 */
public class SrcMaterialEndEdit2 extends PdsChgCompReloadDataTpl {
    
    protected void reloadEntryData() {
        // 生成明细
        createEntryEntity();
    }

    /**
     * 明细数据生成
     */
    private void createEntryEntity() {
        IFormView parentView = this.getView().getParentView();
        // With no parent view or no supplierpurlist parameter, the grid is left as it is.
        if (null == parentView) {
            return;
        }
        Object supplier_purlistObj = parentView.getFormShowParameter().getCustomParam("supplierpurlist");
        if (null == supplier_purlistObj) {
            return;
        }
        List<String> supplier_purlistList = (List<String>)supplier_purlistObj;
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.setValue("type", "1");
        model.deleteEntryData("entryentity");
        int i = 0;
        TableValueSetter ts = new TableValueSetter();
        for (String supplier_purlist : supplier_purlistList) {
            // 格式：供应商id_采购清单id
            String[] keys = supplier_purlist.split("\\_");
            
            ts.set("supplier", keys[0], i);
            ts.set("purlist", keys[1], i);
            ts.set("issource", "0", i);
            ts.set("seq", i + 1, i);
            i++;
        }
        model.batchCreateNewEntryRow("entryentity", ts);
    }
}
