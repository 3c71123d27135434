/*
 * Shows a parent bill's supplier bid-opening rows. Before binding, it stores the parent view in
 * SrcAppCache under this page id. After binding, it loads the parent bill's src_bidopensupplier
 * rows sorted by a rank field and locks editing once opening has begun. It also hides supplier
 * names through SrcBidOpenFacade and clears the dirty flag so that the load does not count as a
 * user change. This form's isnoderank field chooses which node's open flag and rank column apply,
 * keyed on the parent's entity id.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcAppCache;

/**
 * 供应商开标
 *
 *
 */
public class SrcSupplierOpenEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            // The cache entry is keyed by this page's id under src_supplier_open, so other code
            // handling this page can reach the parent view.
            SrcAppCache.put("src_supplier_open", this.getView().getPageId(), parentView);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        loadCompEntryData(parentView);
        setEnableFalse(parentView);
        SrcBidOpenFacade.hideSupplierName(this.getView(),
                PdsCommonUtils.object2Long(getModel().getValue("parentid")));
        // Loading and locking change the model, so the dirty flag is reset afterwards and the user
        // is not prompted to save unchanged data.
        this.getModel().setDataChanged(false);
    }

    private void loadCompEntryData(IFormView parentView) {
        DynamicObject projectObj = parentView.getModel().getDataEntity(true);
        long projectId = SrmCommonUtil.getPkValue(projectObj);
        QFilter qfilter = new QFilter("billid", "=", projectId);
        // The second argument is false only when the parent is src_aptitudeaudit.
        SrcBidOpenFacade.addSupplierOpenFilter(qfilter, !"src_aptitudeaudit".equals(parentView.getEntityId()));

        // 排除掉指定的字段
        Set<String> excFields = new HashSet<>();
        excFields.add("id");
        excFields.add("seq");

        TemplateUtil.loadCompEntryData(this.getView(), "src_bidopensupplier", qfilter, excFields, getOrderBy());
    }

    private void setEnableFalse(IFormView parentView) {
        // Locks are applied only while the parent bill is in the saved status; in any other status
        // the controls are left as they are.
        if (parentView.getModel().getValue("billstatus").equals(BillStatusEnum.SAVE.getVal())) {
            // 开标标记只要不全是“否”，则没有在此页面编辑的权限
            QFilter qfilters = getProjectFilter().and(getStatusFilter(parentView));
            // If any src_supplieropen record of this bill has the relevant open flag set, both the
            // mode fields and the rank column are locked, and the method ends.
            if (QueryServiceHelper.exists("src_supplieropen", qfilters.toArray())) {
                this.getView().setEnable(Boolean.FALSE, "supopentype", "isnoderank");
                this.getView().setEnable(Boolean.FALSE, -1, "rank");
                return;
            }
            // In node-rank mode, the current node may not have opened yet. Even then, an opening
            // by any node blocks switching isnoderank.
            if (this.isNodeRank()) {
                qfilters = getProjectFilter().and(getAllStatusFilter());
                if (QueryServiceHelper.exists("src_supplieropen", qfilters.toArray())) {
                    this.getView().setEnable(Boolean.FALSE, "isnoderank");
                }

            }
        }

    }

    /**
     * Without node ranking, any open flag counts. With it, only the flag of the parent's node
     * counts; for example, a src_compare parent checks only isbizopen.
     */
    private QFilter getStatusFilter(IFormView parentView) {
        if (!this.isNodeRank()) {
            return getAllStatusFilter();
        }
        // 是节点排名，则要根据单据不同，定义要判断的状态
        switch (parentView.getEntityId()) {
            case "src_aptitudeaudit":
                return new QFilter("isaptopen", "=", "1");
            case "src_aptitudeaudit2":
            case "src_scorertask":
            case "src_bidassess":
                return new QFilter("istecopen", "=", "1");
            case "src_compare":
                return new QFilter("isbizopen", "=", "1");
            default:
                return getAllStatusFilter();
        }
    }

    private QFilter getProjectFilter() {
        return new QFilter("billid", "=", this.getView().getParentView().getModel().getDataEntity().getPkValue());
    }

    private QFilter getAllStatusFilter() {
        QFilter qfilters = new QFilter("isaptopen", "=", "1");
        qfilters.or("istecopen", "=", "1");
        qfilters.or("isbizopen", "=", "1");
        return qfilters;
    }

    /**
     * Example: a src_scorertask parent with isnoderank set sorts by tecrank; with isnoderank
     * cleared, it sorts by rank.
     */
    private String getOrderBy() {
        String orderBy = "rank";
        // 是节点排名，则要根据单据不同，定义排序字段
        if (this.isNodeRank()) {
            switch (this.getView().getParentView().getEntityId()) {
                case "src_aptitudeaudit":
                    orderBy = "aptrank";
                    break;
                case "src_aptitudeaudit2":
                case "src_scorertask":
                case "src_bidassess":
                    orderBy = "tecrank";
                    break;
                case "src_compare":
                    orderBy = "bizrank";
                    break;
                default:
                    orderBy = "rank";
            }
        }
        return orderBy;
    }

    private boolean isNodeRank() {
        return this.getView().getModel().getDataEntity().getBoolean("isnoderank");
    }
}
