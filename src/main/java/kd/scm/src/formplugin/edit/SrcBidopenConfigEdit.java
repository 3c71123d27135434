/*
 * Backs an evaluation-configuration form that is embedded in a parent sourcing bill; its entry
 * rows pair a package, an index type, a scoring scheme, a weight, bid attachments and scorers.
 * Binding events read the parent view to set the multi-package flag and to hide fields, and F7
 * lookups on index type, scheme, package, scorer and agent are narrowed from the current header
 * values. Field changes refill the dependent row values, while save and submit tidy the rows, fill
 * missing packages and rewrite the header ratios. A modal batch page returns rows that
 * closedCallBack appends, and most steps return early when there is no parent view.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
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
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.carryvalue.PdsCarryValueFacade;
import kd.scm.pds.common.expertfilter.expertfilter.ExpertFilterUtils;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcUsualUserUtils;
import kd.scm.src.common.util.SrcWinruleUtils;

public class SrcBidopenConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        String entityId = parentView.getEntityId();
        if (Objects.equals(entityId, "src_bidassess")) {
            getView().setVisible(Boolean.FALSE, new String[] { "usualuser", "queryriskinfo" });
        }
        // 评分人员配置任务单常用专家显示控制
        ExpertFilterUtils.setUsualUserVisible(this.getView());
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        IFormView parentView = this.getView().getParentView();

        if (!PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }

        // After a template change on a project parent, the parent's values are carried into this
        // component again, keyed by this form's entity id.
        if (PdsCompConfigUtil.parentIsProject(this.getView()) && PdsCompConfigUtil.isTemplateChanged(this.getView())) {
            List<String> defaultCompKeyList = new ArrayList<>(1);
            defaultCompKeyList.add(getView().getEntityId());
            PdsCarryValueFacade.carryValueToComponent(getView().getParentView(), "srctype", defaultCompKeyList);
        }
        // A parent "managetype" of "2" marks the project as multi-package; any other value, null
        // included, clears the flag, which setPackageVal reads at save time.
        if (PdsCompConfigUtil.parentIsProject(this.getView())) {
            // 是否多分包
            Object manageType = parentView.getModel().getValue("managetype");
            if (Objects.equals("2", String.valueOf(manageType))) {
                getModel().setValue("ismultipackage", true);
            } else {
                getModel().setValue("ismultipackage", false);
            }
        }

        // When the parent bill is opened by the supplier, the hide-supplier flag is forced off and
        // the field is locked and hidden so it cannot be turned back on.
        if (PdsCommonUtils.isOpenBySupplier(parentView.getModel().getDataEntity())) {
            getModel().setValue("ishidesupplier", false);
            getView().setEnable(false, new String[]{"ishidesupplier"});
            getView().setVisible(false, new String[]{"ishidesupplier"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit indexType = this.getView().getControl("indextype");
        if (indexType != null) {
            indexType.addBeforeF7SelectListener(this);
        }
        BasedataEdit scheme = this.getView().getControl("scheme");
        if (scheme != null) {
            scheme.addBeforeF7SelectListener(this);
        }
        BasedataEdit pack = this.getView().getControl("package");
        if (pack != null) {
            pack.addBeforeF7SelectListener(this);
        }
        BasedataEdit scorer = this.getView().getControl("scorer");
        if (scorer != null) {
            scorer.addBeforeF7SelectListener(this);
        }
        BasedataEdit agent = this.getView().getControl("agent");
        if (agent != null) {
            agent.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = getModel();
        switch (key) {
            // A change can cover several rows at once, so each changed row is handled by its own
            // index. The row's scheme is cleared first, so a scheme that matched the old index
            // type never remains.
            case "indextype": {
                for (int i = 0; i < e.getChangeSet().length; i++) {
                    int index = e.getChangeSet()[i].getRowIndex();
                    DynamicObject row = (DynamicObject)model.getEntryRowEntity("entryentity", index);
                    DynamicObject indexTypeObj = row.getDynamicObject("indextype");
                    model.setValue("scheme", null, index);
                    // Clearing the index type also clears the weight and skips scheme selection
                    // for that row.
                    if (null == indexTypeObj) {
                        model.setValue("weight", null, index);
                        continue;
                    }
                    Map<String, Object> paramMap = new HashMap<String, Object>(2);
                    paramMap.put("indextypeid", SrmCommonUtil.getPkValue(indexTypeObj));
                    paramMap.put("scoretype", model.getDataEntity().getString("scoretype"));
                    paramMap.put("scoremethod", model.getDataEntity().getString("scoremethod"));
                    // Picks a default scheme for the row from the new index type together with the
                    // header score type and score method.
                    SchemeFilterUtils.autoSetScheme(this.getView(), index, paramMap, model);
                    String baseType = indexTypeObj.getString("basetype");
                    // The weight is copied from the header ratio that matches the base type: "1"
                    // technical, "2" business, "3" other and "6" combined. Any other base type
                    // leaves the weight as it was.
                    switch (baseType) {
                        case "1":
                            model.setValue("weight", model.getValue("ratio_tec"), index);
                            break;
                        case "2":
                            model.setValue("weight", model.getValue("ratio_biz"), index);
                            break;
                        case "3":
                            model.setValue("weight", model.getValue("ratio_oth"), index);
                            break;
                        case "6":
                            model.setValue("weight", model.getValue("ratio_syn"), index);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case "scoretype": {
                // A null new value falls back to score type "1". Every row's scheme is then chosen
                // again from its index type and the new score type.
                String scoreType = PdsCommonUtils.object2String(e.getChangeSet()[0].getNewValue(), "1");
                Map<String, Object> schemeParams = new HashMap<String, Object>(2);
                schemeParams.put("scoretype", scoreType);
                DynamicObjectCollection rows = model.getEntryEntity("entryentity");
                for (int i = 0; i < rows.size(); ++i) {
                    schemeParams.put("indextypeid",
                            SrmCommonUtil.getPkValue(rows.get(i).getDynamicObject("indextype")));
                    long schemeId = SchemeFilterUtils.getFirstSchemeId(
                        this.getView().getParentView().getModel().getDataEntity(),
                        this.getView().getEntityId(), schemeParams);
                    // A first-scheme id of 0 means no scheme matched, so the row's scheme is
                    // cleared.
                    if (schemeId == 0L) {
                        model.setValue("scheme", null, i);
                    } else {
                        model.setValue("scheme", schemeId, i);
                    }
                }
                break;
            }
            case "bidattach": {
                // Each changed row rebuilds its bid name from the file names of its attachments;
                // changes without a row index or with a null value are skipped.
                ChangeData[] changeSet = e.getChangeSet();
                for (int i = 0; i < changeSet.length; i++) {
                    int rowIndex = changeSet[i].getRowIndex();
                    Object newValue = changeSet[i].getNewValue();
                    if (rowIndex < 0) {
                        continue;
                    }
                    if (newValue == null) {
                        continue;
                    }
                    DynamicObjectCollection bidattachs = (DynamicObjectCollection) newValue;
                    StringBuffer strbuf = new StringBuffer();
                    for (DynamicObject bidattach : bidattachs) {
                        String attachName = bidattach.getString("fbasedataid.name");
                        // Extensions are cut at the last dot and the names are joined with no
                        // separator: "plan.pdf" and "quote" become "planquote".
                        int lastIndexOf = attachName.lastIndexOf('.');
                        // 无扩展名时取完整文件名
                        strbuf.append(attachName, 0, lastIndexOf < 0 ? attachName.length() : lastIndexOf);
                    }
                    model.setValue("bidname", strbuf, rowIndex);
                }
                break;
            }
            // Both flags change which schemes fit, so every existing row is dropped and must be
            // entered again.
            case "isbyproject":
            case "scoremethod":
                getModel().deleteEntryData("entryentity");
                break;
            case "ratio_biz":
                // A manual change of the business ratio always recomputes the base and minimum
                // scores, even if they already hold values.
                calcBaseScore_MinScore((BigDecimal) (e.getChangeSet()[0].getNewValue()), true);
                break;
            case "scheme":
                SrcBidOpenUtils.setProjectSchemeValue(this.getView(), e);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataModel model = getModel();
        String key = evt.getProperty().getName();
        switch (key) {
            case "indextype": {
                String sourceMethod = evt.getSourceMethod();
                // Values set by number from code skip the base-type filter and the empty-ratio
                // message.
                if (Objects.equals(sourceMethod, "setItemByNumber")) {
                    return;
                }
                List<String> indexTypes = new ArrayList<String>(3);
                // A final-value assessment offers technical, business and other index types
                // whatever their ratios are; otherwise a type is offered only when its header
                // ratio is above zero. Combined type "6" always needs a positive combined ratio.
                if (SrcBidAssessUtils.isFinalValue(this.getModel()) || model.getDataEntity().getBigDecimal("ratio_tec").compareTo(BigDecimal.ZERO) > 0) {
                    indexTypes.add("1");
                }
                if (SrcBidAssessUtils.isFinalValue(this.getModel()) || model.getDataEntity().getBigDecimal("ratio_biz").compareTo(BigDecimal.ZERO) > 0) {
                    indexTypes.add("2");
                }
                if (SrcBidAssessUtils.isFinalValue(this.getModel()) || model.getDataEntity().getBigDecimal("ratio_oth").compareTo(BigDecimal.ZERO) > 0) {
                    indexTypes.add("3");
                }
                if (model.getDataEntity().getBigDecimal("ratio_syn").compareTo(BigDecimal.ZERO) > 0) {
                    indexTypes.add("6");
                }
                // With no type allowed, for example all four ratios at 0 and no final value, the
                // message is shown and the lookup is cancelled.
                if (indexTypes.size() == 0) {
                    this.getView().showMessage(
                            ResManager.loadKDString("请先维护技术标占比/商务标占比/商务综合/评标综合占比，再选择指标类型。", "SrcBidopenConfigEdit_1",
                                    "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    break;
                }
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("basetype", "in", indexTypes));
                break;
            }
            case "package": {
                // Only packages whose project equals this form's primary key are listed.
                DynamicObject data = (DynamicObject) model.getDataEntity(true);
                QFilter filter = new QFilter("project", "=", data.getPkValue());
                ListShowParameter packageShowParameter = (ListShowParameter) evt.getFormShowParameter();
                packageShowParameter.getListFilterParameter().getQFilters().add(filter);
                break;
            }
            case "scorer":
            case "agent": {
                ExpertFilterUtils.setExpertF7Filter(this.getView(), evt);
                break;
            }
            case "scheme": {
                DynamicObject row = (DynamicObject)model.getEntryRowEntity("entryentity", evt.getRow());

                Map<String, Object> paramMap = new HashMap<String, Object>(8);
                paramMap.put("indextypeid", SrmCommonUtil.getPkValue(row.getDynamicObject("indextype")));
                String scoretype = model.getDataEntity().getString("scoretype");

                // 评分方式
                boolean isBizIndex = SrcBidOpenUtils.BASETYPE_BIZ.equals(row.getString("indextype.basetype"));
                boolean isManualScore = model.getDataEntity().getBoolean("ismanualscore");
                if (isBizIndex && isManualScore) {
                    scoretype = "2"; // 商务指标人工评分时按评分方式2过滤方案
                }
                paramMap.put("scoretype", scoretype);
                paramMap.put("scoremethod", model.getDataEntity().getString("scoremethod")); // 评分方法

                // Only schemes of type "1" that are marked as required are requested.
                paramMap.put("schemetype", "1");
                paramMap.put("ismustinput", true);

                DynamicObject projectObj = null;
                // The project comes from the parent bill when it is valid; otherwise it is read by
                // this form's own id from the project lookup entity.
                if (PdsCommonUtils.isValidBillType(this.getView().getParentView())) {
                    projectObj = this.getView().getParentView().getModel().getDataEntity();
                } else {
                    projectObj = QueryServiceHelper.queryOne("src_projectf7", "id", new QFilter[] {
                            new QFilter("id", "=", getModel().getDataEntity().getLong("id")) });
                }
                // A tool variant of this form uses the same component key, without the "_tool"
                // suffix, when the scheme filter is built.
                String compKey = this.getView().getEntityId().replace("_tool", "");
                SchemeFilterUtils.setSchemeF7Filter(evt, projectObj, compKey, paramMap);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String operateKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        // Save recomputes the base and minimum scores only where neither is positive yet, then
        // runs on into the submit steps with no break. Those steps remove rows without an index
        // type, fill packages, sum weights into ratios, check the business-score flag and reset
        // ratios again from the scheme, so the scheme-driven ratios are written last.
        switch (operateKey) {
            case "save":
                calcBaseScore_MinScore(getModel().getDataEntity().getBigDecimal("ratio_biz"), false);
                resetRatioByProject(evt);
            case "submit":
                deleteInvalidRows(getModel().getDataEntity(true));
                setPackageVal();
                setRatioValue();
                resetBizScore(evt);
                resetRatioByProject(evt);
                break;
            case "batch": {
                // Sends the header values and the parent key to the batch page; closedCallBack
                // matches its result by the "batch" action id.
                Map<String, Object> paramMap = new HashMap<String, Object>();
                if (null == parentView) {
                    return;
                }
                DynamicObject billObj = parentView.getModel().getDataEntity();
                if (billObj != null) {
                    paramMap.put("project", billObj.getPkValue());
                    paramMap.put("scoretype", getModel().getDataEntity().getString("scoretype"));
                    paramMap.put("ratio_tec", getModel().getDataEntity().getBigDecimal("ratio_tec"));
                    paramMap.put("ratio_biz", getModel().getDataEntity().getBigDecimal("ratio_biz"));
                    paramMap.put("ratio_oth", getModel().getDataEntity().getBigDecimal("ratio_oth"));
                    paramMap.put("ratio_syn", getModel().getDataEntity().getBigDecimal("ratio_syn"));
                    paramMap.put("scoremethod", getModel().getDataEntity().getString("scoremethod"));  // 评分方法
                    paramMap.put("isbyproject", getModel().getDataEntity().getBoolean("isbyproject"));
                }
                paramMap.put("schemetype", "1");
                paramMap.put("entityname", this.getView().getEntityId());
                CloseCallBack closeCallBack = new CloseCallBack(this, "batch");
                OpenFormUtils.openDynamicPage(this.getView(), "src_assesscfg_batch", ShowType.Modal, paramMap,
                        closeCallBack);
                break;
            }
            case "usualuser":
                // The common-user bill opens only when an id above zero is found, and the
                // operation itself is always cancelled, so this form runs nothing more.
                long billId = SrcUsualUserUtils.getBillId(this.getView().getEntityId());
                if (billId > 0) {
                    OpenFormUtils.openBillPage(this.getView(), "src_usualuser", billId, BillOperationStatus.EDIT,
                            ShowType.Modal, null, null);
                }
                evt.setCancel(true);
                break;
            case "projectscorer":
                OpenFormUtils.openDynamicPage(this.getView(), "src_projectscorer", ShowType.Modal, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * Runs only for final-value assessments and rebuilds the three header ratios as sums of the
     * row weights.
     */
    private void setRatioValue() {
        if (!SrcBidAssessUtils.isFinalValue(this.getModel())) {
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        // map的key为分包名加上指标类型基类型的组合，从而能区分分包并且能区分指标类型。
        Map<String, BigDecimal> weightMap = new HashMap<String, BigDecimal>();
        String packageName = null;
        // Rows without an index type are skipped. The first counted row's package name picks which
        // package's totals go back to the header.
        for (DynamicObject row : rows) {
            if (row.getDynamicObject("indextype") == null) {
                continue;
            }
            String baseType = row.getDynamicObject("indextype").getString("basetype");
            String key = row.getString("package.packagename") + "|" + baseType;
            // For example, technical rows of 30 and 20 and a business row of 50 in that package
            // give ratio_tec 50 and ratio_biz 50. A base type with no rows gives null, which
            // clears that ratio; the combined ratio is left alone.
            weightMap.put(key, weightMap.get(key) == null ? row.getBigDecimal("weight")
                    : row.getBigDecimal("weight").add(weightMap.get(key)));
            if (null == packageName) {
                packageName = row.getString("package.packagename") + "|";
            }
        }
        getModel().setValue("ratio_tec", weightMap.get(packageName + "1"));
        getModel().setValue("ratio_biz", weightMap.get(packageName + "2"));
        getModel().setValue("ratio_oth", weightMap.get(packageName + "3"));
    }

    /**
     * Only in single-package mode do rows without a package, or whose package id is 0, receive the
     * project's package named "ByItem".
     */
    private void setPackageVal() {
        IDataModel model = getModel();
        DynamicObjectCollection cols = model.getEntryEntity("entryentity");
        if (null == cols || cols.size() == 0) {
            return;
        }
        boolean isMultiPackage = model.getDataEntity().getBoolean("ismultipackage");
        if (isMultiPackage) {
            return;
        }
        List<Integer> noPackageIndexList = new ArrayList<Integer>();
        for (int i = 0; i < cols.size(); ++i) {
            DynamicObject packageObj = cols.get(i).getDynamicObject("package");
            if (null == packageObj || packageObj.getLong("id") == 0) {
                noPackageIndexList.add(i);
            }
        }
        if (noPackageIndexList.size() > 0) {
            DynamicObject packageObj = getPackageObj();
            setEntryPackageVal(noPackageIndexList, packageObj);
        }
    }

    private DynamicObject getPackageObj() {
        IFormView parentView = getView().getParentView();
        if (null == parentView) {
            return null;
        }
        // Finds the project's "ByItem" package through the package lookup entity; the result is
        // null when there is no parent view or no match.
        QFilter packageFilter = new QFilter("project", "=",
                SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity()));
        packageFilter.and("packagename", "=", "ByItem");
        DynamicObject packageObj =
                QueryServiceHelper.queryOne("src_packagef7", "package", new QFilter[] { packageFilter });
        return packageObj;
    }

    private void setEntryPackageVal(List<Integer> noPackageIndexList, DynamicObject packageObj) {
        // With no "ByItem" package found, rows without a package keep it empty.
        if (null == packageObj) {
            return;
        }
        Object packObj = packageObj.get("package");
        for (int index : noPackageIndexList) {
            getModel().setValue("package", packObj, index);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (StringUtils.equals(evt.getActionId(), "batch")) {
            // Each returned configuration row is expanded into one new entry row for every package
            // it lists. Writing begins at the current row count, so new rows are appended after
            // the existing ones.
            DynamicObjectCollection configRows = (DynamicObjectCollection) evt.getReturnData();
            if (configRows == null || configRows.size() == 0) {
                return;
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            int index = model.getEntryRowCount("entryentity");
            for (DynamicObject configRow : configRows) {
                List<Long> configList = configRow.getDynamicObjectCollection("package").stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
                for (int i = 0; i < configList.size(); i++) {
                    model.createNewEntryRow("entryentity");
                    model.setValue("package", configList.get(i), index);
                    model.setValue("indextype", configRow.getLong("indextype.id"), index);
                    model.setValue("scheme", configRow.getLong("scheme.id"), index);
                    BigDecimal weight = configRow.getBigDecimal("weight");
                    // Only a weight above zero is copied, so a zero weight keeps whatever value
                    // the new row starts with.
                    if (weight.compareTo(BigDecimal.ZERO) > 0) {
                        model.setValue("weight", weight, index);
                    }
                    AttachmentUtils.setMultiBasedataForModel(model, configRow.getDynamicObjectCollection("bidattach"), "bidattach", index);
                    model.setValue("bidname", configRow.getString("packfilename"), index);
                    model.setValue("scorer", configRow.getDynamicObjectCollection("scorer"), index);
                    model.setValue("note", configRow.getString("note"), index);
                    index ++;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = ((AbstractOperate)evt.getSource()).getOperateKey();
        switch (key) {
            // After the scheme page operation, the extension handler for project schemes runs on
            // this view.
            case "openscheme":
                setProjectScheme();
                break;
            default:
                break;
        }
    }

    private void setProjectScheme() {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        ExtPluginFactory.executeExtplugin(SrcProjectSchemeHandler.class.getSimpleName(), context, true);
    }

    /**
     * 删除无效的行（指标类型为空的行）
     */
    private void deleteInvalidRows(DynamicObject billObj) {
        // Removes the rows directly from the bound data collection through the iterator, so
        // removing while looping is allowed. A row stays only when its index type is present and
        // has a nonzero id.
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            return;
        }
        Iterator<DynamicObject> ite = rows.iterator();
        while (ite.hasNext()) {
            DynamicObject obj = ite.next();
            if (obj.getDynamicObject("indextype") != null && obj.getLong("indextype.id") != 0) {
                continue;
            }
            ite.remove();
        }
    }
    
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs evt) {
        super.beforeDeleteRow(evt);
        // Only rows with entry status "A" may be deleted. One row with any other status, blank
        // included, cancels the whole deletion after the message is shown.
        if (StringUtils.equals("entryentity", evt.getEntryProp().getName())) {
            for (int index : evt.getRowIndexs()) {
                String entrystatus = PdsCommonUtils.object2String(getModel().getValue("entrystatus", index), "");
                if (!"A".equals(entrystatus)) {
                    this.getView().showMessage(
                        ResManager.loadKDString("只有未下达的分录才能被删除。", "SrcBidopenConfigEdit_2",
                                "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }
    
    /**
     * 根据商务标占比计算基准分和最低分
     * @param newValue 商务标占比新值
     * @param isNeedChanged  为false时，基准分或最低分已有值则不重新计算
     */
	private void calcBaseScore_MinScore(Object newValue, boolean isNeedChanged) {
		IFormView parentView = this.getView().getParentView();
		if (Objects.isNull(parentView)) {
			return;
		}
		// 非强制重算且基准分或最低分已有值时，不重新计算
		if (!isNeedChanged && (getModel().getDataEntity().getBigDecimal("basescore").compareTo(BigDecimal.ZERO) > 0 || getModel().getDataEntity().getBigDecimal("minscore").compareTo(BigDecimal.ZERO) > 0)) {
			return;
		}
		if (null == newValue) {
			return;
		}
		BigDecimal ratio_biz = (BigDecimal) newValue;
		DynamicObject schemeObj = SrcWinruleUtils.getWinruleSchemeObj(this.getView());
		if (null != schemeObj) {
			String rankType = schemeObj.getString("ranktype");
			// Only rank types "1" to "6" of the win-rule scheme change the scores; any other rank
			// type, or no scheme at all, leaves them unchanged.
			switch (rankType) {
				case "1":
				case "2":
				case "3":
				case "4":
				case "5":
				case "6": {
					// 商务基准分占比
					if (schemeObj.getBigDecimal("basescoreratio").compareTo(BigDecimal.ZERO) <= 0) {
						getModel().setValue("basescore", ratio_biz);		// 基准分占比不大于0时，基准分取商务标占比
					} else {
						// The ratio fields are percentages, so they are divided by ten twice: a
						// business ratio of 40 and a base-score ratio of 60 give 40 × 0.6 = 24.
						getModel().setValue("basescore", ratio_biz.multiply(schemeObj.getBigDecimal("basescoreratio").divide(BigDecimal.TEN).divide(BigDecimal.TEN)));
					}

					// 商务最低分占比
					getModel().setValue("minscore", ratio_biz.multiply(schemeObj.getBigDecimal("minscoreratio").divide(BigDecimal.TEN).divide(BigDecimal.TEN)));
					break;
				}
				default:
					break;
			}
		}
	}
	
	/**
	 * 根据各行评标方案是否商务综合重置isbizscore：都不是为0，都是为1，部分是则取消操作
	 */
	protected void resetBizScore(BeforeDoOperationEventArgs evt) {
		DynamicObject cfgObj = this.getModel().getDataEntity(true);
		// Rows count through their project scheme when one is set, else through their own scheme.
		// A row with no scheme is not counted but still counts in the row total.
		if(((DynamicObject) cfgObj).getBoolean("isbyproject")) { // 按项目配置评分方案时才进行处理
			DynamicObjectCollection rows = cfgObj.getDynamicObjectCollection("entryentity");
			int isScoreTaskCount = 0;
			for(DynamicObject row : rows) {
				DynamicObject schemeObj = (row.get("proscheme") != null ? row.getDynamicObject("proscheme") : row.getDynamicObject("scheme"));
				if(null == schemeObj) { 
					continue;
				}
				if(schemeObj.getBoolean("isbizscore")) { 
					isScoreTaskCount++;
				}
			}
			// No counted rows give "0" and every row counted gives "1". A partial count, such as
			// two of three rows, cancels the operation with the message, which stops save or
			// submit.
			if(isScoreTaskCount == 0) {
				this.getModel().setValue("isbizscore", "0");
			}else if(isScoreTaskCount == rows.size()){
				this.getModel().setValue("isbizscore", "1");
			}else {
				evt.setCancelMessage(ResManager.loadKDString("本项目多个综合评标方案的商务指标，要么都下达评标任务，要么都不下达，不允许部分下达，部分不下达，请重新选择方案。",
						"SrcBidopenConfigEdit_3", "scm-src-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}
	
	/**
	 * 根据综合评标方案重新设置技术标占比等
	 */
	protected void resetRatioByProject(BeforeDoOperationEventArgs evt) {
		DynamicObject cfgObj = this.getModel().getDataEntity(true);
		// The header ratios are rewritten only in by-project mode and only from the first row's
		// scheme, preferring its project scheme.
		if(((DynamicObject) cfgObj).getBoolean("isbyproject")) { // 按项目配置评分方案时才进行处理
			DynamicObjectCollection rows = cfgObj.getDynamicObjectCollection("entryentity");
			if (rows.size() == 0) {
				return;
			}
			DynamicObject schemeObj = rows.get(0).getDynamicObject("proscheme");
			if(null == schemeObj) {
				schemeObj = rows.get(0).getDynamicObject("scheme");
			}
			if(null == schemeObj) {
				return;
			}
			// The scheme is loaded again in full because the row reference may not hold its
			// entries. Each entry's score is copied to the ratio of its base type, so a later
			// entry of the same type overwrites an earlier one.
			schemeObj = BusinessDataServiceHelper.loadSingle(schemeObj.getLong("id"), "src_scheme");
			rows = schemeObj.getDynamicObjectCollection("entryentity");
			for(DynamicObject row : rows) {
			    String baseType = row.getString("indextype.basetype");
			    // Only base types "1", "2" and "3" are copied; the combined ratio is left as it
			    // is.
			    if ("1".equals(baseType)) {
			        this.getModel().setValue("ratio_tec", row.getBigDecimal("score"));
			        continue;
			    } else if ("2".equals(baseType)) {
			        this.getModel().setValue("ratio_biz", row.getBigDecimal("score"));
			        continue;
			    } else if ("3".equals(baseType)) {
			        this.getModel().setValue("ratio_oth", row.getBigDecimal("score"));
			    }
			}
		}
	}
}
