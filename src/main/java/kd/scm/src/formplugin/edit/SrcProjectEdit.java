/*
 * Drives the sourcing project bill form. When data is bound, it sets which toolbar buttons and
 * fields are visible or editable, based on the purchase list's status, the flow template's current
 * node, the source type and the business parameters. It registers itself as the F7 listener for
 * several base-data fields and narrows each lookup. When the flow (srctype) or source type
 * changes, the new values are written into the model and then pushed to child pages, whose page
 * ids are read from SrcAppCache or the page cache. Page cache flags link the steps:
 * NOT_SHOW_MESSAGE silences an internally triggered save, and NEEDCLEARPACKAGE lets a
 * management-type change skip its confirmation box.
 */
package kd.scm.src.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.carryvalue.PdsCarryValueFacade;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsDefaultConfigUtil;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.extplugin.project.SrProjectSourceFlowHandler;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcNoticeSupUtil;
import kd.scm.src.common.util.SrcPackageUtil;
import kd.scm.src.common.util.SrcProjectUtil;
import kd.scm.src.common.util.SrcPurListUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Because the plugin is also a BeforeF7SelectListener, registerListener can add it to each lookup
 * field, and every such lookup is handled in beforeF7Select by switching on the field key.
 */
public class SrcProjectEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String KEY_SOURCETYPE = "sourcetype";
    private static final String KEY_SRCTYPE = "srctype";
    /**
     * Key under which SrcAppCache holds the page id of the embedded base-info page;
     * propertyChanged reads it to forward source-type changes.
     */
    private static final String BASEINFOPAGEID = "baseinfopageid";
    /**
     * Key under which SrcAppCache holds the page id of the win-rule page, which is cleared and
     * refreshed when the flow or source type changes.
     */
    private static final String WINRULEPAGEID = "winrulepageid";
    private static final String BAR_PUR_LIST = "barpurlist";
    /**
     * Serves both as the field key watched in propertyChanged and as the field set on the
     * invite-supplier page.
     */
    private static final String PURDECISION = "purdecision";
    private static final String BAR_NOTICESUP = "bar_noticesup";

    /**
     * 在BillFormPlugIn初始化数据包数据后，发生此事件。
     *
     * @param e EventObject
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Fills purlistStatus from the purchase list record whose id equals this project's id;
        // with no such record the field is set to an empty string.
        setPurlistStatus();
        setVisibleIsSplitdoc();
        //设置通知供应商按钮的可见性
        setVisibleNoticeSup();
        //设置管理方式可编辑状态
        setVisibleManageType();
        //设置管理方式为动态下拉参数
        SrcProjectUtil.getManageTypeComboByTenderType(this.getModel().getDataEntity(), this.getView());
        //根据寻源流程相关信息设置供应商的可见性
        SrcProjectUtil.setSupplierVisible(getModel().getDataEntity().getDynamicObject(KEY_SOURCETYPE), this.getView());
        //根据寻源流程相关信息设置基本信息中的字段的相关信息
        SrcProjectUtil.setBaseInfoVisible(getModel().getDataEntity().getDynamicObject(KEY_SOURCETYPE), this.getView());
        // The tender type editor has its field key cleared on every bind.
        FieldEdit tenderType = (FieldEdit) getControl("tendertype");
        tenderType.setFieldKey(null);
        // The setup above writes model values (purlistStatus for one), so the changed flag is
        // reset; otherwise just opening the bill would count as an edit.
        getModel().setDataChanged(false);
        //单据分包后是否可以生成标段分包
        SrcPackageUtil.setCreatePackageVisible(this.getView());
    }

    // 存在分包数据时才显示提交按钮
    private void setVisibleNoPackageSubmit() {
        // Submit is shown only when at least one src_packagef7 row points at this project. Callers
        // first make it visible and then let this check hide it again.
        QFilter _PackageFilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(getModel().getDataEntity()));
        if (QueryServiceHelper.exists("src_packagef7", _PackageFilter.toArray())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
        }
    }

    /**
     * 在BillFormPlugIn完成初始化数据包数据后，发生此事件。
     *
     * @param e EventObject
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        SrcProjectUtil.setBizTypeDefaultValue(getModel());
        setVisibleSubmit();
        // The source type number is read through the dotted path sourcetype.number, so no separate
        // lookup of the base-data object is needed.
        setVisibleCalculate(this.getModel().getDataEntity().getString("sourcetype.number"));
        getModel().setDataChanged(false);
    }

    /**
     * 根据寻源方式设置采购清单汇总按钮的可见性，仅直接采购、网上采购、内部销售时显示
     *
     * @param sourceType 寻源方式编码
     */
    private void setVisibleCalculate(String sourceType) {
        // The button is hidden first and shown again only for direct purchase, net purchase or
        // internal sale. Any other number leaves it hidden.
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_calculate"});
        if (SourceTypeEnums.getValues(new String[]{SourceTypeEnums.DIRECT_PUR.getValue(),
                SourceTypeEnums.NET_PUR.getValue(), SourceTypeEnums.INTERNAL_SALE.getValue()}).contains(sourceType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_calculate"});
        }
    }

    /**
     * 设置采购清单状态
     */
    private void setPurlistStatus() {
        // Starts as an empty string, so a project without a purchase list gets the status field
        // cleared rather than keeping an old value.
        Object billstatus = "";
        // 当前单据id
        long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
        // The purchase list is looked up by the project's own id, because the two bills share one
        // id; beforeItemClick also opens src_purlist with the project id.
        DynamicObject purlistObj = QueryServiceHelper.queryOne(
                "src_purlist",
                "id,billstatus",
                new QFilter[]{
                        new QFilter("id", "=", projectId)
                });
        if (purlistObj != null) {
            // 采购清单状态
            billstatus = purlistObj.get("billstatus");
        }
        this.getModel().setValue("purlistStatus", billstatus);
    }

    /**
     * 根据流程模板与当前节点设置提交按钮、采购清单汇总按钮及采购清单字段的可见性
     */
    private void setVisibleSubmit() {
        boolean isContainPurlistComp = false;
        boolean isPurlistMainNode = false;
        // 主界面实体类型
        DynamicObject obj = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryNodeCols = obj.getDynamicObjectCollection("entrymainflow");
        // With no main-flow entries, only the source type decides whether the purchase list button
        // is shown. It is hidden for confirm price, input price and net purchase, and shown for
        // the others. Without a source type it is left unchanged.
        if (null == entryNodeCols || entryNodeCols.size() == 0) {// 流程模版为空时
            DynamicObject sourceTypeObj = obj.getDynamicObject("sourcetype");
            if (sourceTypeObj != null) {
                String sourceType = sourceTypeObj.getString("number");
                if (SourceTypeEnums.getValues(new String[]{SourceTypeEnums.CONFIRM_PRICE.getValue(),
                        SourceTypeEnums.INPUT_PRICE.getValue(), SourceTypeEnums.NET_PUR.getValue()}).contains(sourceType)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"barpurlist"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"barpurlist"});
                }
            }
        }
        // 获取当前审批流节点对应的标签页
        DynamicObject node = SrcBidCompTplUtil.getCurrNode(obj, "src_purlist", false);
        if (null != node) {
            // 模版是否包含采购清单标签页
            if (SrcPurListUtil.isContainPurlistComp(this.getView(), this.getModel())) {
                isContainPurlistComp = true;
            } else {
                if (node.getDataEntityType() instanceof SubEntryType) {// 子流程不控制是否可见
                    isPurlistMainNode = false;
                } else { // 是主流程
                    isPurlistMainNode = true;
                }
            }
        }
        // Example: the template has the component. Submit is shown and then rechecked against the
        // package rows, and both the purchase list button and the purchase list field are hidden.
        // The method returns before the audit check below.
        if (isContainPurlistComp) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
            setVisibleNoPackageSubmit();
            this.getView().setVisible(Boolean.FALSE, new String[]{"barpurlist"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"purlist"});
            return;
        }
        // The node sits on the main flow (not a SubEntryType). Submit is shown without checking
        // the package rows.
        if (isPurlistMainNode) { // 采购清单处于主流程上
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"barpurlist"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"purlist"});
            return;
        }
        // 显示采购清单汇总按钮，隐藏采购清单字段
        this.getView().setVisible(Boolean.TRUE, new String[]{"barpurlist"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"purlist"});
        boolean isAudit = SrcPurListUtil.checkPurlistStatus(this.getModel(), BillStatusEnum.AUDIT.getVal());
        String billstatus = this.getModel().getDataEntity().getString("billstatus");
        if (!isAudit) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
        } else if (!"C".equals(billstatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
            setVisibleNoPackageSubmit();
        }
    }

    /**
     * 商务配置设置通知供应商可见性
     */
    private void setVisibleNoticeSup() {
        // The invite parameter from the business configuration is passed directly as the
        // visibility flag.
        this.getView().setVisible(PdsParameterUtils.isInviteByParam(this.getModel()), new String[]{BAR_NOTICESUP});// 通知供应商
    }

    /**
     * 采购清单状态为提交时，设置管理方式和寻源流程为不可编辑
     */
    private void setVisibleManageType() {
        // 采购清单状态为提交时，管理方式为不可编辑
        if (SrcPurListUtil.checkPurlistStatus(this.getModel(), BillStatusEnum.SUBMIT.getVal())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"managetype", "srctype"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"managetype", "srctype"});
        }
    }

    private void setVisibleIsSplitdoc() {
        // The split-document field needs both an audited purchase list and a bid document
        // component in the template. If either is missing, it is hidden.
        if (!SrcPurListUtil.checkPurlistStatus(this.getModel(), BillStatusEnum.AUDIT.getVal())
                || !hasBidDocComp()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"issplitdoc"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"issplitdoc"});
        }
    }

    // 标签页是否包含标书组件
    protected boolean hasBidDocComp() {
        // Collects the component keys from the bill's template entries and reports whether the bid
        // document component key is among them.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(billObj);
        if (compKeyList.contains("src_biddoc_src")){
            return true;
        }
        return false;
    }

    /**
     * 注册F7的监听事件
     *
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is null-checked before the listener is added. A field missing from this
        // form's layout is skipped instead of throwing.
        BasedataEdit srctypeEdit = (BasedataEdit) this.getView().getControl(KEY_SRCTYPE);
        if (srctypeEdit != null) {
            srctypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit purorgEdit = (BasedataEdit) this.getView().getControl("purorg");
        if (purorgEdit != null) {
            purorgEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit sourcetype = (BasedataEdit) this.getView().getControl(KEY_SOURCETYPE);
        if (sourcetype != null) {
            sourcetype.addBeforeF7SelectListener(this);
        }
        BasedataEdit source = (BasedataEdit) this.getView().getControl("source");
        if (source != null) {
            source.addBeforeF7SelectListener(this);
        }
        BasedataEdit region = (BasedataEdit) this.getView().getControl("region");
        if (region != null) {
            region.addBeforeF7SelectListener(this);
        }
        // 联系人供应商筛选
        BasedataEdit supplierUserEdit = (BasedataEdit) this.getView().getControl("supplieruser");
        if (null != supplierUserEdit) {
            supplierUserEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit biztype = (BasedataEdit) this.getView().getControl("biztype");
        if (biztype != null) {
            biztype.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplierEdit = (BasedataEdit) this.getView().getControl("supplier");
        if (null != supplierEdit) {
            supplierEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 单据F7事件
     *
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String sourceMethod = evt.getSourceMethod();
        String key = evt.getProperty().getName();
        // A lookup started through setItemByNumber passes isShowMessage=false.
        // setSupplieruserSelect then cancels without a tip, while a lookup from the F7 list shows
        // one.
        String sourceMethodVal = "setItemByNumber";
        switch (key) {
            case "source":
                this.setSourceSelect(evt);
                break;
            case KEY_SRCTYPE:
                if (Objects.equals(sourceMethod, sourceMethodVal)) {
                    setSrctypeSelect(evt, false);
                    break;
                }
                setSrctypeSelect(evt, true);
                break;
            case KEY_SOURCETYPE:
                this.setSourceTypeSelect(evt);
                break;
            case "supplieruser":
                if (Objects.equals(sourceMethod, sourceMethodVal)) {
                    setSupplieruserSelect(evt, false);
                    break;
                }
                setSupplieruserSelect(evt, true);
                break;
            case "supplier":
                // The show-all filter is always added. A scheme filter is applied only when the
                // configured invite type is not null. Its key is entityId + '_' + type +
                // "_filter", so an entity E and type T give "E_T_filter", with ismustinput=true.
                SupplierFilterUtils.addShowAllSupFilter(evt);
                // 根据商务配置的供应商通知方式设置供应商筛选框
                String supplierType = SupplierFilterUtils.inviteSupplierType();
                if (null != supplierType) {
                    Map<String, Object> paramMap = new HashMap<>(1);
                    paramMap.put("ismustinput", true);
                    SupplierFilterUtils.setSupplierF7Filter(evt, getModel().getDataEntity(true), getView().getEntityId() + '_' + supplierType + '_' + "filter", paramMap);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置来源单据的过滤条件
     *
     * @param evt BeforeF7SelectEvent
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setSourceSelect(BeforeF7SelectEvent evt) {
        // The returned list is changed in place, so filters added to it apply to this lookup.
        List<QFilter> filters = evt.getCustomQFilters();
        DynamicObject typeObj = this.getModel().getDataEntity().getDynamicObject("sourcetype");
        if (Objects.nonNull(typeObj)) {
            // Only source bills whose entry purtype matches the chosen source type are offered.
            // Without a source type, no type filter is added.
            filters.add(new QFilter("entryentity.purtype.id", "=", typeObj.getPkValue()));
        }
        // 获取当前用户拥有权限的采购组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, "src_project", "47150e89000000ac");
        List<Long> purOrgs = hasPermOrgResult.getHasPermOrgs();
        // 过滤条件根据采购组织过滤
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            filters.add(new QFilter("org.id", "in", purOrgs));
        }
    }

    /**
     * 设置寻源流程的过滤条件
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setSrctypeSelect(BeforeF7SelectEvent evt, boolean isShowMessage) {
        // Excludes flows that contain the pre-project business node. The filter is set on the list
        // show parameter rather than added to the custom filter list.
        QFilter qfilter = new QFilter("entrynode.biznode", "!=", PdsBizNodeEnums.PREPROJECT.getId());
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qfilter);
        // 设置过滤条件
        Map<String, Object> paramMap = new HashMap<>(2);
        // The id is read through the dotted path, so an empty source type gives 0 in the scheme
        // filter parameters.
        long sourcetypeId = this.getModel().getDataEntity().getLong("sourcetype.id");
        paramMap.put("sourcetype", sourcetypeId);
        paramMap.put("ismustinput", "1");
        SchemeFilterUtils.setSchemeF7Filter(evt, getModel().getDataEntity(), "src_project_srctype_filter", paramMap);
    }

    private void setSourceTypeSelect(BeforeF7SelectEvent evt) {
        // If a source demand is chosen, the source types offered are limited to the purtypes of
        // the demand's entries. Duplicate ids do no harm in an "in" filter. With no source, the
        // list is left unfiltered.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
        QFilter qFilter = null;
        DynamicObject source = (DynamicObject) this.getModel().getValue("source");
        if (Objects.nonNull(source)){
            Object sourcePk = source.getPkValue();
            // Loads the full src_demand bill by the chosen source's pk to read its entry rows.
            DynamicObject demand = BusinessDataServiceHelper.loadSingle(sourcePk, "src_demand");
            DynamicObjectCollection entries = demand.getDynamicObjectCollection("entry");
            List<Object> ids = new ArrayList<>();
            for (DynamicObject entry : entries) {
                if (Objects.nonNull(entry.getDynamicObject("purtype"))){
                    ids.add(entry.getDynamicObject("purtype").getPkValue());
                }
            }
            qFilter = new QFilter("id", "in", ids);
        }
        if (Objects.nonNull(qFilter)){
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }

    private void setSupplieruserSelect(BeforeF7SelectEvent evt, boolean isShowMessage) {
        // Contacts can be chosen only after a supplier. They are filtered by the business partner
        // that BizPartnerUtil maps from the supplier's id.
        List<QFilter> filters = evt.getCustomQFilters();
        Object currSupObj = this.getModel().getValue("supplier");
        if (null == currSupObj) {
            if (isShowMessage) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择供应商。", "SrcProjectEdit_7", "scm-src-formplugin", new Object[0]));
            }
            // The lookup is cancelled whenever the supplier is empty; isShowMessage only decides
            // whether the tip is shown first.
            evt.setCancel(true);
            return;
        }
        long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(((DynamicObject) currSupObj).getLong("id"));
        QFilter qFilter = new QFilter("bizpartner", "=", bizPartnerId);
        filters.add(qFilter);
    }

    /**
     * 单据点击事件
     *
     * @param evt BeforeItemClickEvent
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        DynamicObject obj = this.getModel().getDataEntity(true);
        // The bill id is taken before the switch. The purchase list branch reads it again after
        // saving, because a save can assign the id.
        long billId = PdsCommonUtils.object2Long(obj.getPkValue());
        switch (key) {
            case "barpurlist":
            case "purlist":
                // Flow, management type and org_tmp are checked in that order. The first empty one
                // stops the click, with a message naming that field's display name.
                DynamicObject srctype = obj.getDynamicObject(KEY_SRCTYPE);
                if (srctype == null) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("请先填写%1$s。", "SrcProjectEdit_0", "scm-src-formplugin", new Object[0]),
                            PdsMetadataUtil.getFieldDisplayName(this.getControl(KEY_SRCTYPE))));
                    return;
                }
                String manageType = obj.getString("managetype");
                if (StringUtils.isBlank(manageType)) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("请先填写%1$s。", "SrcProjectEdit_0", "scm-src-formplugin", new Object[0]),
                            PdsMetadataUtil.getFieldDisplayName(this.getControl("managetype"))));
                    return;
                }
                DynamicObject orgTmp = obj.getDynamicObject("org_tmp");
                if (Objects.isNull(orgTmp)) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("请先填写%1$s。", "SrcProjectEdit_0", "scm-src-formplugin", new Object[0]),
                            PdsMetadataUtil.getFieldDisplayName(this.getControl("org_tmp"))));
                    return;
                }
                String billstatus = obj.getString("billstatus");
                // A new or status-"A" bill must be saved first. The purchase list opens only if
                // the save succeeds.
                if (null == billstatus || "".equals(billstatus) || "A".equals(billstatus)) {
                    // Set just before the save; afterDoOperation "save" reads it, hides that
                    // save's success message and removes it.
                    this.getPageCache().put(NOT_SHOW_MESSAGE, "1");
                    OperationResult result = this.getView().invokeOperation("save");// 先保存再查询
                    if (result.isSuccess()) {
                        billId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
                        this.getView().showForm(
                                BillFormUtil.assembleShowBillFormParam("src_purlist", ShowType.MainNewTabPage,
                                        OperationStatus.EDIT, billId, null, null));
                    }
                } else {
                    // Bills already past status "A" open the purchase list directly, using the id
                    // read before the switch.
                    this.getView().showForm(
                            BillFormUtil.assembleShowBillFormParam("src_purlist", ShowType.MainNewTabPage,
                                    OperationStatus.EDIT, billId, null, null));
                }
                break;
            case BAR_NOTICESUP:
                DynamicObject noticeObj = this.getModel().getDataEntity();
                SrcNoticeSupUtil.showNoticeSup(noticeObj, this.getView());
                break;
            case "notify":
                // Only a confirm box is shown. The click is cancelled, and the actual notification
                // runs in confirmCallBack under the "notify" id.
                this.getView().showConfirm(
                        ResManager.loadKDString("将通知相关人员进行利益关系澄清，是否继续？", "SrcProjectEdit_1", "scm-src-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("notify"));
                evt.setCancel(true);
                break;
            case "todotask":
                // Opens the member clarification list, restricted to rows whose project is this
                // bill.
                QFilter qFilter = new QFilter("project", "=", billId);
                OpenFormUtils.openListPage(this.getView(), "src_memberclarify", ShowType.MainNewTabPage, null, qFilter,
                        null);
                break;
            case "bar_calculate":
                // Saves silently before the calculate operation. A failed save cancels the click,
                // so calculate never runs on unsaved data.
                this.getPageCache().put(NOT_SHOW_MESSAGE, "1");
                OperationResult result = this.getView().invokeOperation("save");
                if (!result.isSuccess()) {
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        IDataModel model = this.getModel();
        switch (key) {
            case "notify":
                // 通知相关人进行利益关系澄清
                if (evt.getResult() != MessageBoxResult.Yes) {
                    return;
                }
                long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
                // An id of 0 means the bill has no saved id, so there is no project to notify
                // members for.
                if (projectId == 0){
                    return;
                }
                Map<String, Object> notifyMap = SrcClarifyUtils.notifyAllMember(this.getView(), projectId, "src_project_man");
                // The result map carries a Boolean under "succed" and text under "message". On
                // success the form is refreshed to show the new state.
                if ((Boolean) notifyMap.get("succed")) {
                    this.getView().showSuccessNotification(notifyMap.get("message").toString());
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView().showTipNotification(notifyMap.get("message").toString());
                }
                return;
            case MANAGETYPE_CALLID:
                MessageBoxResult result = evt.getResult();
                // Yes: package data is updated and the extra package rows deleted in one
                // transaction, then the components are reloaded.
                if (MessageBoxResult.Yes.equals(result)) {
                    DynamicObject billObj = this.getModel().getDataEntity(true);
                    //更新组件包完成后删除对应引用标签分包数据
                    doUpdateCompPackageData(billObj);
                    this.getView().invokeOperation("reloadcomp");
                } else {
                    // Any other answer puts managetype back to "2" inside beginInit/endInit. This
                    // suppresses the change event, so manageTypeChange and its confirm box do not
                    // run again; updateView then redraws the field.
                    model.beginInit();
                    model.setValue("managetype", "2");
                    model.endInit();
                    this.getView().updateView("managetype");
                }
                break;
            default:
                break;
        }

    }

    /**
     * 数据模型值改变事件
     *
     * @param e PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // The child page ids are read once before the switch and shared by the branches below. The
        // invite page id comes from the page cache, not from SrcAppCache.
        String baseInfopageId = SrcAppCache.get(BASEINFOPAGEID, String.class, this.getView());
        String winrulepageid = SrcAppCache.get(WINRULEPAGEID, String.class, this.getView());
        String invitePageId = getPageCache().get("src_supplier_invite");
        IFormView projectView = this.getView();
        switch (fieldKey) {
            case KEY_SRCTYPE:
                // Set before anything below can change managetype. manageTypeChange sees the flag,
                // skips the confirm box, removes the flag and updates the package data directly.
                getPageCache().put(NEEDCLEARPACKAGE, "1");
                ChangeData[] newSrctype = e.getChangeSet();
                DynamicObject newSrctypeObject = (DynamicObject) newSrctype[0].getDataEntity().getDynamicObject(KEY_SRCTYPE);
                if (newSrctypeObject == null) {
                    // A cleared flow also clears isneedinvite and template. With managetype "2"
                    // nothing will change it, so the flag is removed here.
                    getModel().setValue("isneedinvite", null);
                    getModel().setValue("template", null);
                    if ("2".equals(this.getModel().getDataEntity().getString("managetype"))) {
                        getPageCache().remove(NEEDCLEARPACKAGE);
                    }
                    return;
                }
                // Copies the flow's boolean into the isneedinvite field as "1" or "0".
                if (newSrctypeObject.getBoolean("isneedinvite")) {
                    getModel().setValue("isneedinvite", "1");
                } else {
                    getModel().setValue("isneedinvite", "0");
                }
                // 设置管理方式为动态下拉参数
                SrcProjectUtil.getManageTypeComboByTenderType(this.getModel().getDataEntity(), this.getView());
                // Called before the sourceTypeObj read below: when managetype is not "2",
                // setManageType writes the flow's sourcetype into the bill.
                setManageType(newSrctypeObject);
                this.setSourceSupplier(newSrctypeObject);
                PdsCarryValueFacade.carryValueToComponent(this.getView(), fieldKey, null);
                DynamicObject sourceTypeObj = this.getModel().getDataEntity().getDynamicObject(KEY_SOURCETYPE);
                if (null == sourceTypeObj) {
                    // If the bill's own sourcetype is empty, the flow's sourcetype is read through
                    // the dotted path srctype.sourcetype.
                    sourceTypeObj = this.getModel().getDataEntity().getDynamicObject(KEY_SRCTYPE + '.' + KEY_SOURCETYPE);
                }
                // 显示或隐藏采购清单汇总
                this.setVisibleCalculate(sourceTypeObj.getString("number"));
                SrcProjectUtil.setDefaultOpenStatus(this.getModel(), sourceTypeObj.getString("number"));
                // 流程类型变更，清空已选的寻源项目转换规则
                this.setWinrule(projectView, winrulepageid);
                this.setSourceTypeToInvite(sourceTypeObj);
                this.setSourceTypeToWinrule(sourceTypeObj, projectView, winrulepageid);
                this.setSourceTypeToBaseInfo(sourceTypeObj, projectView, baseInfopageId);
                // 根据寻源流程相关信息设置供应商的可见性
                SrcProjectUtil.setSupplierVisible(sourceTypeObj, this.getView());
                // 根据寻源流程相关信息设置基本信息中的字段的相关信息
                SrcProjectUtil.setBaseInfoVisible(sourceTypeObj, this.getView());
                PdsDefaultConfigUtil.setDefaultValue(this.getView());
                // The flow change can bring a different template, so the submit and purchase list
                // visibility is recomputed.
                setVisibleSubmit();
                break;
            case KEY_SOURCETYPE:
                // Same flag as the srctype branch, so a management-type change caused by this
                // change skips its confirm box.
                getPageCache().put(NEEDCLEARPACKAGE, "1");
                ChangeData[] newSourceType = e.getChangeSet();
                DynamicObject newSourceTypeObject = (DynamicObject) newSourceType[0].getDataEntity().getDynamicObject(KEY_SOURCETYPE);
                if (newSourceTypeObject == null) {
                    this.setVisibleCalculate(null);
                    if ("2".equals(this.getModel().getDataEntity().getString("managetype"))) {
                        getPageCache().remove(NEEDCLEARPACKAGE);
                    }
                    return;
                }
                // 显示或隐藏采购清单汇总
                this.setVisibleCalculate(newSourceTypeObject.getString("number"));
                SrcProjectUtil.setDefaultOpenStatus(this.getModel(), newSourceTypeObject.getString("number"));
                // 流程类型变更，清空已选的寻源项目转换规则
                this.setWinrule(projectView, winrulepageid);
                // The flow picked for the previous source type is cleared, then the source-flow
                // extension plugin runs on this view.
                this.newSourceBringSrctype(newSourceTypeObject);
                this.setSourceTypeToInvite(newSourceTypeObject);
                this.setSourceTypeToWinrule(newSourceTypeObject, projectView, winrulepageid);
                this.setSourceTypeToBaseInfo(newSourceTypeObject, projectView, baseInfopageId);
                // 根据寻源流程相关信息设置供应商的可见性
                SrcProjectUtil.setSupplierVisible(newSourceTypeObject, this.getView());
                // 根据寻源流程相关信息设置基本信息中的字段的相关信息
                SrcProjectUtil.setBaseInfoVisible(newSourceTypeObject, this.getView());
                PdsDefaultConfigUtil.setDefaultValue(this.getView());
                // managetype "2" is not changed here, so the flag would never be consumed.
                if ("2".equals(this.getModel().getDataEntity().getString("managetype"))) {
                    getPageCache().remove(NEEDCLEARPACKAGE);
                }
                break;
            case PURDECISION:
                // Forwards the new purchase decision to the invite-supplier page, if that page is
                // open.
                this.setPurdecisionToInvite(invitePageId, e);
                break;
            case "managetype":
                // The package button's visibility is refreshed before the package data is handled
                // in manageTypeChange.
                SrcPackageUtil.setCreatePackageVisible(this.getView());// 单据分包后是否可以生成标段分包
                manageTypeChange(e);
                break;
            case "currency":
            case "taxtype":
            case "decisiontype":
                // These fields are copied into the embedded components, then the model's changed
                // flag is cleared.
                PdsCarryValueFacade.carryValueToComponent(this.getView(), fieldKey, null);
                this.getModel().setDataChanged(false);
                break;
            case "supplier":
                // Contacts are filtered by the supplier's business partner, so a contact picked
                // earlier is cleared when the supplier changes.
                this.clearSupplierUser(projectView);
                break;
            case "biztype":
                SrcProjectUtil.resetSoureFlow(this.getView(), e);
                break;
            default:
                break;
        }
    }

    /**
     * 管理方式变更：从标段管理切换时，引用标段的组件数据会被清除，先弹出确认框，确认后在回调中更新组件包数据；
     * 其余情况直接更新组件包数据并重新加载组件
     */
    private void manageTypeChange(PropertyChangedArgs e) {
        // Only the first change record is read; managetype is a single header field.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // The new management type is mirrored to the bid document page before any confirm box or
        // data update.
        setManagetypeToSrcBiddoc();
        // This literal is the same key as NEEDCLEARPACKAGE.
        String needclearpackage = this.getPageCache().get("needclearpackage");
        // Without the flag, a manual change away from "2" (for example "2" to "1") asks first and
        // returns, and the update runs in confirmCallBack. With the flag set, or when the new
        // value is null, the flag is removed and the update runs here.
        if (StringUtils.isEmpty(needclearpackage) && null != newValue) {
            if ("2".equals(String.valueOf(oldValue))) {// 从标段管理切换
                this.getView().showConfirm(
                        ResManager.loadKDString("管理方式按标段切换时，引用标段的组件数据将被清除，请确认是否切换？",
                                "SrcProjectEdit_5", "scm-src-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(MANAGETYPE_CALLID, this));
                return;
            }
        } else {
            this.getPageCache().remove("needclearpackage");
        }
        DynamicObject billObj = this.getModel().getDataEntity(true);
        // 更新组件包数据
        doUpdateCompPackageData(billObj);
        this.getView().invokeOperation("reloadcomp");
    }


    /**
     * 设置管理方式
     *
     * @param obj 需要设置的管理方式
     */
    private void setManageType(DynamicObject obj) {
        IDataModel model = this.getModel();
        // A bill already set to management type "2" keeps it. Only other values take the flow's
        // management type.
        String manageType = model.getDataEntity().getString("managetype");
        if (!("2".equals(manageType))) {
            // Set outside init so manageTypeChange runs while NEEDCLEARPACKAGE is still set. The
            // sourcetype is then written inside init so the sourcetype branch does not run for it.
            model.setValue("managetype", obj.getString("managetype"));
            model.beginInit();
            model.setValue(KEY_SOURCETYPE, obj.getLong(KEY_SOURCETYPE + ".id"));
            model.endInit();
            this.getView().updateView("managetype");
            this.getView().updateView(KEY_SOURCETYPE);
        } else {
            // managetype is not changed in this case, so the flag is removed here.
            this.getPageCache().remove(NEEDCLEARPACKAGE);
        }
    }

    private void setSourceSupplier(DynamicObject obj) {
        // Copies the flow's issourcesupplier boolean into the bill.
        this.getModel().setValue("issourcesupplier", Boolean.valueOf(obj.getBoolean("issourcesupplier")));
    }

    /**
     * 设置管理方式到标书
     */
    private void setManagetypeToSrcBiddoc() {
        // The bid document page id is cached under the bid document key plus this page id. The
        // method returns if the page is not open or its data is not loaded.
        String key = "src_biddoc_src" + this.getView().getPageId();
        String srcBiddocPageId = SrcAppCache.get(key, String.class, this.getView());
        IFormView srcBiddocView = this.getView().getView(srcBiddocPageId);
        if (srcBiddocView == null) {
            return;
        }
        IDataModel bidDocModel = srcBiddocView.getModel();
        if (null == bidDocModel || !srcBiddocView.getModel().isDataLoaded()) {
            return;
        }
        srcBiddocView.getModel().setValue("managetype", this.getModel().getValue("managetype"));
        // sendFormAction pushes the child page's model change to the client. The other child-page
        // setters follow the same step.
        this.getView().sendFormAction(srcBiddocView);
    }

    /**
     * 将采购决策的变更同步到邀请供应商页面
     */
    private void setPurdecisionToInvite(String invitePageId, PropertyChangedArgs e) {
        ChangeData[] newPurdecision = e.getChangeSet();
        // Returns when no invite page is found for the id taken from the page cache; otherwise the
        // change record's new value is written to it.
        IFormView inviteSupplierPage = this.getView().getView(invitePageId);
        if (inviteSupplierPage == null) {
            return;
        }
        inviteSupplierPage.getModel().setValue(PURDECISION, newPurdecision[0].getNewValue());
        this.getView().sendFormAction(inviteSupplierPage);
    }

    /**
     * 设置寻源方式到基本信息
     *
     * @param newSourceTypeObject 寻源方式对象
     * @param projectView         寻源项目视图
     * @param baseInfopageId      基本信息页面ID
     */
    private void setSourceTypeToBaseInfo(DynamicObject newSourceTypeObject, IFormView projectView, String baseInfopageId) {

        IFormView baseInfopage = projectView.getView(baseInfopageId);
        if (baseInfopage == null) {
            return;
        }
        if (newSourceTypeObject != null) {
            // Only the source type id is written. A null source type still sends the page's form
            // action, with the source type field unchanged.
            baseInfopage.getModel().setValue(KEY_SOURCETYPE, newSourceTypeObject.get("id"));
        }
        this.getView().sendFormAction(projectView.getView(baseInfopageId));
    }

    /**
     * 设置寻源方式到流程转换规则
     *
     * @param newSourceTypeObject 寻源方式对象
     * @param projectView         寻源项目视图
     * @param winrulepageid       转换规则页面ID
     */
    private void setSourceTypeToWinrule(DynamicObject newSourceTypeObject, IFormView projectView, String winrulepageid) {
        IFormView winrulepage = projectView.getView(winrulepageid);
        if (winrulepage == null) {
            return;
        }
        if (newSourceTypeObject != null) {
            winrulepage.getModel().setValue(KEY_SOURCETYPE, newSourceTypeObject.get("id"));
        }
        this.getView().sendFormAction(projectView.getView(winrulepageid));
    }

    /**
     * 切换流程，清空流程转换规则
     *
     * @param projectView   寻源项目视图
     * @param winrulepageid 转换规则页面ID
     */
    private void setWinrule(IFormView projectView, String winrulepageid) {

        IFormView winrulepage = projectView.getView(winrulepageid);
        if (winrulepage == null) {
            return;
        }
        // Clears the chosen win rule so it cannot remain attached to the old flow.
        winrulepage.getModel().setValue("winrule", (Object) null);
        this.getView().sendFormAction(projectView.getView(winrulepageid));
    }

    /**
     * 新的采购流程，流转引用对应的设置
     *
     * @param newSourceTypeObject 新的采购流程对象
     */
    private void newSourceBringSrctype(DynamicObject newSourceTypeObject) {
        this.getModel().setValue(KEY_SRCTYPE, null);
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        // 寻源项目：单据选择流程后初始化自动引用流转引用配置
        ExtPluginFactory.executeExtplugin(SrProjectSourceFlowHandler.class.getSimpleName(), context, false);
    }

    /**
     * 设置寻源方式到邀请供应商
     *
     * @param newSourceTypeObject 寻源方式对象
     */
    private void setSourceTypeToInvite(DynamicObject newSourceTypeObject) {
        // Here the invite page id comes from SrcAppCache, keyed by "src_supplier_invite" plus this
        // page id. The whole source type object is passed, not just its id.
        String invitePageId = SrcAppCache.get("src_supplier_invite" + this.getView().getPageId(), String.class,
                this.getView());
        IFormView invitePage = this.getView().getView(invitePageId);
        if (null != newSourceTypeObject && null != invitePage) {
            invitePage.getModel().setValue(KEY_SOURCETYPE, newSourceTypeObject);
            this.getView().sendFormAction(invitePage);
        } else {
            return;
        }
    }

    /**
     * 页面操作后事件
     *
     * @param evt AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Read once for all branches; several branches use it as a filter value or to open pages.
        long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (opKey) {
            case "save":
                IPageCache cache = this.getPageCache();
                // Only a save started by this plugin sets the flag. Removing it lets later manual
                // saves show their message.
                if (StringUtils.isNotBlank(cache.get(NOT_SHOW_MESSAGE))) {
                    evt.getOperationResult().setShowMessage(false);
                    cache.remove(NOT_SHOW_MESSAGE);
                }
                break;
            case "audit":
                // 如果是快速采购走原来的逻辑
                if (this.isQuickPurchase()) {
                    return;
                }
                OperationResult result = evt.getOperationResult();
                if (null != result && result.isSuccess()) {
                    // After a successful audit, the reminder to send invitations is shown when the
                    // invite parameter is on and isneedinvite is not "2".
                    if (PdsParameterUtils.isInviteByParam(this.getModel())
                            && !"2".equals(getModel().getDataEntity().getString("isneedinvite"))) {
                        String message = ResManager.loadKDString("项目启动审核成功，请及时发送邀请函，否则供应商将无法投标。",
                                "SrcProjectEdit_10", "scm-src-formplugin", new Object[0]);
                        SrcNoticeSupUtil.notifySupplier(this.getView(), this.getModel().getDataEntity(), opKey, null,
                                message);
                    }
                }
                break;
            case "setopenstatus":
                // Only a successful operation resets the open status, from the saved project id (0 if unsaved).
                OperationResult openResult = evt.getOperationResult();
                if (null == openResult || !openResult.isSuccess()) {
                    break;
                }
                SrcBidOpenFacade.setProjectOpenStatus(projectId);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("重置开标状态成功。", "SrcProjectEdit_4", "scm-src-formplugin", new Object[0]));
                break;
            case "aptitude":
                // Opens the aptitude audit bill in edit mode with the project's pk as its id.
                OpenFormUtils.openBillPage(this.getView(), "src_aptitudeaudit", this.getModel().getDataEntity().getPkValue()
                        , BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                break;
            case "calculate":
                // Runs after the calculate operation that bar_calculate let through, so the form
                // shows the recalculated values.
                this.getView().invokeOperation("refresh");
                break;
            case "querynotice":
                // Notice list rows are matched on srcbillid, as a long.
                QFilter projectFilter = new QFilter("srcbillid", "=", projectId);
                OpenFormUtils.openListPage(this.getView(), "sou_notice", ShowType.MainNewTabPage, null, projectFilter,
                        null);
                break;
            case "extendparam":
                this.openExtendParam(evt, projectId);
                break;
            case "copycompdata":
                this.copyCompData(evt, this.getModel().getDataEntity());
                break;
            case "createpackage":
                // 生成标段分包
                SrcPackageUtil.createPackage(this.getView(), this.getModel().getDataEntity());
                break;
            case "querytaskresult":
                // Here the source bill id is compared as a string, so the project id is converted
                // with String.valueOf.
                QFilter resultFilter =  new QFilter("sourcebillid", "=", String.valueOf(projectId));
                OpenFormUtils.openListPage(this.getView(), "pbd_schandleresult", ShowType.MainNewTabPage, null, resultFilter,
                        null);
                break;
            default:
                break;
        }
    }

    /**
     * 判断当前寻源项目是否是快速采购的
     */
    private boolean isQuickPurchase() {
        // True only when sourceclass is set and its number equals the quick-purchase flow code.
        DynamicObject sourceObj = this.getModel().getDataEntity().getDynamicObject("sourceclass");
        if (null == sourceObj) {
            return false;
        }
        if (Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), sourceObj.getString("number"))) {
            return true;
        }
        return false;
    }

    /**
     * 打开当前寻源项目的扩展参数列表
     *
     * @param evt       AfterDoOperationEventArgs
     * @param projectId 当前寻源项目id
     */
    private void openExtendParam(AfterDoOperationEventArgs evt, long projectId) {
        OperationResult result = evt.getOperationResult();
        if (null != result && result.isSuccess()) {
            // Nothing opens unless the operation succeeded and the project has a saved id. The id
            // is passed both as the list filter and as the "projectid" parameter.
            if (projectId > 0) {
                QFilter qfilter = new QFilter("project", "=", projectId);
                Map<String, Object> paramMap = new HashMap<>(1);
                paramMap.put("projectid", projectId);
                OpenFormUtils.openListPage(this.getView(), "src_extendparam", ShowType.MainNewTabPage, paramMap, qfilter,
                        null);
            }
        }
    }

	private void copyCompData(AfterDoOperationEventArgs e, DynamicObject projectObj) {
		OperationResult result = e.getOperationResult();
        long projectId = projectObj.getLong("id");
		if (null != result && result.isSuccess()) {
			if (projectId > 0) {
                // The copy dialog needs a flow (srctype id not 0) and a management type. Each
                // missing one stops with its own tip.
                if (projectObj.getLong("srctype.id") == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择寻源流程，再进行复制。",
                            "SrcProjectEdit_8", "scm-src-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isBlank(projectObj.getString("managetype"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择管理方式，再进行复制。",
                            "SrcProjectEdit_9", "scm-src-formplugin", new Object[0]));
                    return;
                }
				Map<String, Object> paramMap = new HashMap<>(2);
				paramMap.put("projectid", projectId);
				// Opens the copy dialog as a modal page and passes only the project id.
				OpenFormUtils.openDynamicPage(this.getView(), "src_copycompdata", ShowType.Modal, paramMap, null);
			}
		}
	}

    /**
     * 更新组件包数据完成后删除对应引用标签分包数据
     *
     * @param billObj 寻源项目数据
     */
    private void doUpdateCompPackageData(DynamicObject billObj) {
        //更新组件包完成后删除对应引用标签分包数据
        try (TXHandle txHandle = TX.required()){
            try {
                SrcPackageUtil.updateCompPackageData(billObj);
                SrcPackageUtil.deletePackageData(billObj);
            } catch (Exception e) {
                // On any failure the transaction is marked for rollback, and the error is raised
                // again as a KDBizException carrying the stack trace text.
                txHandle.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }

    private void clearSupplierUser(IFormView projectView) {
        // Clears the contact on the project's own model.
        projectView.getModel().setValue("supplieruser", null);
    }

    /**
     * Page cache key set before saves this plugin starts itself and removed in afterDoOperation
     * once the save completes.
     */
    private static String NOT_SHOW_MESSAGE = "notShowMessage";
    /**
     * Callback id linking manageTypeChange's confirm box to its branch in confirmCallBack.
     */
    private static final String MANAGETYPE_CALLID = "managetype_callid";
    /**
     * Page cache key set by a flow or source-type change. When present, manageTypeChange updates
     * the packages without asking.
     */
    private static final String NEEDCLEARPACKAGE = "needclearpackage";
}
