/*
 * Edits the invited-supplier entries (entrysupplier) of a bid change that is opened as a child
 * form, reading the project and any header supplier from the parent view. beforeBindData sets the
 * layout: the package column is shown and required only for multi-package projects, and
 * single-package projects get the project's ByItem package filled into new rows. Field changes go
 * through SupplierUtil to copy supplier data and keep the purchase-agent flags consistent, and
 * isPuragentChange blocks nested handling. beforeF7Select narrows each picker by project, header
 * supplier, row package and row supplier. On submit, rows without a supplier are dropped before
 * checking that no package-supplier pair repeats.
 */
package kd.scm.src.formplugin.bidchange;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 标段变更邀请供应商编辑插件
 *
 */
public class SrcInviteSupplierChgEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    // 采购代理供应商是否正在变更中
    private boolean isPuragentChange = false;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Without a parent bid change there is no project to base the layout or the supplier flag
        // on, so binding goes ahead unchanged.
        IFormView parentView = SrcBidChangeUtil.getParentView(this.getView());
        if (null == parentView) {
            return;
        }

        // 布局控制
        setPackageVisible();
        setInviteSupplierVisible();

        // 供应商控制状态
        if (getSupplierId() > 0) {
            // issupplier records whether the parent header fixes a supplier; any header supplier
            // id above zero sets it to true, otherwise it is reset to false.
            this.getModel().setValue("issupplier", Boolean.valueOf(true));
        } else {
            this.getModel().setValue("issupplier", Boolean.valueOf(false));
        }
    }

    /**
     * 父单据为 tnd_bidchange 时隐藏邀请供应商字段
     */
    private void setInviteSupplierVisible() {
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        String entityId = parentView.getEntityId();
        // Only a tnd_bidchange parent hides invitesupplier; other parents leave its visibility as
        // configured.
        if (Objects.equals(entityId, "tnd_bidchange")) {
            getView().setVisible(Boolean.FALSE, "invitesupplier");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);

        String fieldKey = evt.getProperty().getName();
        // Each changed row in turn; every branch below writes back to that row.
        for (int i = 0; i < evt.getChangeSet().length; i++) {
            int currIndex = evt.getChangeSet()[i].getRowIndex();

            switch (fieldKey) {
                case "package":
                    // 表头指定了供应商时带入该供应商
                    if (getSupplierId() > 0) {
                        this.getModel().setValue("supplier",
                                Long.valueOf(getSupplierId()), evt.getChangeSet()[i].getRowIndex());

                    }
                    // 复制供应商信息
                    SupplierUtil.copySupplierInfo(this.getView(), currIndex, isMultipackage());
                    break;

                case "supplier":
                    // 处理供应商变化
                    SupplierUtil.supplierChangedHandle(this.getModel(), evt);
                    // 设置采购代理供应商的是否是标志字段
                    resetPurAgentValues(currIndex, "ispuragent", "isfeeagent", "ispuraptitude");
                    // 清空供应商联系人
                    this.getModel().setValue("supplieruser", null, evt.getChangeSet()[i].getRowIndex());
                    // 复制供应商信息
                    SupplierUtil.copySupplierInfo(this.getView(), currIndex, isMultipackage());
                    break;
                case "ispuragent":
                    // Changing a single flag resets only that flag; the other two field arguments are
                    // passed as null.
                    resetPurAgentValues(currIndex, "ispuragent", null, null);
                    break;
                case "isfeeagent":
                    resetPurAgentValues(currIndex, null, "isfeeagent", null);
                    break;
                case "ispuraptitude":
                    resetPurAgentValues(currIndex, null, null, "ispuraptitude");
                    break;
                case "supplieruser":
                    SupplierUtil.resetLinkManInfo(this.getView(), evt);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);

        // Only submit is checked here; other operations pass through.
        String operateKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (operateKey) {
            case "submit":

                // 删除没有供应商的分录行
                deleteInvalidRows();

                // 校验供应商重复
                Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(
                        this.getModel().getEntryEntity("entrysupplier"), "package",
                        "supplier", null);
                // Rows without a supplier were removed first, so they cannot count as duplicates;
                // a false succed entry cancels the submit and shows the message built by
                // isRepeatForEntry.
                if (!(Boolean) resultMap.get("succed")) {
                    evt.setCancel(true);
                    evt.setCancelMessage(resultMap.get("message").toString());
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 标段
        BasedataEdit packageControl =
                (BasedataEdit) this.getView().getControl("package");
        // All four pickers, including the purlists field, share beforeF7Select; controls that are
        // absent from the layout are skipped.
        if (null != packageControl) {
            packageControl.addBeforeF7SelectListener(this);
        }

        // 供应商
        BasedataEdit supplierControl =
                (BasedataEdit) this.getView().getControl("supplier");
        if (null != supplierControl) {
            supplierControl.addBeforeF7SelectListener(this);
        }

        // 联系人
        BasedataEdit supplierUserEdit =
                (BasedataEdit) this.getView().getControl("supplieruser");
        if (null != supplierUserEdit) {
            supplierUserEdit.addBeforeF7SelectListener(this);
        }

        // 品目
        BasedataEdit purlistEdit =
                (BasedataEdit) this.getView().getControl("purlists");
        if (null != purlistEdit) {
            purlistEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

        String propertyName = evt.getProperty().getName();
        // Reads the parent's project and assumes a parent view; a zero id means there is no
        // project, and then no filter is added for any picker.
        long projectId = SrmCommonUtil.getPkValue(this.getView().getParentView().getModel().getDataEntity()
                .getDynamicObject("project"));
        // 获取分录当前的行
        int currIndex = this.getModel().getEntryCurrentRowIndex("entrysupplier");

        // 项目ID为空，则直接返回
        if (projectId == 0L) {
            return;
        }

        // billObj is this entry form's data and pBillObj is the parent bid change; both feed the
        // supplier filter when no header supplier is set.
        DynamicObject billObj = (DynamicObject) this.getView().getModel().getDataEntity();
        // 父级单据
        DynamicObject pBillObj = (DynamicObject) this.getView().getParentView().getModel().getDataEntity();

        switch (propertyName) {
            case "package":
                QFilter packageFilter =
                        new QFilter("project", "=", projectId);
                // With a header supplier, packages to which that supplier is already invited are
                // left out, so the same package-supplier pair cannot be offered again.
                if (getSupplierId() > 0) {
                    packageFilter.and("id", "not in",
                            SupplierUtil.getInvitePackageIds(projectId, getSupplierId()));
                }
                evt.getCustomQFilters().add(packageFilter);
                break;

            case "supplier":
                // 添加供应商显示范围过滤
                SupplierFilterUtils.addShowAllSupFilter(evt);
                // 当前行所在的标段ID
                long packageId = SrmCommonUtil.getPkValue(
                        this.getModel().getEntryEntity("entrysupplier")
                                .get(currIndex).getDynamicObject("package"));
                // 判断标段是不是为空
                if (isMultipackage() && packageId == 0L) {
                    // In a multi-package project the row's package has to be chosen before its
                    // supplier, so the picker is cancelled with a tip.
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择标段，再选择供应商。",
                                            "SrcInviteSupplierChgEdit_0", "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                }

                QFilter supplierFilter = null;
                long supplierId = getSupplierId();

                // A header supplier locks the picker to that single supplier; otherwise
                // getAddSupplierFilter builds the range from this form, the parent and the
                // project, and a null result adds nothing.
                if (supplierId > 0) {
                    supplierFilter =
                            new QFilter("id", "=", supplierId);
                } else {
                    // 针对不同类型单据设置供应商过滤条件
                    supplierFilter = SupplierUtil.getAddSupplierFilter(billObj, pBillObj, projectId, 0L);
                }

                if (null != supplierFilter) {
                    evt.getCustomQFilters().add(supplierFilter);
                }
                break;

            case "supplieruser":

                Object currSupObj = this.getModel().getValue("supplier",
                        evt.getRow());
                if (null == currSupObj) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择供应商。",
                                            "SrcInviteSupplierChgEdit_2", "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Contacts are matched through the business partner linked to the chosen supplier,
                // not through the supplier id itself.
                long bizPartnerId = BizPartnerUtil
                        .getBizPartnerBySupplier(((DynamicObject) currSupObj).getLong("id"));

                QFilter qFilter = new QFilter("bizpartner", "=", bizPartnerId);
                evt.getCustomQFilters().add(qFilter);
                break;

            // 品目
            case "purlists":
                // Purchase lists are scoped by this form's projectf7 rather than by the parent's
                // project, and limited to billtype "1".
                QFilter purlistFilter = new QFilter("project", "=",
                        getModel().getDataEntity().getLong("projectf7.id"));
                purlistFilter.and("billtype", "=", "1");

                // 分多个标段项目
                if ("2".equals(getModel().getDataEntity().getString("projectf7.managetype"))) {
                    // 分多个标段
                    Object packageObj =
                            this.getModel().getValue("package", evt.getRow());
                    // For managetype "2" each row must carry a package, and the lists are then
                    // limited to that package.
                    if (null == packageObj) {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("请先选择标段。",
                                                "SrcInviteSupplierChgEdit_3", "scm-src-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    } else {
                        purlistFilter.and("package", "=",
                                SrmCommonUtil.getPkValue((DynamicObject) packageObj));
                    }
                }

                Object supplierObj =
                        this.getModel().getValue("supplier", evt.getRow());

                if (null == supplierObj) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择供应商。",
                                            "SrcInviteSupplierChgEdit_2", "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                // When no purchase-list row matches, the picker is cancelled with a tip instead of
                // opening an empty list.
                if (!QueryServiceHelper.exists("src_purlistf7", purlistFilter.toArray())) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("没有符合条件的标的，请先填写通用报价单并保存单据，再进行选择。", 
                                    		"SrcInviteSupplierChgEdit_4", "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                Set<Long> purlistIds = MultiBasedataUtils.getBasedataIdSet(
                        getModel().getEntryRowEntity("entrysupplier", evt.getRow()),
                        "purlistscope");
                // When the row already has a purlistscope, the choices shrink to those ids; an
                // empty scope keeps the whole project range.
                if (null != purlistIds && purlistIds.size() > 0) {
                    purlistFilter = purlistFilter.and("id", "in", purlistIds);
                }
                // The filter is set on the list's filter parameter, not added to the custom
                // filters that the other branches use.
                showParameter.getListFilterParameter().setFilter(purlistFilter);

                break;
            default:
                break;
        }
    }

    /**
     * 布局控制
     */
    private void setPackageVisible() {
        BasedataEdit packageControl = (BasedataEdit) this.getView()
                .getControl("package");
        // Single-package projects hide package and drop its required flag, because afterAddRow and
        // afterCreateNewData fill it with the ByItem package.
        if (isMultipackage()) {
            this.getView().setVisible(Boolean.TRUE, "package");
            packageControl.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, "package");
            packageControl.setMustInput(false);
        }
    }

    /**
     * 不分多个标段时，为新增的分录行设置默认标段
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        // In multi-package projects the package is left for the user to pick; otherwise the newly
        // added row, taken to be the last one (count - 1), receives the project's ByItem package.
        if (!isMultipackage()) {
            int count = getModel().getEntryRowCount("entrysupplier");
            // beginInit and endInit mark the assignment as initialization rather than as a user
            // edit.
            this.getModel().beginInit();

            this.getModel().setValue("package", getPackage(), count - 1);
            this.getModel().endInit();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (!isMultipackage()) {
            int count = getModel().getEntryRowCount("entrysupplier");
            // Only the last existing row receives the default; with no rows there is nothing to
            // fill.
            if (count > 0) {
                this.getModel().beginInit();
                this.getModel().setValue("package", getPackage(), count - 1);
                this.getModel().endInit();
            }
        }
    }

    private long getPackage() {
        IFormView parentView = SrcBidChangeUtil.getParentView(this.getView());
        if (parentView == null) {
            return 0L;
        }

        DynamicObject bidChangeObj = (DynamicObject) parentView.getModel().getDataEntity();
        QFilter projectFilter =
                new QFilter("project", "=", bidChangeObj.getLong("project.id"));
        // Looks up the package named ByItem under the parent's project; 0 is returned when there
        // is no parent or no such package.
        projectFilter.and("packagename", "in", "ByItem");
        DynamicObject packageObj = BusinessDataServiceHelper.loadSingle("src_packagef7",
                "id", new QFilter[] {projectFilter});
        return packageObj == null ? 0L : PdsCommonUtils.object2Long(packageObj.getPkValue());
    }

    /**
     * 是否按标段
     */
    private boolean isMultipackage() {
        IFormView parentView = SrcBidChangeUtil.getParentView(this.getView());
        if (parentView == null) {
            return false;
        }

        DynamicObject bidChangeObj = (DynamicObject) parentView.getModel().getDataEntity();
        if (bidChangeObj.getBoolean("project.ismultipackage")) {
            return true;
        }

        return false;
    }

    /**
     * 删除没有供应商的分录行
     *
     * @return 保留的分录行数
     */
    private int deleteInvalidRows() {
        int index = 0;
        // 表单数据模型
        DynamicObjectCollection rows =
                ((AbstractFormDataModel) getModel()).getDataEntity(true).getDynamicObjectCollection(
                        "entrysupplier");

        if (rows == null || rows.size() == 0) {
            return index;
        }

        Iterator<DynamicObject> ite = rows.iterator();
        boolean isChanged = false;
        while (ite.hasNext()) {
            DynamicObject obj = ite.next();

            // A row counts as empty when supplier is unset or its id is 0; removing through the
            // iterator avoids changing the collection while it is being looped over.
            if (obj.getDynamicObject("supplier") == null
                    || obj.getLong("supplier.id") == 0L) {
                ite.remove();
                isChanged = true;
                continue;
            }
            index++;
        }

        // The grid is refreshed only when rows were actually removed. For example, with 5 rows of
        // which 2 lack a supplier, 3 rows remain and 3 is returned.
        if (isChanged) {
            this.getView().updateView("entrysupplier");
        }

        return index;
    }

    /**
     * 获取供应商ID
     *
     * @return 父单据上的供应商ID
     */
    private long getSupplierId() {
        // Assumes a parent view; callers treat a result above zero as a supplier fixed on the bid
        // change header.
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        return SrmCommonUtil.getPkValue(dataEntity.getDynamicObject("supplier"));
    }

    private void resetPurAgentValues(int currIndex, String isPurAgentField, String isFeeAgentField,
            String isPurAptitudeField) {
        // While isPuragentChange is set, nested calls made while the handler runs return at once,
        // so the flags are recalculated only once per user edit.
        if (!isPuragentChange) {
            isPuragentChange = true;
            SupplierUtil.isPuragentChangedHandle(this.getView(), currIndex, isPurAgentField,
                    isFeeAgentField, isPurAptitudeField);
            isPuragentChange = false;
        }
    }

}
