/*
 * Shows, for each package, a summary of the bidder states in the "entryentity" grid and lets the
 * user drill down into the suppliers behind one figure. Before binding, the parent view is cached
 * under "src_compare" keyed by this page id, and SrcBidSummaryUtils fills the grid. Clicking one
 * of eight status columns rebuilds, on every click, a map from "packageId_field" to supplier id
 * sets. Enrollment records supply the "isenroll" key and bid-open records supply the other keys.
 * The matching set is then shown in the src_supplierselect form as a modal dialog. Clicks are only
 * received because registerListener attaches this plugin to the grid.
 */
package kd.scm.src.formplugin.comp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidSummaryUtils;

/**
 * 描述：投标人与开标上的汇总
 */
public class SrcBidopenSummaryEdit extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Without this registration, hyperLinkClick below is never called for the grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Without a parent view, nothing is cached and no summary is built.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        //缓存参照页面的页面视图的缓存对象
        SrcAppCache.put("src_compare", this.getView().getPageId(), parentView);
        //进行汇总，并且展示在参照的分录中
        SrcBidSummaryUtils.summaryAndDisplay(this.getModel(), "", "entryentity");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        // Only these eight columns react to a click; any other hyperlink field falls through and
        // nothing happens.
        switch (fieldName) {
            case "isvalid":
            case "isenroll":
            case "isinvite":
            case "ispayfee":
            case "ispaydocfee":
            case "isconfirm":
            case "istender":
            case "isdiscard":
                // Whether details may be shown is decided from the parent bill's data entity;
                // otherwise the user only gets a tip to wait until bid opening.
                if (PdsCommonUtils.isShowTenderBeforeBidOpen(getView().getParentView().getModel().getDataEntity())) {
                    openSupplierModel(rowIndex, fieldName);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请在开标之后再查看详情。", "SrcBidopenSummaryEdit_0", "scm-src-formplugin", new Object[0]));
                }
                break;
        }
    }

    private void openSupplierModel(int rowIndex, String fieldName) {
        // setPropertys fills the list with the property names to summarise; the capacity 8 only
        // sizes the list.
        List<String> propertys = new ArrayList<>(8);
        SrcBidSummaryUtils.setPropertys(propertys);
        Object obj = this.getModel().getValue("package", rowIndex);
        // A row without a package uses "0", so the key becomes, for example, "0_istender"; a
        // package id 1001 gives "1001_istender".
        String packageId = "0";
        if (obj != null) {
            packageId = ((DynamicObject) obj).getString("id");
        }
        //包ID_字段名
        String key_property = packageId + '_' + fieldName;
        //将汇总的结果缓存起来
        Map<String, HashSet<String>> summaryMap = new HashMap<>();
        //汇总供应商报名集合
        summary("src_enrollsupplier", summaryMap, propertys);
        //汇总供应商开标集合
        summary("src_bidopensupplier", summaryMap, propertys);
        Set<String> supplierIdSet = summaryMap.get(key_property);
        // When no supplier matches, the click does nothing and shows no message.
        if (supplierIdSet == null || supplierIdSet.isEmpty()) {
            return;
        }
        HashMap<String, Object> paramMap = new HashMap<>();
        // The supplier id set is passed under the "supplier" key, and the dialog returns through
        // the close callback keyed "supplierid".
        paramMap.put("supplier", supplierIdSet);
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("src_supplierselect", paramMap, new CloseCallBack(this, "supplierid"), ShowType.Modal));
    }


    /**
     * Reads every row of entityName whose billid equals this form's primary key, ordered by
     * package, and adds each row's supplier to the set of every key it counts for; an empty result
     * leaves summaryMap unchanged.
     */
    public void summary(String entityName, Map<String, HashSet<String>> summaryMap, List<String> propertys) {
        long billId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
        QFilter qFilter = new QFilter("billid", "=", billId);
        String selectFields = DynamicObjectUtil.getSelectfields(entityName, true);
        DynamicObjectCollection objs = QueryServiceHelper
                .query(entityName, selectFields, new QFilter[]{qFilter}, "package");
        if (objs == null || objs.size() == 0) {
            return;
        }
        for (DynamicObject obj : objs) {
            String packageId = SrcBidSummaryUtils.getPackageId(obj, billId);
            // A row without a package id is skipped, and the scan goes on with the next row.
            if (null == packageId) {
                continue;
            }
            //供应商id
            String supplier = obj.getString("supplier");
            for (String property : propertys) {
                //报名字段只汇总报名供应商，其余字段只汇总开标供应商
                if ("isenroll".equals(property) && "src_bidopensupplier".equals(entityName)
                        || (!"isenroll".equals(property) && "src_enrollsupplier".equals(entityName))) {
                    continue;
                }
                String key_property = packageId + '_' + property;
                // Enrollment rows always count for "isenroll"; a bid-open row counts for a
                // property only when SrcBidSummaryUtils.isValid accepts that property on the row.
                boolean isValid = "src_enrollsupplier".equals(entityName) ? true : SrcBidSummaryUtils.isValid(property, obj);
                if (isValid) {
                    // The set is created on the first hit for a key; being a HashSet, it keeps a
                    // supplier that appears in two rows of one package only once.
                    HashSet<String> supplierIdSet = summaryMap.get(key_property);
                    if (supplierIdSet != null) {
                        supplierIdSet.add(supplier);
                        summaryMap.put(key_property, supplierIdSet);
                    } else {
                        supplierIdSet = new HashSet<>();
                        supplierIdSet.add(supplier);
                        summaryMap.put(key_property, supplierIdSet);
                    }
                }
            }
        }
    }

}
