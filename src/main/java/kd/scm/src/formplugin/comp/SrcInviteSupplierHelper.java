/*
 * Drives supplier selection for a sourcing bill's supplier component: it picks a default
 * supplier-pick scheme, opens helper pages to choose suppliers, and writes the chosen suppliers
 * back into the component's entries. An "invitesupplier" operation starts selectSupplier. If a
 * pick scheme is set, one helper page is opened with the scheme; otherwise the bill's manage type
 * decides between project, package and purchase-list (object) flows, and some flows chain two
 * pages through closedCallBack. Each page's action id tells closedCallBack how to apply the
 * returned Map. The returned Map fills supplier rows and merges a per-package or per-object query
 * condition text into the "condition" field.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 应邀供应商公共组件插件
 */
public class SrcInviteSupplierHelper extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void beforeBindData(EventObject evt) {
        // Runs before binding so the default scheme and field visibility are settled before the
        // user first sees the form.
        setDefaultScheme();
    }

    /**
     * 默认抽取方案
     */
    public void setDefaultScheme() {
        // The component is hosted in a parent bill; without a parent of a valid bill type there is
        // nothing to default from.
        IFormView parentView = getView().getParentView();
        if (null == parentView || !PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }

        // A default is applied only when the parent bill's status, with SAVE passed as the
        // fallback, equals SAVE and no scheme is chosen yet, so a user's choice or a submitted
        // bill keeps its value.
        if (BillStatusEnum.SAVE.getVal().equals(PdsCommonUtils.object2String(parentView.getModel().getValue("billstatus"), BillStatusEnum.SAVE.getVal())) && null == getModel().getValue("pickscheme")) {
            // 默认值设置
            SchemeFilterUtils.setSchemeDefaultValue(getView(), parentView.getModel().getDataEntity(), "src_supplierpick_filter", "pickscheme", getSchemeFilterMap());
        }

        // 若无方案，则隐藏
        if (null == getModel().getValue("pickscheme")) {
            // Runs after the defaulting step, so the fields stay visible whenever a default was
            // found.
            getView().setVisible(false, "pickscheme", "expertcount");
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Uses the same parent-bill guard as setDefaultScheme, so the F7 list is filtered only in
        // the contexts where defaults are applied.
        IFormView parentView = getView().getParentView();
        if (null == parentView || !PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }

        // 过滤
        String objectName = evt.getProperty().getName();
        switch (objectName) {
            case "pickscheme":
                // Passes the same filter map as the defaulting step, so the F7 list offers only
                // the schemes a default could have come from.
                SchemeFilterUtils.setSchemeF7Filter(evt, parentView.getModel().getDataEntity(), "src_supplierpick_filter", getSchemeFilterMap());
                break;
            default:
                break;
        }
    }

    /**
     * 抽取方案过滤条件
     */
    public Map<String, Object> getSchemeFilterMap() {
        // Builds the parameters used to match pick schemes: this component's entity id, this
        // bill's primary key and, for the add-supplier component only, its current "addsupplier"
        // value.
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("compkey", this.getView().getEntityId());
        paramMap.put("billid", this.getModel().getDataEntity().getPkValue());

        if ("src_addsupplier".equals(this.getView().getEntityId())) {
            // Because this value is in the filter, changing "addsupplier" can change which scheme
            // is the default; propertyChanged relies on that.
            paramMap.put("addsupplier", this.getModel().getValue("addsupplier"));
        }
        return paramMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        switch (key) {
            // Nothing is done for pickscheme changes; the case only keeps them from reaching the
            // default branch.
            case "pickscheme":
                if (null != args.getChangeSet()[0].getNewValue()) {
                }
                break;
            // 新增供应商 变更供应商联动方案
            case "addsupplier":
                // 清除抽取方案值
                this.getModel().setValue("pickscheme", null);
                // 专家组成人数清零
                this.getModel().setValue("expertcount", 0);
                // 获取默认方案
                setDefaultScheme();
                // The order matters: pickscheme is cleared first because setDefaultScheme defaults
                // only when the field is empty, and the new addsupplier value then drives the
                // scheme filter.
                break;
            default:
                break;
        }
    }

    /**
     * Clears supplier data in a way that depends on the component. Invite and selection components
     * drop whole entry tables. Item and add-supplier components keep their rows and only empty the
     * supplier field.
     */
    public void deleteEntryEntity() {
        IDataModel model = this.getModel();
        String compKey = this.getView().getEntityId();
        switch (compKey) {
            case "src_supplier_invite":
            case "src_invitesupplier_chg":
                model.deleteEntryData("entrysupplier");
                break;
            case "src_itemsupplier":
            case "src_itemsupplier_chg":
            case "src_addsupplier":
                // 将供应商清空
                model.beginInit();
                // Loops over every row of entryentity, so an empty entry does nothing.
                for (int i = 0; i < model.getEntryRowCount("entryentity"); i++) {
                    model.setValue("supplier", null, i);
                }
                model.endInit();
                this.getView().updateView("entryentity");
                break;
            case "src_supplier_select":
                model.deleteEntryData("entryenroll");
                break;
            default:
                break;
        }

    }

    /**
     * 订阅事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Calls the base registration first, then adds this plugin's own listeners.
        super.registerListener(e);
        // 抽取方案
        BasedataEdit schemeEdit = this.getControl("pickscheme");
        // Every view using this plugin is expected to carry a "pickscheme" basedata field, since
        // the listener is added without a null check.
        schemeEdit.addBeforeF7SelectListener(this);

        // Hyperlink clicks on entrysupplier are handled only in the invite and invite-change
        // components; hyperLinkClick depends on this registration.
        if ("src_supplier_invite".equals(this.getView().getEntityId()) ||
                "src_invitesupplier_chg".equals(this.getView().getEntityId())) {
            EntryGrid entrysupplier = this.getControl("entrysupplier");
            entrysupplier.addHyperClickListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Both handled operations run before the operation itself executes; other operation keys
        // pass through untouched.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            // 选择供应商
            case "invitesupplier":
                selectSupplier();
                break;
            case "logquery":
                // The log list is filtered by the id read from this bill's "projectf7" reference.
                QFilter qfilters = new QFilter("project", "=", this.getModel().getDataEntity().getLong("projectf7.id"));
                OpenFormUtils.openListPage(this.getView(), "pds_supselectlog", ShowType.MainNewTabPage, null, qfilters, null);
                break;
            default:
                break;
        }
    }

    /**
     * 获取供应商列表
     */
    private void selectSupplier() {
        // Every branch below reads the parent bill, so without a parent nothing can be opened.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }

        // 项目信息
        DynamicObject projectObj = null;
        // Finds the project record. In a change bill it is the parent's "project" field, in the
        // add-supplier component it is this bill's own "project" field, and otherwise the parent
        // bill itself is treated as the project.
        if ("src_bidchange".equals(parentView.getEntityId())) {// 变更
            projectObj = parentView.getModel().getDataEntity().getDynamicObject("project");
        } else if ("src_addsupplier".equals(this.getView().getEntityId())) {// 采购项目供应商
            projectObj = this.getModel().getDataEntity().getDynamicObject("project");
        } else {// 其它情形
            projectObj = (DynamicObject) parentView.getModel().getDataEntity();
        }
        if (projectObj == null) {
            return;
        }
        long projectId = SrmCommonUtil.getPkValue(projectObj);
        // The manage type chooses the flow when no pick scheme is set: "1" project, "2" package,
        // "3" object.
        String manageType = projectObj.getString("managetype");

        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("managetype", manageType);
        paramMap.put("project", projectId);
        // These keys are always put in the map, so helper pages see them even when empty;
        // getPurlistInfo overwrites purlistid and purlistname in object mode.
        paramMap.put("packageid", null);
        paramMap.put("packagename", null);
        paramMap.put("purlistid", null);
        paramMap.put("purlistname", null);
        DynamicObject pickSchemeObj = this.getModel().getDataEntity().getDynamicObject("pickscheme");
        paramMap.put("pickscheme", SrmCommonUtil.getPkValue(pickSchemeObj));
        paramMap.put("compkey", this.getView().getEntityId());
        // The chosen scheme's id and the component key go to the helper page, together with this
        // bill's key and the expert count.
        paramMap.put("billid", this.getView().getModel().getDataEntity().getPkValue());

        paramMap.put("expertcount", this.getView().getModel().getValue("expertcount"));
        if ("src_addsupplier".equals(this.getView().getEntityId())) {

            // 新增供应商默认获取单据上当前供应商信息
            paramMap.put("addsupplier", this.getModel().getDataEntity().getString("addsupplier"));

        }

        // 如果采用抽取规则
        if (null != pickSchemeObj) {
            // Scheme-driven picking needs saved purchase-list rows for the project in
            // src_purlistf7; without them the user is told to save first.
            if (!QueryServiceHelper.exists("src_purlistf7", new QFilter[] {new QFilter("project", "=", projectId)})) {
                getView().showTipNotification(ResManager.loadKDString("标的信息为空，请先保存单据后，再抽取供应商。", "SrcInviteSupplierHelper_6", "scm-src-formplugin", new Object[0]));// -标的信息为空，请先保存单据后，再抽取供应商。
                return;// 没有标的信息不能抽取
            }
            // A change bill whose primary key is still 0 has not been saved, so picking is
            // refused.
            if ("src_bidchange".equals(parentView.getEntityId()) && 0 == SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity())) {
                getView().showTipNotification(ResManager.loadKDString("该变更单未保存，请先保存单据后，再抽取供应商。", "SrcInviteSupplierHelper_7", "scm-src-formplugin", new Object[0]));// -该变更单未保存，请先保存单据后，再抽取供应商。
                return;// 变更单未保存时
            }
            // 采购项目变更供应商列表、新增供应商按照标段标的选入模式，需要选择标的
            if ("src_itemsupplier_chg".equals(this.getView().getEntityId())
                    || "src_addsupplier".equals(this.getView().getEntityId())) {
                // These two components pick per package or object row, so at least one entryentity
                // row is required.
                DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
                if (rows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择 标段/标的，再抽取供应商。", "SrcInviteSupplierHelper_3", "scm-src-formplugin", new Object[0]));
                    return;

                }
                // 获取标段ID
                if ("src_addsupplier".equals(this.getView().getEntityId())) {
                    // Only positive package ids are kept, and they are put in a Set, so rows
                    // without a package are ignored and repeats collapse. For example, packages 5,
                    // 0 and 5 give {5}. The key is added only when the set is non-empty.
                    Set<Long> packageIds = rows.stream().filter(e -> e.getLong("package.id") > 0).map(e -> (e.getLong("package.id"))).collect(Collectors.toSet());
                    if (packageIds.size() > 0) {
                        paramMap.put("package_id", packageIds);
                    }

                }

                // 获取标的ID
                Set<Long> purlistIds = rows.stream().filter(e -> e.getLong("purlist.id") > 0).map(e -> (e.getLong("purlist.id"))).collect(Collectors.toSet());
                if (purlistIds.size() > 0) {
                    paramMap.put("purlist_id", purlistIds);
                }

            }

            // The scheme's "isopenmodel" flag decides between a modal dialog and a new main tab.
            // Both use action id "pickscheme", so closedCallBack treats them the same.
            if (pickSchemeObj.getBoolean("isopenmodel")) {
                OpenFormUtils.openDynamicPage(this.getView(), "pds_invitehelper", ShowType.Modal, paramMap, new CloseCallBack(this, "pickscheme"));
            } else {
                OpenFormUtils.openDynamicPage(this.getView(), "pds_invitehelper", ShowType.MainNewTabPage, paramMap, new CloseCallBack(this, "pickscheme"));
            }
            // Returns so the manage-type flows below run only when no scheme is set.
            return;
        }

        // 未采用抽取规则
        switch (manageType) {
            // 按项目
            case "1":
                selectSupplierByProject(paramMap);
                break;
            // 按包件
            case "2":
                selectPackage(paramMap);
                break;
            // 按标的
            case "3":
                // getPurlistInfo returns -1, 0 or 1. It returns 1 when the current entry row has
                // an object, so suppliers are picked for it directly. It returns 0 when an object
                // must be chosen first. It returns -1 when a tip has already been shown, and then
                // nothing opens.
                int rowIndex = getPurlistInfo(paramMap);
                if (rowIndex == 1) {
                    selectSupplierByPurlist(paramMap);
                } else if (rowIndex == 0) {
                    selectPurlist(paramMap);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 按包件选择供应商
     *
     * @param paramMap
     */
    private void selectPackage(Map<String, Object> paramMap) {
        // This is the first step of the package flow. The package helper closes with action
        // "package", and closedCallBack then opens the supplier page with the returned map.
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("src_packagehelper", paramMap, new CloseCallBack(this, "package"), ShowType.Modal));
    }

    /**
     * 按标的选择供应商
     *
     * @param paramMap
     */
    private void selectPurlist(Map<String, Object> paramMap) {
        // Uses the same helper page as the package flow, but with action "purlist", so
        // closedCallBack then opens the per-object supplier page.
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("src_packagehelper", paramMap, new CloseCallBack(this, "purlist"), ShowType.Modal));
    }

    /**
     * 按项目选择供应商
     */
    private void selectSupplierByProject(Map<String, Object> paramMap) {
        // Action id "1" makes closedCallBack replace all supplier rows with the returned
        // suppliers.
        OpenFormUtils.openDynamicPage(this.getView(), "pds_invitehelper", ShowType.MainNewTabPage, paramMap, new CloseCallBack(this, "1"));
    }

    /**
     * 按包件选择供应商
     */
    private void selectSupplierByPackage(Map<String, Object> paramMap) {
        // Action id "2" makes closedCallBack replace only the rows of the returned package.
        OpenFormUtils.openDynamicPage(this.getView(), "pds_invitehelper", ShowType.MainNewTabPage, paramMap, new CloseCallBack(this, "2"));
    }

    /**
     * 按标的选择供应商
     */
    private void selectSupplierByPurlist(Map<String, Object> paramMap) {
        // Action id "3" makes closedCallBack write the suppliers into the matching object row.
        OpenFormUtils.openDynamicPage(this.getView(), "pds_invitehelper", ShowType.MainNewTabPage, paramMap, new CloseCallBack(this, "3"));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Calls the base handler first, then routes the returned data on the action id and on this
        // component's entity id.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // After scheme-based picking the helper page has already stored its result, so the form
        // only refreshes. The add-supplier component is the exception and goes on to read the
        // returned Map.
        if ("pickscheme".equals(actionId) && !"src_addsupplier".equals(this.getView().getEntityId())) {
            this.getView().invokeOperation("refresh");
            return;
        }

        // 选择标的
        Object returnData = closedCallBackEvent.getReturnData();
        // Object choices from the hyperlink F7 are applied only while the parent bill's status
        // equals SAVE.
        if ("purlists".equals(actionId) && null != returnData && BillStatusEnum.SAVE.getVal()
                .equals(this.getView().getParentView().getModel().getDataEntity().getString("billstatus"))) {
            List<ListSelectedRow> rows = (List<ListSelectedRow>) returnData;
            Object[] purlistIds = new Object[rows.size()];
            int index = 0;
            for (ListSelectedRow row : rows) {
                // The primary keys of the selected rows are collected in the order they were
                // returned.
                purlistIds[index++] = row.getPrimaryKeyValue();
            }

            // 表体 已选标的
            this.getModel().setValue("purlists", purlistIds, this.getModel().getEntryCurrentRowIndex("entrysupplier"));
            // 描述框
            String purlistNote = String.format(ResManager.loadKDString("查看(%1$s)", "SrcInviteSupplierHelper_5", "scm-src-formplugin", new Object[0]), purlistIds.length);
            // The note shows how many objects were chosen, for example "查看(3)" for three rows.
            this.getModel().setValue("purlistnote", purlistNote);

            return;
        }

        // 其他回调返回参数Map
        if (!(returnData instanceof Map)) {
            // Any other action must return a Map; a closed dialog with no data or another type
            // leaves the form unchanged.
            return;
        }
        Map<String, Object> paramMap = (Map<String, Object>) returnData;
        if (paramMap == null || paramMap.size() == 0) {
            return;
        }

        // 采购项目新增供应商
        if ("src_addsupplier".equals(this.getView().getEntityId())) {
            // In the add-supplier component every Map result, including scheme-based ones,
            // replaces the current entryentity row's supplier set. Duplicate ids collapse through
            // the Set.
            List<Long> supplierIds = (List<Long>) paramMap.get("supplier");
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");

            // 过滤后的供应商列表
            MultiBasedataUtils.setMultiBasedataForModel(this.getModel(), supplierIds.stream().collect(Collectors.toSet()), "supplier", index);
            // Returns early, so the add-supplier component never reaches the manage-type actions
            // below.
            return;
        }
        switch (actionId) {
            case "package":
                // The package chosen in the first helper page travels on in the returned map to
                // the supplier page.
                this.selectSupplierByPackage(paramMap);
                break;
            case "purlist":
                this.selectSupplierByPurlist(paramMap);
                break;
            case "1":
                // In each of these three cases the query condition text is merged before the rows
                // change, using the same returned map.
                this.setQueryCondition(paramMap);
                this.setProjectSupplier(paramMap);
                break;
            case "2":
                this.setQueryCondition(paramMap);
                this.setPackageSupplier(paramMap);
                break;
            case "3":
                this.setQueryCondition(paramMap);
                this.setPurlistSupplier(paramMap);
                break;
            default:
                break;
        }
    }

    /**
     * 按项目设置供应商
     *
     * @param paramMap
     */
    private void setProjectSupplier(Map<String, Object> paramMap) {
        // 明确选择按项目选择，清除原有分录
        this.getModel().deleteEntryData("entrysupplier");
        // Runs after all rows are deleted, so the result holds only the suppliers just returned.
        // An empty supplier list leaves the entry empty.
        createSupplierEntry(paramMap);
    }

    /**
     * 按包件设置供应商
     */
    @SuppressWarnings("boxing")
    private void setPackageSupplier(Map<String, Object> paramMap) {
        // Without a package id in the returned map nothing is removed or added.
        Object packageObj = paramMap.get("packageid");
        if (StringUtils.isBlank(packageObj)) {
            return;
        }
        long packageId = ((Long) packageObj).longValue();
        int index = this.getModel().getEntryRowCount("entrysupplier");
        // i advances only when no row is deleted, because deleting shifts the later rows up. For
        // example, with packages [5,7,5] and id 5, row 0 is deleted, then 7 is kept and i becomes
        // 1, then the last 5 is deleted and the loop ends with [7].
        for (int i = 0; i < index;) {
            DynamicObject row = this.getModel().getEntryRowEntity("entrysupplier", i);
            long oldPackageId = row.getLong("package.id");
            if (packageId == oldPackageId) {
                // 包件id是相同的 删除
                this.getModel().deleteEntryRow("entrysupplier", i);
                index--;
            } else {
                i++;
            }
        }
        // 创建表体
        createSupplierEntry(paramMap);
    }

    /**
     * 按标的设置供应商
     */
    @SuppressWarnings("boxing")
    private void setPurlistSupplier(Map<String, Object> paramMap) {
        Object purlistObj = paramMap.get("purlistid");
        if (StringUtils.isBlank(purlistObj)) {
            return;
        }
        long purlistId = ((Long) purlistObj).longValue();
        // Scans entryentity, not entrysupplier, because object-mode suppliers live on the object
        // rows.
        int index = this.getModel().getEntryRowCount("entryentity");
        int emptyRow = -1;
        for (int i = 0; i < index; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity", i);
            long oldPurlistId = row.getLong("purlist.id");
            // The first row with the same object receives the suppliers; only when no row has
            // that object does the first row with no object receive them. Only one row is written.
            if (purlistId == oldPurlistId) {
                setItemSupplier(paramMap, i);
                return;
            }
            if (oldPurlistId == 0 && emptyRow < 0) {
                emptyRow = i;
            }
        }
        if (emptyRow >= 0) {
            setItemSupplier(paramMap, emptyRow);
        }
    }

    /**
     * 设置标的行的供应商
     *
     * @param paramMap
     * @param rowIndex
     */
    @SuppressWarnings("unchecked")
    private void setItemSupplier(Map<String, Object> paramMap, int rowIndex) {
        List<Long> supplierIds = (List<Long>) paramMap.get("supplier");
        if (supplierIds == null || supplierIds.size() == 0) {
            return;
        }

        IDataModel model = this.getModel();
        // Writes the whole id array to the row's multi-value supplier field, replacing what was
        // there; an empty list leaves the row unchanged.
        model.setValue("supplier", supplierIds.toArray((new Object[] {})), rowIndex);
    }

    /**
     * 创建供应商分录
     *
     * @param paramMap
     */
    @SuppressWarnings("unchecked")
    private void createSupplierEntry(Map<String, Object> paramMap) {
        List<Long> supplierIds = (List<Long>) paramMap.get("supplier");
        if (supplierIds == null || supplierIds.size() == 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The supplier type is looked up once and used for every new row.
        String suppliertype = SupplierUtil.getSupType(null);
        // Each id gets its own new row, so an id returned twice produces two rows.
        for (Long l : supplierIds) {
            long supplierId = l.longValue();
            int row = model.createNewEntryRow("entrysupplier");
            model.setValue("suppliertype", suppliertype, row);
            model.setValue("supplier", supplierId, row);
            // 设置供应商来源
            model.setValue("source", "8", row);
            // 设置供应商包件
            if ("2".equals(paramMap.get("managetype"))) {
                // The package is stored only in package mode ("2"), taken from the returned map's
                // "packageid".
                model.setValue("package", paramMap.get("packageid"), row);
            }
            // 设置联系人和联系电话
            if ("bd_supplier".equals(suppliertype)) {
                // Contact name and phone are filled only when the supplier type is "bd_supplier".
                Map<String, String> linkerMap = PdsLinkManFacade.getSupplierLinkMan(supplierId);
                model.setValue("linkman", linkerMap.get("linkman"), row);
                model.setValue("phone", linkerMap.get("phone"), row);
            }

        }

    }

    /**
     * 设置查询供应商条件
     *
     * @param paramMap
     */
    @SuppressWarnings("unchecked")
    private void setQueryCondition(Map<String, Object> paramMap) {
        // The condition text is keyed by a title, either the package name or the object name
        // followed by ':'. In project mode the title is empty.
        Object condition = paramMap.get("condition");
        String oldCondition = this.getModel().getDataEntity().getString("condition");
        String manageType = (String) paramMap.get("managetype");
        StringBuilder name = new StringBuilder();
        if ("2".equals(manageType)) {
            name = name.append(paramMap.get("packagename")).append(':');
        } else if ("3".equals(manageType)) {
            name = name.append(paramMap.get("purlistname")).append(':');
        }

        // Merges the new condition into the stored one, so each package or object keeps one
        // segment.
        condition = this.rebuildCondition(oldCondition, condition, name.toString());
        this.getModel().setValue("condition", condition);
    }

    /**
     * 重新构造条件
     *
     * @param oldCondition
     * @param condition
     * @param title
     */
    private String rebuildCondition(String oldCondition, Object condition, String title) {
        // The stored text is a run of segments, each beginning with a newline and ending with ';'.
        // A blank new condition keeps the old text as it is.
        if (StringUtils.isBlank(condition)) {
            return oldCondition;
        }
        if (StringUtils.isBlank(oldCondition) || null == title) {
            // The first condition, or one with no stored text, starts the text with a single
            // segment.
            return '\n' + condition.toString() + ';';
        }
        StringBuilder newCondition = new StringBuilder();
        boolean isChanged = false;
        // Java's split drops the trailing empty piece, so "\nA:x;\nB:y;" splits into "\nA:x" and
        // "\nB:y".
        String[] conditions = oldCondition.split(";");
        for (int i = 0; i < conditions.length; i++) {
            // A segment is replaced when it starts with a newline plus the title. With title "B:"
            // and condition "B:z", the example becomes "\nA:x;\nB:z;". With an empty title every
            // segment matches and is replaced.
            if (conditions[i].startsWith("\n" + title)) {
                conditions[i] = "\n" + condition;
                isChanged = true;
            }
        }
        if (isChanged) {
            for (int i = 0; i < conditions.length; i++) {
                newCondition.append(conditions[i]).append(';');
            }
        } else {
            // When no segment matches, the new condition is appended as a new segment after the
            // old text.
            newCondition.append(oldCondition).append('\n').append(condition).append(';');
        }
        return newCondition.toString();
    }

    private int getPurlistInfo(Map<String, Object> paramMap) {
        // A result of -1 means no object rows exist; the tip depends on whether this is the
        // item-supplier change component.
        if (this.getModel().getEntryRowCount("entryentity") == 0) {// 没有标的分录时返回-1
            // 给出提示
            if (getModel().getDataEntity().getDataEntityType().getName().equals("src_itemsupplier_chg")) {
                this.getView().showTipNotification(ResManager.loadKDString("请维护标的供应商变更分录。", "SrcInviteSupplierHelper_1", "scm-src-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先到“采购清单”中维护标的信息并审核，这里才能选择到标的。", "SrcInviteSupplierHelper_0", "scm-src-formplugin", new Object[0]));// /-请先到“采购清单”中维护标的信息并审核，这里才能选择到标的。
            }
            return -1;
        }

        // With no current row the caller opens the object chooser instead of failing.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (currentRowIndex < 0) {
            return 0;
        }
        DynamicObject row = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(currentRowIndex);
        if (row == null) {
            return 0;
        }
        // A current row without an object also sends the caller to the object chooser.
        if (row.getLong("purlist.id") == 0) {
            return 0;
        }
        paramMap.put("purlistid", row.getLong("purlist.id"));
        // Fills the map for the direct supplier flow and for the title that setQueryCondition
        // later uses.
        paramMap.put("purlistname", row.getString("purlist.materialnane"));
        return 1;
    }

    /**
     * 超链接 打开供应商标的选择界面
     *
     * @param args
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "purlistnote":
            case "purlists":
                // The project is derived from this bill's data entity, and the F7 is limited to
                // that project's purchase-list rows.
                long projectId = SrmCommonUtil.getPkValue(ExtFilterUtils.getProjectObjFromBillObj(this.getModel().getDataEntity()));

                // 项目过滤条件
                QFilter purlistFilter = PdsPurlistUtils.getOriginalPurlistQFilter(projectId);

                // When the clicked supplier row already has a "purlistscope", the choice is
                // narrowed to those ids.
                Set<Long> purlistIds = MultiBasedataUtils.getBasedataIdSet(this.getModel().getEntryRowEntity("entrysupplier", args.getRowIndex()), "purlistscope");
                if (null != purlistIds && purlistIds.size() > 0) {// 如果已经配置了供应商标的范围，默认采用供应商标的范围
                    purlistFilter = purlistFilter.and("id", "in", purlistIds);
                }

                // 已选数据
                Set<Long> selectIds = MultiBasedataUtils.getBasedataIdSet(this.getModel().getEntryRowEntity("entrysupplier", args.getRowIndex()), "purlists");

                Map<String, Object> paramMap = new HashMap<>(8);
                // The objects already chosen on the row are passed in, so the multi-select F7
                // opens with them preselected.
                paramMap.put("select_ids", selectIds.toArray(new Object[] {}));
                paramMap.put("mustinput", Boolean.TRUE);
                // 添加多选
                OpenFormUtils.openBaseF7Page(this.getView(), "src_purlistf7", ShowType.Modal, paramMap, purlistFilter, new CloseCallBack(this, "purlists"), true);
                break;
            default:
                break;
        }

    }

}
