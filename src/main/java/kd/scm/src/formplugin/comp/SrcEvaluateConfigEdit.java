/*
 * Manages the evaluation-index entry grid of a configuration form opened under a parent bill. On
 * bind it guarantees a first row with entrystatus "A" and defaults its indextype from the
 * src_indexclass basedata numbered SYS008. Choosing an index type resets the row's scheme, picks
 * the first scheme matching the parent's scoretype and gives basetype "8" indices weight 100.
 * Lookups for indextype, scorer and scheme are narrowed. Only rows with status "A" may be deleted,
 * save and submit drop rows without an index type, and the usualuser operation only opens a modal
 * form.
 */
package kd.scm.src.formplugin.comp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.expertfilter.expertfilter.ExpertFilterUtils;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcUsualUserUtils;

/**
 * 评审指标配置
 */
public class SrcEvaluateConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // Stores the parent view in SrcAppCache under this view's entity id and page id. This is
        // skipped when there is no parent.
        SrcAppCache.put(this.getView().getEntityId(), this.getView().getPageId(), parentView);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        if (rows.size() == 0) {
            // A new first row is added directly to the collection and marked "A". updateView then
            // redraws the grid so the row shows.
            getModel().getEntryEntity("entryentity").addNew();
            getModel().setValue("entrystatus", "A",0);
            getView().updateView("entryentity");
        }
        if (null == getModel().getValue("indextype")) {
            getModel().setValue("indextype", PdsCommonUtils.getBasedataIdByNumber("src_indexclass", "SYS008"),0);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs evt) {
        super.beforeDeleteRow(evt);
        if (StringUtils.equals("entryentity", evt.getEntryProp().getName())) {
            for (int index : evt.getRowIndexs()) {
                // A missing status becomes an empty string, so such a row also blocks deletion.
                String entrystatus = PdsCommonUtils.object2String(getModel().getValue("entrystatus", index), "");
                // One row whose status is not "A" cancels the whole delete, including every other
                // selected row, and the message is shown once.
                if (!"A".equals(entrystatus)) {
                    getView().showMessage(ResManager.loadKDString("只有未下达的分录才能被删除。", "SrcEvaluateConfigEdit_0", "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit indexType = (BasedataEdit) getView().getControl("indextype");
        // Listeners are attached only for controls present on this form, so a layout without
        // scheme or scorer still loads.
        if (indexType != null) {
            indexType.addBeforeF7SelectListener(this);
        }

        BasedataEdit scheme = (BasedataEdit) getView().getControl("scheme");
        if (scheme != null) {
            scheme.addBeforeF7SelectListener(this);
        }

        BasedataEdit scorer = (BasedataEdit) getView().getControl("scorer");
        if (scorer != null) {
            scorer.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes are ignored, and super is not called, unless PdsCommonUtils.isValidBillType
        // accepts the parent view.
        if (!PdsCommonUtils.isValidBillType(this.getView().getParentView())) {
            return;
        }
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "indextype":
                // Each row index comes from the change set, not from the focused row.
                for (int i = 0; i < e.getChangeSet().length; i++) {
                    int index = e.getChangeSet()[i].getRowIndex();
                    IDataModel model = this.getModel();
                    DynamicObject row = model.getEntryRowEntity("entryentity", index);
                    DynamicObject indexTypeObj = row.getDynamicObject("indextype");
                    // The scheme is cleared first. If indextype was cleared, weight is cleared too and
                    // no scheme is looked up.
                    model.setValue("scheme", null, index);
                    if (null == indexTypeObj) {
                        model.setValue("weight", null, index);
                        continue;
                    }
                    String scoreType = getView().getParentView().getModel().getDataEntity().getString("scoretype");
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("scoretype", scoreType);
                    long schemeId = SchemeFilterUtils.getFirstSchemeId(getView().getParentView().getModel().getDataEntity(), getView().getEntityId(), paramMap);
                    // A scheme id of 0 means no scheme matched, so scheme stays null.
                    if (schemeId == 0) {
                        model.setValue("scheme", null, index);
                    } else {
                        model.setValue("scheme", schemeId, index);
                    }
                    String baseType = indexTypeObj.getString("basetype");
                    // Only basetype "8" sets a default weight, and other types keep whatever weight
                    // the row already had.
                    switch (baseType) {
                        case "8":
                            // 基础类型为8的指标默认权重为100
                            getModel().setValue("weight", 100, index);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (!PdsCommonUtils.isValidBillType(this.getView().getParentView())) {
            return;
        }
        String key = evt.getProperty().getName();

        switch (key) {
            case "indextype":
                String sourceMethod = evt.getSourceMethod();
                // Values set through setItemByNumber skip the basetype filter.
                if (Objects.equals(sourceMethod, "setItemByNumber")) {
                    return;
                }
                List<String> indexTypes = new ArrayList<>(1);
                // 只能选择基础类型为8的指标类型
                indexTypes.add("8");
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // Limits the indextype lookup list to entries with basetype "8".
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("basetype", "in", indexTypes));
                break;
            case "scorer":
                ExpertFilterUtils.setExpertF7Filter(this.getView(), evt);
                break;
            case "scheme":
                String scoreType = getView().getParentView().getModel().getDataEntity().getString("scoretype");
                Map<String, Object> paramMap = new HashMap<>(1);
                paramMap.put("scoretype", scoreType);
                // The scheme lookup is filtered by the parent's scoretype and by schemetype "4".
                paramMap.put("schemetype", "4");
                SchemeFilterUtils.setSchemeF7Filter(evt, getView().getParentView().getModel().getDataEntity(), this.getView().getEntityId(), paramMap);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate abstractOperate = ((AbstractOperate) evt.getSource());
        String operateKey = abstractOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                // Rows without an index type are removed from the data entity before the save or
                // submit proceeds.
                deleteInvalidRows(getModel().getDataEntity(true));
                break;
            case "usualuser":
                long billId = SrcUsualUserUtils.getBillId(this.getView().getEntityId());
                if (billId > 0) {
                    OpenFormUtils.openBillPage(this.getView(), "src_usualuser", billId, BillOperationStatus.EDIT, ShowType.Modal, null, null);
                }
                // The operation is always cancelled because it only opens the usual-user form.
                // That form opens only when a bill id above 0 is found.
                evt.setCancel(true);
                break;
            default:
                break;
        }
    }

    /**
     * 删除未选择指标类型的行
     */
    private void deleteInvalidRows(DynamicObject billObj) {
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            return;
        }

        // Removing through the iterator keeps the traversal valid. A row is dropped when its
        // indextype is null or its id is 0.
        Iterator<DynamicObject> iterator = rows.iterator();
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            if (obj.getDynamicObject("indextype") == null || obj.getLong("indextype.id") == 0) {
                iterator.remove();
            }
        }

    }

}
