/*
 * Drives the bid change bill form, and the same logic also serves src_batchdecision and other form
 * entities. The change source field decides which source bill the change is based on: "1" is an
 * apply bill, "2" is a demand bill, and any other value is a project. beforeBindData fills the
 * purchasing defaults and reads the opening parameters through initParam. afterBindData then fills
 * business type and current node, sets which source field is visible and required, and locks the
 * preset source. propertyChanged clears dependent fields, beforeF7Select narrows the template
 * list, and the operation handlers build or attach PDFs and refresh views.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsReportUtils;
import kd.scm.pds.common.util.SrcGetDataByUserUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;
import kd.scm.src.formplugin.bidchange.SrcBidChangePlugin;

/**
 * 变更editPlugin
 *
 */
public class SrcBidChangeEdit extends SrcBidChangePlugin implements BeforeF7SelectListener {

    /**
     * Hooks this plugin onto the template field's F7 so beforeF7Select can narrow the template
     * list; the null check skips forms whose layout has no template control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit template = this.getControl("template");
        if (Objects.nonNull(template)) {
            template.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject obj = this.getModel().getDataEntity();
        // "3" is passed as the fallback, the same way getExtQFilter and setChangeSourceVisible
        // read the change source, so all three treat the value alike.
        String changeSource = PdsCommonUtils.object2String(this.getModel().getValue("changesource"), "3");
        DynamicObject changeObj = SrcBidChangeUtil.getBidChangeObject(getModel());
        // When SrcBidChangeUtil returns a related object, its biztype and currentnode fill only
        // the fields that are still empty on this bill; values already present are never
        // overwritten.
        if (Objects.nonNull(changeObj)) {
            Object bizType = obj.get("biztype");
            if (Objects.isNull(bizType)) {
                bizType = changeObj.get("biztype");
                if (null != bizType) {
                    // The primary key of the related business type is stored, not the object
                    // itself, and null is set if the related object has no business type.
                    this.getModel().setValue("biztype", Optional.ofNullable(changeObj.getDynamicObject("biztype"))
                                                                               .map(DataEntityBase::getPkValue)
                                                                               .orElse(null));
                }
            }

            Object currentNode = obj.get("currentnode");
            if (Objects.isNull(currentNode)) {
                // The node follows the source: "1" takes the SRCAPPLY business node, "2" takes the
                // DEMAND node, and anything else copies the related object's current node.
                if ("1".equals(changeSource)) {
                    this.getModel().setValue("currentnode",
                            PdsCommonUtils.getBasedataIdByNumber("pds_biznode", PdsBizNodeEnums.SRCAPPLY.getValue()));
                } else if ("2".equals(changeSource)) {
                    this.getModel().setValue("currentnode",
                            PdsCommonUtils.getBasedataIdByNumber("pds_biznode", PdsBizNodeEnums.DEMAND.getValue()));
                } else {
                    this.getModel().setValue("currentnode",
                            Optional.ofNullable(changeObj.getDynamicObject("currentnode"))
                                    .map(DataEntityBase::getPkValue).orElse(null));
                }
            }
        }
        // Visibility is set from the change source read at the start of this method, and
        // lockPreviousBill then disables the preset source field.
        setChangeSourceVisible(changeSource);
        lockPreviousBill();
        // Clears the dirty flag so the values filled during binding do not count as unsaved user
        // edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        // The cast assumes every F7 handled here opens as a list, which lets the filter be
        // replaced below.
        ListShowParameter showParameter = ((ListShowParameter) evt.getFormShowParameter().getShowParameter());
        switch (key) {
            case "template":
                QFilter qfilters = null;
                // Template filtering depends on the form entity. src_bidchange filters by change
                // source, src_batchdecision uses the batch decision node, and any other entity
                // gets supplier-side bid change templates (issupplier "1").
                switch (this.getView().getEntityId()) {
                    case "src_bidchange":
                        String changeSource = this.getModel().getDataEntity().getString("changesource");
                        // Source "1" limits templates to the SRCAPPLY node and "2" to the DEMAND
                        // node. Any other value gets purchaser-side bid change templates
                        // (issupplier "0"). Each break only leaves the inner switch, so the
                        // extension filter below still applies.
                        if (changeSource.equals("1")) {
                            qfilters = new QFilter("biznode.number", "=", PdsBizNodeEnums.SRCAPPLY.getValue());
                            break;
                        } else if (changeSource.equals("2")) {
                            qfilters = new QFilter("biznode.number", "=", PdsBizNodeEnums.DEMAND.getValue());
                            break;
                        } else {
                            qfilters = new QFilter("biznode.number", "=", PdsBizNodeEnums.BIDCHANGE.getValue());
                            qfilters.and("issupplier", "=", "0");
                            break;
                        }
                    case "src_batchdecision":
                        qfilters = new QFilter("biznode.number", "=", PdsBizNodeEnums.BATCHDECISION.getValue());
                        break;
                    default:
                        qfilters = new QFilter("biznode.number", "=", PdsBizNodeEnums.BIDCHANGE.getValue());
                        qfilters.and("issupplier", "=", "1");
                        String manageType = this.getModel().getDataEntity().getString("project.managetype");
                        // 管理方式为3时排除模板SYS076
                        if ("3".equals(manageType)) {
                            qfilters.and("number", "!=", "SYS076");
                        }
                        // 竞价类寻源方式下排除模板SYS075
                        String sourceType = this.getModel().getDataEntity().getString("project.sourcetype.number");
                        if (SourceTypeEnums.getValues(new String[]{SourceTypeEnums.VIE.getValue(), SourceTypeEnums.ELECTRONIC_AUCTION.getValue()})
                                .contains(sourceType)) {
                            qfilters.and("number", "!=", "SYS075");
                        }
                        break;
                }
                // 变更模板过滤条件
                QFilter extFilter = this.getExtQFilter();
                if (null != extFilter) {
                    qfilters.and(extFilter);
                }
                showParameter.getListFilterParameter().setFilter(qfilters);
                break;
            case "apply":
            case "demand":
            case "project":
                // Opening the apply, demand or project selector clears the chosen template,
                // because the valid templates depend on the source bill.
                this.getModel().setValue("template", null);
                break;
            default:
                break;
        }
    }

    /**
     * 变更模板过滤条件
     *
     * @return 模板过滤条件，无则返回null
     */
    public QFilter getExtQFilter() {
        // Non-project sources get no scheme restriction.
        String changeSource = PdsCommonUtils.object2String(this.getModel().getValue("changesource"), "3");
        if (!"3".equals(changeSource)) {
            return null;
        }
        ExtFilterContext context = new ExtFilterContext();
        // The context carries the whole bill entity, the project, and the filter scheme number
        // pds_bidchangetpl_filter.
        context.setBillObj(this.getModel().getDataEntity(true));
        context.setProjectObj(this.getModel().getDataEntity().getDynamicObject("project"));
        context.setNumber("pds_bidchangetpl_filter");
        List<Long> ids = SchemeFilterUtils.getAllSchemeIds(context);
        // A null or empty result means no extra restriction. Example: ids [101, 102] give the
        // filter id in (101, 102).
        if (null != ids && ids.size() > 0) {
            return new QFilter("id", "in", ids);
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 初始化参数
     */
    public void initParam() {
        // 来源单据均为空时
        if (null == this.getModel().getValue("apply") && null == this.getModel().getValue("demand") && null == this.getModel().getValue("project")) {
            Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
            // The "project" custom parameter holds the source bill id whatever its type;
            // "entityname" picks the field. Example: entityname "src_demand" with id 123 sets
            // change source "2", fills demand with 123, and locks both fields.
            Object changeObjId = paraMap.get("project");
            if (null != changeObjId) {
                String entityName = (String) paraMap.get("entityname");
                if ("src_apply".equals(entityName)) {
                    this.getModel().setValue("changesource", "1");
                    this.getModel().setValue("apply", changeObjId);
                    // 不可编辑
                    this.getView().setEnable(false, new String[]{"apply", "changesource"});
                } else if ("src_demand".equals(entityName)) {
                    this.getModel().setValue("changesource", "2");
                    this.getModel().setValue("demand", changeObjId);
                    // 不可编辑
                    this.getView().setEnable(false, new String[]{"demand", "changesource"});
                } else {
                    this.getModel().setValue("changesource", "3");
                    this.getModel().setValue("project", changeObjId);
                    // 不可编辑
                    this.getView().setEnable(false, new String[]{"project", "changesource"});
                }
                // The org comes from the parameters when given. Otherwise it is read from
                // src_projectf7 using the source id, which must then parse as a long.
                Object orgId = paraMap.get("org");
                if (orgId != null) {
                    this.getModel().setValue("org", orgId);
                } else {
                    DynamicObject project = QueryServiceHelper.queryOne("src_projectf7", "id,org.id",
                            new QFilter[]{new QFilter("id", "=", Long.parseLong(changeObjId.toString()))});
                    if (null != project) {
                        this.getModel().setValue("org", project.getLong("org.id"));
                    }
                }
                // Once the source is preset, the change source selector is hidden.
                this.getView().setVisible(false, new String[]{"changesource"});
            }
            // 携带来源单据的供应商、供应商类型和供应商代表
            Object tenderId = this.getView().getFormShowParameter().getCustomParam("tenderid");
            // A "tenderid" parameter requires "entityname" too, because that parameter's toString
            // picks the entity to load. The supplier, supplier type and supplier representative
            // are copied when the bill is found.
            if (null != tenderId) {
                DynamicObject billObj = BusinessDataServiceHelper.loadSingle(PdsCommonUtils.object2Long(tenderId),
                        this.getView().getFormShowParameter().getCustomParam("entityname").toString());
                if (null != billObj) {
                    this.getModel().setValue("supplier", billObj.get("supplier"));
                    this.getModel().setValue("suppliertype", billObj.get("suppliertype"));
                    this.getModel().setValue("supplieruser", billObj.get("supplieruser"));
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // For the current user, the first purchasing department and first purchasing group
        // configured for src_bidchange become the defaults; an empty list leaves the field null.
        long userId = RequestContext.get().getCurrUserId();
        // 采购部门
        List<String> purdeptIds = SrcGetDataByUserUtil.getPurdeptSetByUserIdAndBillType(userId, "src_bidchange");
        this.getModel().setValue("purdept", purdeptIds.size() == 0 ? null : purdeptIds.get(0));
        // 采购组
        List<String> purGroupIds = SrcGetDataByUserUtil.getPurGroupSetByUserIdAndBillType(userId, "src_bidchange");
        this.getModel().setValue("purgroup", purGroupIds.size() == 0 ? null : purGroupIds.get(0));
        // 模板为空时取页面参数中的模板
        if (null == this.getModel().getValue("template")) {
            Object templateId = this.getView().getFormShowParameter().getCustomParam("template");
            if (null != templateId) {
                this.getModel().setValue("template", templateId);
            }
        }
        // 初始化参数
        initParam();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "apply":
            case "demand":
            case "project":
                // On batch decision forms, changing the source picks a default template through
                // the pds_tplconfig_filter scheme. The scheme is given the batch decision node
                // and, when a project exists, its source type key. Other forms just clear the
                // template.
                if ("src_batchdecision".equals(this.getView().getEntityId())) {
                    DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("project");
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("biznodenumber", PdsBizNodeEnums.BATCHDECISION.getValue());
                    if (null != projectObj) {
                        paramMap.put("sourcetype", SrmCommonUtil.getPkValue(projectObj.getDynamicObject("sourcetype")));
                    }
                    SchemeFilterUtils.setSchemeDefaultValue(this.getView(), projectObj, "pds_tplconfig_filter", "template", paramMap);
                } else {
                    this.getModel().setValue("template", null);
                }
                break;
            case "template":
                // Choosing another template clears the remark.
                this.getModel().setValue("remark", null);
                break;
            case "changesource":
                // Changing the source resets all three source fields and the template. Visibility
                // is then reapplied from the first change's new value.
                this.getModel().setValue("apply", null);
                this.getModel().setValue("demand", null);
                this.getModel().setValue("project", null);
                this.getModel().setValue("template", null);
                setChangeSourceVisible(e.getChangeSet()[0].getNewValue());
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one source field is shown and made mandatory while the others are hidden and
     * optional. Any value other than "1" or "2" takes the project branch, which also shows
     * bidname.
     */
    private void setChangeSourceVisible(Object changeSourceObj) {
        String changeSource = PdsCommonUtils.object2String(changeSourceObj, "3");
        BasedataEdit applyEdit = this.getView().getControl("apply");
        BasedataEdit demandEdit = this.getView().getControl("demand");
        BasedataEdit projectEdit = this.getView().getControl("project");
        switch (changeSource) {
            case "1":
                this.getView().setVisible(true, new String[]{"apply"});
                this.getView().setVisible(false, new String[]{"demand", "project", "bidname"});
                applyEdit.setMustInput(true);
                demandEdit.setMustInput(false);
                projectEdit.setMustInput(false);
                break;
            case "2":
                this.getView().setVisible(true, new String[]{"demand"});
                demandEdit.setMustInput(true);
                this.getView().setVisible(false, new String[]{"apply", "project", "bidname"});
                applyEdit.setMustInput(false);
                projectEdit.setMustInput(false);
                break;
            default:
                this.getView().setVisible(true, new String[]{"project", "bidname"});
                projectEdit.setMustInput(true);
                this.getView().setVisible(false, new String[]{"apply", "demand"});
                applyEdit.setMustInput(false);
                demandEdit.setMustInput(false);
                break;
        }
    }

    /**
     * 锁住来源单据字段并隐藏变更来源
     */
    private void lockPreviousBill() {
        // Runs on every afterBindData, whereas initParam locks only when the source fields were
        // empty. This keeps reopened bills with a preset source locked too.
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        Object changeObjId = paraMap.get("project");
        if (null != changeObjId) {
            String entityName = (String) paraMap.get("entityname");
            if ("src_apply".equals(entityName)) {
                // 不可编辑
                this.getView().setEnable(false, new String[]{"apply", "changesource"});
            } else if ("src_demand".equals(entityName)) {
                // 不可编辑
                this.getView().setEnable(false, new String[]{"demand", "changesource"});
            } else {
                // 不可编辑
                this.getView().setEnable(false, new String[]{"project", "changesource"});
            }
            this.getView().setVisible(false, new String[]{"changesource"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "createpdf":
                // The createpdf operation opens PDF generation for this view before the operation
                // proceeds.
                PdsReportUtils.openCreatePdf(this.getView(), false, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        OperationResult result = evt.getOperationResult();
        String key = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (key) {
            case "submit":
                // 提交操作才创建成员PDF, 并附加
                if (null != result && result.isSuccess()) {
                    PdsReportUtils.createCompPdfAttach(this.getView(), "attachmentpanel",
                            SrcBidChangeCreateCompPdfAttach.class.getSimpleName());
                }
                break;
            case "audit":
                // 处理父页面刷新
                if (null != result && result.isSuccess()) {
                    // 审核后刷新本页面
                    this.getView().invokeOperation("refresh");
                    // 刷新父页面
                    PdsCommonUtils.refreshParentView(this.getView());
                }
                break;
            default:
                break;
        }
    }
}
