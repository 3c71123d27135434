/*
 * After the form binds its data, fills the "entryentity" grid with the bid documents of the parent
 * view's project, then copies each comparison column into its "_new" counterpart so the editable
 * change columns start equal to the current values. Loading is skipped when there is no parent
 * view, when the grid already has rows, or when the project id is 0. Editing any "_new" column
 * later marks that row isnew. Deleting a row is cancelled when the row has a positive srcentryid,
 * so only rows that did not come from the source documents can be removed.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcBiddocChangeEdit extends AbstractBillPlugIn{

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadCompEntryData();
    }

    /**
     * 描述：加载关联招标文件
     */
    private void loadCompEntryData(){
        // With no parent view there is no project to read, so the grid is left as bound.
        IFormView parentView = SrcBidChangeUtil.getParentView(this.getView());
        if(parentView == null){
            return;
        }
        //如果存在数据，则参照处已经加载过了，这里不再加载
        if (getModel().getEntryRowCount("entryentity") > 0) {
            return;
        }
        // The names id and seq are passed to the template loader as the excluded field set.
        Set<String> excFields = new HashSet<>();
        excFields.add("id");
        excFields.add("seq");
        //加载
        long projectId = SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity().getDynamicObject("project"));
        // A zero project id ends loading here, so no query runs for a bill without a project.
        if (projectId == 0) {
            return;
        }
        // All three conditions are ANDed: rows of this project whose entrystatus is "A" and whose
        // billtype is "1".
        QFilter bidDocFilter = new QFilter("project", "=", projectId);
        bidDocFilter.and("entrystatus", "=", "A");
        bidDocFilter.and("billtype", "=", "1");
        TemplateUtil.loadCompEntryData(this.getView(), "src_biddoctplf7", bidDocFilter, excFields, "");
        //添加变更对比项
        initEntryData();
    }

    /**
     * The property list is read from row 0 and reused for every row, which relies on all rows of
     * one entry sharing the same fields.
     */
    public void initEntryData() {
        int count = getModel().getEntryRowCount("entryentity");
        if (count <= 0) {return;}
        //获取实体所有的属性
        DynamicObject newObj = getModel().getEntryRowEntity("entryentity",0);
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(newObj);

        // The copies are made in init mode, so they count as starting values rather than user
        // edits that propertyChanged would flag as isnew; updateView then refreshes the grid once.
        getModel().beginInit();
        for (int index = 0; index < count ; index ++){
            setEntryNewValue(properties,index);
        }
        getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 描述：变更项还原值，将比对项字段的值复制到对应的变更项字段
     * @param properties 所有的属性
     * @param index 当前行号
     */
    public void setEntryNewValue(List<String> properties, int index) {
        // Every property whose name contains "_new" anywhere is treated as a target; its source
        // field name comes from PdsCommonUtils.getFieldNameBySubfix with "_" as the separator, and
        // the value is copied within the same row.
        DynamicObject row = getModel().getEntryRowEntity("entryentity",index);
        for(String targetField:properties){
            //新增的变更项列
            if(targetField.contains("_new")){
                //比对项字段
                String sourceField = PdsCommonUtils.getFieldNameBySubfix(targetField,"_");
                PdsCommonUtils.copyObjectValue(row,sourceField,row,targetField);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        // Editing any "_new" column flags the edited row as isnew. Every changed row that is not
        // yet flagged gets set.
        if (fieldName.contains("_new")) {
            // The change set can hold several rows, for example after a batch fill, so each row is
            // checked and flagged separately.
            for (int i = 0; i < e.getChangeSet().length; i++) {
                int index = e.getChangeSet()[i].getRowIndex();
                if (!(Boolean) this.getModel().getValue("isnew", index)) {
                    this.getModel().setValue("isnew",true, index);
                }
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs evt) {
        super.beforeDeleteRow(evt);
        // Only deletions from entryentity are checked; other entries delete freely.
        if (StringUtils.equals("entryentity",evt.getEntryProp().getName())) {
            for (int index : evt.getRowIndexs()) {
                // One protected row cancels the whole delete. If rows 2 and 5 are selected and row
                // 5 has srcentryid 1001, neither is removed, and the message is shown once because
                // the loop returns.
                if (PdsCommonUtils.object2Long(this.getModel().getValue("srcentryid", index)) > 0L) {
                    this.getView()
                            .showMessage(ResManager.loadKDString("只有当前新增的分录才允许删除。", "SrcBiddocChangeEdit_0", "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }
}
