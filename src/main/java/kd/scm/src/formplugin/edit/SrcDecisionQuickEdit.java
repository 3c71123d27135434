/*
 * Form plugin that adjusts the award bill for the quick-purchase source class and launches the
 * quick tender page. After binding, it hides the tender and add-supplier items. It then shows the
 * tender button only for the quick-purchase source class, and for tender type 2 it also shows
 * add-supplier and opens that dialog when the project has no supplier yet. Clicking the tender
 * button opens a modal page with the project id. When that page closes with return data under the
 * shared action id, the bill refreshes.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.src.common.util.SrcAddSupplierUtils;

/**
 *
 * <h1> 定标-小额采购来源扩展 <h1/>

 */
public class SrcDecisionQuickEdit extends AbstractBillPlugIn {
    /**
     * Action id shared by the CloseCallBack built in itemClick and the check in closedCallBack; it
     * ties the modal's close to the refresh.
     */
    private static final String ACTION_ID = "tenderquick";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject sourceObj = (DynamicObject) this.getModel().getDataEntity().get("sourceclass");
        // Without a source class, only the tender button is hidden and the remaining visibility
        // logic is skipped.
        if (null == sourceObj) {
            this.getView().setVisible(Boolean.FALSE, "bar_tender");
            return;
        }
        this.getView().setVisible(Boolean.FALSE, "bar_tender", "addsupplier");
        if (Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), sourceObj.getString("number"))) {
            this.getView().setVisible(Boolean.TRUE, "bar_tender");
            this.getView().setVisible(Boolean.FALSE, "bar_allopen");
            this.getView().setVisible(Boolean.FALSE, "bar_bizopen");
            String tenderType = getModel().getDataEntity().getString("srctype.tendertype");
            if ("2".equals(tenderType)) {
                this.getView().setVisible(Boolean.TRUE, "addsupplier");
                QFilter qfilters = new QFilter("project", "=", getModel().getDataEntity().getLong("id"));
                qfilters.and("supplier", ">", 0L);
                // Project rows with a supplier greater than zero count as chosen suppliers; if
                // there are none, the add-supplier dialog opens as soon as the data is bound.
                if (!QueryServiceHelper.exists("src_purlistf7", qfilters.toArray())) {
                    SrcAddSupplierUtils.openAddSupplier(getView(), this.getPluginName());
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A close under another action id, or one with null return data, leaves the form
        // unrefreshed.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), ACTION_ID) &&
                closedCallBackEvent.getReturnData() != null) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_tender":
                Map<String, Object> paraMap = new HashMap<>(1);
                paraMap.put("projectId", getModel().getDataEntity(true).getPkValue());
                OpenFormUtils.openDynamicPage(this.getView(), "src_tenderbill_quick", ShowType.Modal, paraMap, new CloseCallBack(this, ACTION_ID));
                break;
            default:
                break;
        }
    }
}
