/*
 * Builds the read-only bid document list for an evaluation, taking the project either from a
 * custom parameter or from the parent view's own record. It resolves the project and an entity
 * name, hides supplier names and picks a document filter scheme. If filtering is on or the
 * parallel-open check passes, it fills the list through a chain of extension handlers that share
 * the context built by the package filter. The rows are then sorted, the purlist column is hidden
 * when no purchase-list attachments exist, repeated supplier IPs are flagged and the model is
 * marked unchanged.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsBidDocUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.PdsSortUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.formplugin.compext.SrcBidDocParallelOpenVerify;
import kd.scm.src.formplugin.compext.SrcQuoteBillAttachHandler;
import kd.scm.src.formplugin.compext.SrcSupplierBidDocAttachHandler;
import kd.scm.src.formplugin.compext.SrcSupplierEnrollAttachHandler;

/**
 * @description 评标文件清单
 */
public class SrcBidAssessDocEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView view = getView();
        String entityName = null;
        Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        // A project id of 0 means none was passed in. The project then comes from the parent's own
        // record, and the entity name from the parent's entity type.
        long projectId = PdsCommonUtils.object2Long(paramMap.get("project"));
        if (projectId == 0) {
            IFormView parentView = view.getParentView();
            if (parentView == null) {
                return;
            }
            projectId = SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity());
            entityName = parentView.getModel().getDataEntity().getDataEntityType().getName();
        }else{
            // 没得parentView的一般是评委查看
            String baseType = PdsCommonUtils.object2String(paramMap.get("basetype"),"");
            // basetype picks the entity name: "4" maps to src_aptitudeaudit, "7" to
            // src_aptitudeaudit2, and any other or missing value to src_scorertask.
            if("4".equals(baseType)){
                entityName = "src_aptitudeaudit";
            }else if ("7".equals(baseType)){
                entityName = "src_aptitudeaudit2";
            }else{
                entityName = "src_scorertask";
            }
        }
        this.getModel().setValue("projectf7", projectId);
        // The close button is shown only when the parent view is the src_scoreassist entity, and
        // is hidden otherwise, including when there is no parent.
        if (view.getParentView() != null && "src_scoreassist".equals(view.getParentView().getEntityId())) {
            this.getView().setVisible(true, "close");
        } else {
            this.getView().setVisible(false, "close");
        }
        // 隐藏供应商名称
        SrcBidOpenFacade.hideSupplierName(getView(), projectId);
        // 1、文档过滤方案
        DynamicObject extFilterObj = PdsBidDocUtils.getDocFilterObj(this.getView(),
                this.getModel().getDataEntity().getDynamicObject("projectf7"));
        // The filter scheme is read for the project that was just written into projectf7, so
        // projectf7 must be set before this point.
        this.getModel().setValue("docfilterscheme", extFilterObj);

        Set<String> docTypeSet = PdsBidDocUtils.getAllowDocTypeSet(extFilterObj);
        // A null or empty allowed-type set means no filtering, and then every document group below
        // is loaded. If there is no filter and the parallel-open check also fails, the list stays
        // empty, although projectf7, the close button and the filter scheme are already set.
        boolean isDocFilter = (null != docTypeSet && docTypeSet.size() > 0);
        // 无文档过滤且未通过并行开标校验时不加载清单
        if (!isDocFilter && !isParallelOpenVerify()) {
            return;
        }

        // 下面开始显示清单
        // 2、定义包数据公共过滤
        ExtPluginContext context = this.getPackageFilter(projectId);
        // 3、设置采购文件清单
        this.loadBidDocAttach(entityName, projectId, this.getExcFields(), extFilterObj, docTypeSet, context);

        // The purchase-document handler always runs, and each further group loads when filtering
        // is off or its type is in the allowed set. For example, a set holding only the enroll
        // type loads purchase documents and enroll attachments but skips quote, aptitude and
        // change documents.
        if (!isDocFilter || docTypeSet.contains(BidDocTypeEnums.ENROLL_DOC.getValue())) {
            this.loadEnrollAttach(projectId, this.getExcFields(), context);
        }
        if (!isDocFilter || docTypeSet.contains(BidDocTypeEnums.QUOTE_DOC.getValue())) {
            this.loadQuoteBillAttach(context);
        }
        if(!isDocFilter || docTypeSet.contains(BidDocTypeEnums.APT_DOC.getValue())) {
        	this.loadAptitudeReplyAttach(context);
        }
        if(!isDocFilter || docTypeSet.contains(BidDocTypeEnums.OTHER.getValue())) {
        	this.loadBitChangeAttach(context);
        }
        // 排序
        this.sortEntryRows();

        // 是否控制品目清单显示
        this.setPurlistFieldVisible();

        // 供应商IP相同处理
        SrcBidOpenUtils.setIPRepeated(this.getView(), "supplierip", "isrepeated", "entryentity");
        // 设置数据不变标识
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置采购文件清单
     */
    private void loadBidDocAttach(String entityId, long projectId, Set<String> excludedFields, DynamicObject extFilterObj,
            Set<String> docTypeSet, ExtPluginContext context) {
        // Writes the entity, project, excluded fields, allowed types and filter scheme into the
        // shared context. The same context object flows into the later loaders, so these values
        // stay visible to their handlers.
        context.setEntityId(entityId);
        context.setView(getView());
        context.setProjectId(projectId);
        context.setExcludedFields(excludedFields);
        context.setCompKeys(docTypeSet);
        context.setExtFilterObj(extFilterObj);

        ExtPluginFactory.executeExtplugin(SrcSupplierBidDocAttachHandler.class.getSimpleName(), context, true);
    }

    /**
     * 报名单附件
     */
    private void loadEnrollAttach(long projectId, Set<String> excludedFields, ExtPluginContext context) {
        context.setView(getView());
        context.setProjectId(projectId);
        context.setExcludedFields(excludedFields);

        ExtPluginFactory.executeExtplugin(SrcSupplierEnrollAttachHandler.class.getSimpleName(), context, true);
    }

    /**
     * 获取投标报价附件
     * 
     * @param context
     */
    private void loadQuoteBillAttach(ExtPluginContext context) {
        context.setView(getView());
        ExtPluginFactory.executeExtplugin(SrcQuoteBillAttachHandler.class.getSimpleName(), context, true);
    }

    /**
     * 资格确认文档管理
     * @param context
     */
    private void loadAptitudeReplyAttach(ExtPluginContext context) {
    	context.setView(getView());
    	// The aptitude-reply and change handlers receive the project object from projectf7 rather
    	// than only its id.
    	context.setProjectObj(getModel().getDataEntity().getDynamicObject("projectf7"));
    	ExtPluginFactory.executeExtplugin("SrcAptitudeReplyAttachHandler", context, true);
    }

    /**
     * 澄清变更文档管理
     * @param context
     */
    private void loadBitChangeAttach(ExtPluginContext context) {
    	context.setView(getView());
    	context.setProjectObj(getModel().getDataEntity().getDynamicObject("projectf7"));
    	ExtPluginFactory.executeExtplugin("SrcTndBidChangeAttachHandler", context, true);
    }
    /**
     * 组件并行开标校验
     * 
     * @return
     */
    private boolean isParallelOpenVerify() {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        ExtPluginFactory.executeExtplugin(SrcBidDocParallelOpenVerify.class.getSimpleName(), context, true);

        // The check result comes back through the context: the handler sets the verify flag, which
        // is read right after execution.
        return context.isVerifyOk();
    }

    /**
     * 排除字段
     * 
     * @return
     */
    public Set<String> getExcFields() {
        // Each call returns a new set holding id and seq, so one group's handler changing it
        // cannot affect the set passed to another group.
        Set<String> excFields = new HashSet<String>();
        excFields.add("id");
        excFields.add("seq");

        return excFields;
    }

    /**
     * 控制字段是否显示
     */
    private void setPurlistFieldVisible() {
        // Uses parentid on this model as the project. The purlist column stays visible if either
        // query finds a row: a supplier purchase-list entry with supplier attachments, or a bid
        // template with both a purchase list and a bid attachment. Only when both queries find
        // nothing is the column hidden.
        long projectId = this.getModel().getDataEntity().getLong("parentid");
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("supplier", ">", 0L);
        qfilters.and("purlistentry_supfj.fbasedataid", ">", 0L);
        if (QueryServiceHelper.exists("src_purlistf7", qfilters.toArray())) {
            return;
        }
        qfilters = new QFilter("project", "=", projectId);
        qfilters.and("purlist", ">", 0L);
        qfilters.and("bidattach.fbasedataid", ">", 0L);
        if (QueryServiceHelper.exists("src_biddoctplf7", qfilters.toArray())) {
            return;
        }
        this.getView().setVisible(false, "purlist");
    }

    /**
     * 定义包数据公共过滤
     * 
     * @param projectId
     * @return
     */
    private ExtPluginContext getPackageFilter(long projectId) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setProjectId(projectId);
        // Returns the context filled by the package filter handler, and that context becomes the
        // base for every document loader.
        ExtPluginFactory.executeExtplugin("SrcScorerPackageDocFilter", context, true);

        return context;
    }

    /**
     * 排序
     */
    private void sortEntryRows() {
        String orderByStr = PdsOrderByUtils.getOrderByString("orderby014");
        // The configured ordering string names fields with an entryentity. prefix, and stripping
        // it lets the sort run directly on the entry rows. For example, "entryentity.supplier
        // desc" becomes "supplier desc".
        orderByStr = orderByStr.replace("entryentity.", "");
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        ExtPluginContext context = PdsSortUtils.sortDynamicObjectCollection(rows, orderByStr);
        // On success the grid is refreshed to show the new order; otherwise the sort message is
        // shown as a tip.
        if (context.isSucced()) {
            this.getView().updateView("entryentity");
        } else {
            this.getView().showTipNotification(context.getMessage().toString());
        }
    }
}
