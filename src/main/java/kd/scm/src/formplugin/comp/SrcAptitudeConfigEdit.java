/*
 * Configures the qualification review entries of a sourcing project, running as a child form of
 * the project bill. On binding it caches the parent view and, when the source flow lets suppliers
 * open bids and no unpushed supplier record remains, locks the entry fields. After binding it
 * seeds one default row for a bill that is not split into packages. F7 pickers for index type,
 * package, scorer, agent and scheme get filters, and an index type change resets the row's scheme
 * and weight. Save and submit first drop rows with no index type, then fill empty packages with
 * the project's default package; the batch operation opens a modal page whose returned rows are
 * expanded into entry rows in closedCallBack.
 */
package kd.scm.src.formplugin.comp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.expertfilter.expertfilter.ExpertFilterUtils;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcUsualUserUtils;
import kd.scm.src.formplugin.edit.SrcProjectSchemeHandler;

/**
 * 资格评审
 */
public class SrcAptitudeConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * @param evt 绑定数据事件参数
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The parent view holds the project bill; without it nothing is cached and no fields are
        // locked.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // Stores the parent view in SrcAppCache under this form's entity id and page id.
        SrcAppCache.put(this.getView().getEntityId(), this.getView().getPageId(), parentView);
        lockFieldsIfAptitudePushed(parentView);
    }

    /**
     * 是否已推送过
     * 
     * @param parentView 父页面
     */
    private void lockFieldsIfAptitudePushed(IFormView parentView) {
        // Only a parent with a valid bill type is checked; any other parent leaves every field
        // editable.
        if (!PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }
        DynamicObject obj = (DynamicObject) parentView.getModel().getDataEntity();
        DynamicObject srcType = obj.getDynamicObject("srctype");
        long sourceFlowId = SrmCommonUtil.getPkValue(srcType);
        // Reads the "isopenbysupplier" parameter of the project's source flow from pds_flowconfig,
        // defaulting to false, so the lock check runs only when the flow turns it on.
        boolean isOpenBySupplier = ExtParameterUtils.convertToBoolen(
            ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isopenbysupplier", Boolean.FALSE, SrmCommonUtil.getPkValue(obj)));
        if (!isOpenBySupplier) {
            return;
        }
        String entityId = parentView.getEntityId();
        // 过滤条件
        QFilter qfilter = new QFilter("billid", "=", obj.getPkValue());
        qfilter.and("isdiscard", "=", "0");
        qfilter.and("isaptitude", "!=", "2");
        // The push flag column depends on the parent entity: src_aptitudeaudit checks isaptpush
        // and src_aptitudeaudit2 checks isaptpush2; any other parent adds no flag and nothing is
        // locked.
        if (Objects.equals("src_aptitudeaudit", entityId)) {
            // 供应商资格审查
            qfilter.and("isaptpush", "=", "0");
            setEnable(qfilter);
        } else if (Objects.equals("src_aptitudeaudit2", entityId)) {
            // 供应商资格审查
            qfilter.and("isaptpush2", "=", "0");
            setEnable(qfilter);
        }
    }

    /**
     * 供应商接口推过就全部设置为不可用
     * 
     * @param qfilter 过滤条件
     */
    private void setEnable(QFilter qfilter) {
        // Locks only when no src_bidopensupplier row matches, that is, no record with a push flag
        // of "0" is left for this project.
        if (!QueryServiceHelper.exists("src_bidopensupplier", qfilter.toArray())) {
            this.getView().setEnable(Boolean.FALSE, -1,
                new String[] {"package", "indextype", "weight", "scheme", "scorer", "bidattach", "bidname",
                    "expertcount", "advcontoolbarap1", "note"});
            // The toolbar is hidden as well as disabled, so rows can't be added or removed either.
            this.getView().setVisible(Boolean.FALSE, new String[] {"advcontoolbarap1"});
        }
    }

    /**
     * 绑定数据完成事件
     * 
     * @param evt 绑定数据完成事件参数
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        // A default row is added only when the entry is empty and the bill is not multi-package;
        // an empty multi-package bill stays empty.
        if (rows.size() == 0 && !this.getModel().getDataEntity().getBoolean("ismultipackage")) {
            this.getModel().getEntryEntity("entryentity").addNew();
            // src_aptitudeconfig gets index class SYS004 as its default; every other entity gets
            // SYS007.
            if (this.getView().getEntityId().equals("src_aptitudeconfig")) {
                this.getModel().setValue("indextype",
                    PdsCommonUtils.getBasedataIdByNumber("src_indexclass", "SYS004"), 0);
            } else {
                this.getModel().setValue("indextype",
                    PdsCommonUtils.getBasedataIdByNumber("src_indexclass", "SYS007"), 0);
            }

            // Status "A" is the only status beforeDeleteRow lets through, so the seeded row stays
            // deletable.
            this.getModel().setValue("entrystatus", "A", 0);
            this.getView().updateView("entryentity");
            // Copies the header's agentid into the agent field of the seeded row.
            this.getModel().setValue("agent", this.getModel().getValue("agentid"), 0);
            // Saves the bill at once, so the seeded row is stored even if the user never saves.
            PdsCommonUtils.saveDynamicObjects(this.getModel().getDataEntity(true));
        }
        ExpertFilterUtils.setUsualUserVisible(this.getView());
    }

    /**
     * 删除行前
     * 
     * @param evt 删除行前事件参数
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs evt) {
        super.beforeDeleteRow(evt);
        if (StringUtils.equals("entryentity", evt.getEntryProp().getName())) {
            // If any selected row is not in status "A", the whole delete is cancelled. For
            // example, deleting rows 0 and 2 when row 2 has status "B" removes neither row. An
            // empty status reads as "" and also blocks the delete.
            for (int index : evt.getRowIndexs()) {
                String entrystatus =
                    PdsCommonUtils.object2String(this.getModel().getValue("entrystatus", index), "");
                if (!"A".equals(entrystatus)) {
                    this.getView().showMessage(ResManager.loadKDString("只有未下达的分录才能被删除。",
                        "SrcAptitudeConfigEdit_0", "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 注册事件
     * 
     * @param evt 注册事件参数
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Each control may be missing from the layout, so a listener is added only to controls
        // that exist.
        BasedataEdit indexType = (BasedataEdit) getView().getControl("indextype");
        if (indexType != null) {
            indexType.addBeforeF7SelectListener(this);
        }
        BasedataEdit scheme = (BasedataEdit) getView().getControl("scheme");
        if (scheme != null) {
            scheme.addBeforeF7SelectListener(this);
        }
        BasedataEdit pack = (BasedataEdit) getView().getControl("package");
        if (pack != null) {
            pack.addBeforeF7SelectListener(this);
        }
        BasedataEdit scorer = (BasedataEdit) getView().getControl("scorer");
        if (scorer != null) {
            scorer.addBeforeF7SelectListener(this);
        }
        BasedataEdit agent = (BasedataEdit) getView().getControl("agent");
        if (agent != null) {
            agent.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 属性改变的事件
     * 
     * @param evt 属性改变事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String key = evt.getProperty().getName();
        switch (key) {
            case "indextype":
                // Every row of the change set is handled in turn.
                for (int i = 0; i < evt.getChangeSet().length; i++) {
                    int index = evt.getChangeSet()[i].getRowIndex();
                    IDataModel model = this.getModel();
                    DynamicObject row = model.getEntryRowEntity("entryentity", index);
                    DynamicObject indexTypeObj = row.getDynamicObject("indextype");
                    // The scheme is always cleared, because the scheme picker filters by the row's
                    // index type and the old scheme may no longer fit.
                    model.setValue("scheme", null, index);
                    // Clearing the index type also clears the weight and skips choosing a scheme
                    // automatically.
                    if (null == indexTypeObj) {
                        model.setValue("weight", null, index);
                        continue;
                    }
                    SchemeFilterUtils.autoSetScheme(this.getView(), model, index);
                    String baseType = indexTypeObj.getString("basetype");
                    // Base types "4" and "7" force the weight to 100; any other base type keeps the
                    // weight already entered.
                    switch (baseType) {
                        case "4":
                        case "7":
                            this.getModel().setValue("weight", 100, index);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case "scheme":
                SrcBidOpenUtils.setProjectSchemeValue(this.getView(), evt);
                break;
            default:
                break;
        }
    }

    /**
     * F7的事件
     * 
     * @param evt f7事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case "indextype":
                String sourceMethod = evt.getSourceMethod();
                // When the value is set by number, no filter is added, so the lookup can find any
                // index type.
                if (Objects.equals(sourceMethod, "setItemByNumber")) {
                    // 按编码赋值时不加过滤条件
                    break;
                }
                // src_aptitudeconfig may only pick index types of base type "4"; every other
                // entity may only pick base type "7".
                List<String> indexTypes = new ArrayList<String>(3);
                if (this.getView().getEntityId().equals("src_aptitudeconfig")) {
                    indexTypes.add("4");
                } else {
                    indexTypes.add("7");
                }
                ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("basetype", "in", indexTypes));
                break;
            case "package":
                DynamicObject data = getModel().getDataEntity(true);
                // Limits the package list to packages whose project equals this bill's primary
                // key.
                QFilter filter = new QFilter("project", "=", data.getPkValue());
                ListShowParameter packageShowParameter = (ListShowParameter)evt.getFormShowParameter();
                packageShowParameter.getListFilterParameter().getQFilters().add(filter);
                break;
            case "scorer":
            case "agent":
                ExpertFilterUtils.setExpertF7Filter(this.getView(), evt);
                break;
            case "scheme":
                // Builds the scheme filter from the row's index type, with scheme type "2" and a
                // required flag. It reads the parent view's data entity, so it depends on the form
                // having a parent.
                DynamicObject row = this.getModel().getEntryRowEntity("entryentity", evt.getRow());
                Map<String, Object> paramMap = new HashMap<>(2);
                paramMap.put("schemetype", "2");
                paramMap.put("ismustinput", true);
                paramMap.put("indextypeid", SrmCommonUtil.getPkValue(row.getDynamicObject("indextype")));
                SchemeFilterUtils.setSchemeF7Filter(evt, this.getView().getParentView().getModel().getDataEntity(),
                    this.getView().getEntityId(), paramMap);
                break;
            default:
                break;
        }
    }

    /**
     * 操作执行前
     * 
     * @param args 操作执行前参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView parentView = this.getView().getParentView();
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                // Invalid rows are removed first, so setPackageVal fills packages only on rows
                // that will be saved.
                deleteInvalidRows(getModel().getDataEntity(true));
                setPackageVal();
                break;
            case "batch":
                // Batch setup needs the project in the parent view; without one the operation goes
                // on and no page opens.
                if (null == parentView) {
                    return;
                }
                // Passes the project's primary key and its aptitudetype as the score type. The
                // ratio key is ratio_apt for src_aptitudeconfig and ratio_apt2 otherwise, each set
                // to 100.
                Map<String, Object> paramMap = new HashMap<>();
                DynamicObject billObj = (DynamicObject) parentView.getModel().getDataEntity();
                if (billObj != null) {
                    paramMap.put("project", billObj.getPkValue());
                    paramMap.put("scoretype", parentView.getModel().getDataEntity().getString("aptitudetype"));
                    if (this.getView().getEntityId().equals("src_aptitudeconfig")) {
                        paramMap.put("ratio_apt", 100);
                    } else {
                        paramMap.put("ratio_apt2", 100);
                    }
                    paramMap.put("schemetype", "2"); // 方案类型
                    paramMap.put("entityname", this.getView().getEntityId()); // 单据标识
                }
                // The action id "batch" is what closedCallBack checks to take the returned rows.
                CloseCallBack closeCallBack = new CloseCallBack(this, "batch");
                OpenFormUtils.openDynamicPage(getView(), "src_assesscfg_batch", ShowType.Modal,
                    paramMap, closeCallBack);
                break;
            case "usualuser":
                // Opens the common-user bill only when an id above 0 is found. The operation is
                // always cancelled, so it does nothing further on this form.
                long billId = SrcUsualUserUtils.getBillId(this.getView().getEntityId());
                if (billId > 0) {
                    OpenFormUtils.openBillPage(getView(), "src_usualuser", billId, BillOperationStatus.EDIT,
                        ShowType.Modal, null, null);
                }
                args.setCancel(true);
                break;
            case "projectscorer":
                OpenFormUtils.openDynamicPage(getView(), "src_projectscorer", ShowType.Modal, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * 不分包时，给所有未选包名的分录行赋值为默认包
     */
    private void setPackageVal() {
        IDataModel model = this.getModel();
        DynamicObjectCollection cols = model.getEntryEntity("entryentity");
        // Does nothing for an empty or null entry.
        if (null == cols || cols.size() == 0) {
            return;
        }
        boolean isMultiPackage = model.getDataEntity().getBoolean("ismultipackage"); // 是否分包
        // Multi-package bills keep the packages exactly as the user entered them.
        if (isMultiPackage) {
            return;
        }
        List<Integer> noPackageIndexList = new ArrayList<>();
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject packageObj = cols.get(i).getDynamicObject("package");
            // A row counts as missing a package when the package is null or its id is 0.
            if (null == packageObj || packageObj.getLong("id") == 0) {
                noPackageIndexList.add(i);
            }
        }
        // The default package is queried once and applied to every row without a package.
        if (noPackageIndexList.size() > 0) {
            DynamicObject packageObj = getPackageObj();
            setEntryPackageVal(noPackageIndexList, packageObj);
        }
    }

    // 获取项目下的默认包
    private DynamicObject getPackageObj() {
        IFormView parentView = this.getView().getParentView();
        // Returns null for a parent without a valid bill type, and setEntryPackageVal then changes
        // nothing.
        if (!PdsCommonUtils.isValidBillType(parentView)) {
            return null;
        }
        // Looks up the parent project's record in src_packagef7 whose packagename is "ByItem" and
        // reads only its package column.
        QFilter packageFilter =
            new QFilter("project", "=", SrmCommonUtil.getPkValue((DynamicObject)parentView.getModel().getDataEntity()));
        packageFilter.and("packagename", "=", "ByItem");
        DynamicObject packageObj =
            QueryServiceHelper.queryOne("src_packagef7", "package", new QFilter[] {packageFilter});
        return packageObj;
    }

    /**
     * 设置没有包名的分录是保存的值
     */
    private void setEntryPackageVal(List<Integer> noPackageIndexList, DynamicObject packageObj) {
        // No default package was found, so rows are left without a package.
        if (null == packageObj) {
            return;
        }
        // Uses the "package" column of the query row, not the query row itself, as the field
        // value.
        Object packObj = packageObj.get("package");
        for (int index : noPackageIndexList) {
            this.getModel().setValue("package", packObj, index);
        }
    }

    /**
     * 操作执行后
     * 
     * @param evt 操作执行后参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (key) {
            case "openscheme"://招标方案页面
                setProjectScheme();
                break;
            default:
                break;
        }
    }

    /**
     * 招标方案页面
     */
    private void setProjectScheme() {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        // Hands the view to the extension plugin registered under SrcProjectSchemeHandler's simple
        // name, which prepares the scheme page.
        ExtPluginFactory.executeExtplugin(SrcProjectSchemeHandler.class.getSimpleName(),
                    context, true);
    }
    
    /**
     * 删除指标类型为空的行
     */
    private void deleteInvalidRows(DynamicObject billObj) {
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            return;
        }
        // Rows are removed through the iterator, so the loop can keep going while the collection
        // shrinks.
        Iterator<DynamicObject> ite = rows.iterator();
        while (ite.hasNext()) {
            DynamicObject obj = ite.next();
            // A row is dropped when its index type is null or has id 0.
            if (obj.getDynamicObject("indextype") == null || obj.getLong("indextype.id") == 0) {
                ite.remove();
            }
        }
    }
    
    /**
     * 关闭回调事件
     * 
     * @param evt 关闭回调参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (StringUtils.equals(evt.getActionId(), "batch")) {
            DynamicObjectCollection configRows = (DynamicObjectCollection) evt.getReturnData();
            // Nothing is added when the batch page returns no rows, for example when it is closed
            // without confirming.
            if (configRows == null || configRows.size() == 0) {
                return;
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // New rows are added after the existing ones, so the first write goes to the current
            // row count.
            int index = model.getEntryRowCount("entryentity");
            for(DynamicObject configRow : configRows) {
                // Each returned config row is expanded into one entry row per selected package,
                // and every new row gets the same index type, weight, scheme, attachments, name,
                // scorers and note. For example, with 2 existing rows and a config row holding
                // packages P1 and P2, rows 2 and 3 are created.
                List<Long> configList = configRow.getDynamicObjectCollection("package").stream()
                    .map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
                for (int i = 0; i < configList.size(); i++) {
                    // createNewEntryRow appends at the end, so the index kept here must move up by
                    // one with every created row, or the values land on the wrong row.
                    model.createNewEntryRow("entryentity");
                    model.setValue("package", configList.get(i), index);
                    model.setValue("indextype", configRow.getLong("indextype.id"), index);
                    model.setValue("weight", configRow.getBigDecimal("weight"), index);
                    model.setValue("scheme", configRow.getLong("scheme.id"), index);
                    model.setValue("bidattach", configRow.getDynamicObjectCollection("bidattach"), index);
                    model.setValue("bidname", configRow.getString("packfilename"), index);
                    model.setValue("scorer", configRow.getDynamicObjectCollection("scorer"), index);
                    model.setValue("note", configRow.getString("note"), index);
                    index++;
                }
            }
        }
    }
}
