/*
 * Drives the sourcing demand bill form: it wires pickers and entry hyperlinks, keeps dependent
 * header and entry fields in step, and readies entry rows before save or submit. For a sourcing
 * operation, beforeDoOperation passes the mapped source type to the operation as a variable. After
 * success, afterDoOperation hands off to SrcDemandUtils. On load, beforeBindData sets the sourcing
 * button visibility. afterBindData then fills the scenario purchasing org, sets the bill status
 * and may recompute amounts, and last clears the dirty flag so these writes do not count as user
 * edits. The cal field is one SrcCalImpl, and propertyChanged uses it for every entry
 * recalculation.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.common.util.cal.ICal;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsReportUtils;
import kd.scm.pds.common.util.SourceTypeUtils;
import kd.scm.pds.common.util.SrcCalImpl;
import kd.scm.src.common.hyperlink.SrcPurListHyperlinkHandler;
import kd.scm.src.common.pushproject.SrcPushProjectUtils;
import kd.scm.src.common.util.SrcDemandUtils;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * The class is its own F7 and hyperlink listener, so beforeF7Select and hyperLinkClick are only
 * called for the controls that registerListener adds it to.
 */
public class SrcDemandEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {


    @Override
    public void initialize() {
        // 按编码设置行数据时不自动新增行
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Three pickers route their opening through beforeF7Select. Only srctype2 and
        // srcflowconfig get a filter there; category falls to the default branch and opens
        // unfiltered.
        BasedataEdit srcflowconfig = this.getControl("srcflowconfig");
        srcflowconfig.addBeforeF7SelectListener(this);
        BasedataEdit srcType2 = this.getControl("srctype2");
        srcType2.addBeforeF7SelectListener(this);
        BasedataEdit category = this.getControl("category");
        category.addBeforeF7SelectListener(this);
        //分录超链接
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // Hyperlink clicks on entry cells go to hyperLinkClick, which forwards them to the
        // extension plugins.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        // An operation key found among all source-type keys counts as a sourcing operation. Its
        // mapped source type value travels to the operation through the "sourcetype" option
        // variable.
        Set<String> sourceTypeSet = SourceTypeUtils.getAllSourceTypeKey();
        if (sourceTypeSet.contains(operateKey)) { // 寻源操作
            formOperate.getOption().setVariableValue("sourcetype", SourceTypeEnums.getValueByOperateKey(operateKey));
        } else if (operateKey.equals("save") || operateKey.equals("submit")) { // 保存、提交前处理
            updateReferPrice();
            beforeSaveHandle();
            setSrcBillNoValue();
        } else if (operateKey.equals("createpdf")) { // 生成Pdf
            PdsReportUtils.openCreatePdf(getView(), false, null);
        }
    }

    /**
     * 需求来源为"3"的分录，源单单据编号赋值为本单据编号
     */
    private void setSrcBillNoValue() {
        // Only rows whose reqsource11 is exactly "3" get the header billno, written by row index.
        // Other rows keep their srcbillno.
        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (Objects.equals(((DynamicObject) rows.get(i)).getString("reqsource11"), "3")) {
                getModel().setValue("srcbillno", getModel().getDataEntity().get("billno"), i);
            }
        }
    }

    /**
     * 保存/提交前，分录未设置执行组织时默认取单头组织
     */
    private void beforeSaveHandle() {
        // getDataEntity(true) loads the full entry so every row is visited. A row with a null
        // entryorg gets the header org id at the same index.
        DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (int index = 0; index < rows.size(); index++) {
            DynamicObject entryOrgObj = rows.get(index).getDynamicObject("entryorg");
            if (Objects.isNull(entryOrgObj)) {
                // 取单头组织
                getModel().setValue("entryorg", getModel().getDataEntity().getLong("org.id"), index);
            } else {
                String reqSource = rows.get(index).getString("reqsource11");
                if (!Objects.equals(reqSource, "2")) {
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // fieldKey is read once from the changed property, so every pass of the loop dispatches on
        // the same field. Only the row index differs from one change to the next.
        String fieldKey = e.getProperty().getName();
        // Each change in the set is handled in turn.
        for (int i = 0; i < e.getChangeSet().length; i++) {
            int rowIndex = e.getChangeSet()[i].getRowIndex();
            // For entry fields, the grid selection moves to the changed row when it is not already
            // current. This makes the selected row match the changed row before cal.proChanged
            // runs, the same select-then-calculate order the import plugin uses in afterImport.
            if (Objects.equals(e.getProperty().getParent().getName(), "entryentity")) {
                int currRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                if (rowIndex >= 0 && currRowIndex != rowIndex) {
                    EntryGrid grid = this.getControl("entryentity");
                    grid.selectRows(rowIndex, true);
                }
            }
            switch (fieldKey) {
                case "purtype":
                    // setSrctypeSelect filters the flow picker by the row's purtype, so a new
                    // purtype clears the flow and the decision item chosen under the old one.
                    this.getModel().setValue("srcflowconfig", null);
                    this.getModel().setValue("decisionitem", null);
                    break;
                case "resultstatus":
                    // Any resultstatus other than "A", including null, switches istemppush off.
                    // That change then reaches the istemppush case, which makes tempreason
                    // optional.
                    if (!"A".equals(this.getModel().getValue("resultstatus"))) {
                        getModel().setValue("istemppush", Boolean.FALSE);
                    }
                    break;
                case "istemppush":
                    // The value is cast to Boolean and unboxed. tempreason is required exactly
                    // while istemppush is true.
                    if ((Boolean) this.getModel().getValue("istemppush")) {
                        setMustInput(true, "tempreason");
                    } else {
                        setMustInput(false, "tempreason");
                    }
                    break;
                case "biztype":
                    // 业务类型变化时重置寻源流程
                    SrcProjectUtil.resetSoureFlow(getView(), e);
                    break;
                case "sourcetype2":
                    // A new header sourcing method clears srctype2, because setSrctype2Select
                    // filters the srctype2 picker by sourcetype2.
                    this.getModel().setValue("srctype2", null);
                    break;
                case "srctype2":
                    // sourcetype2 is filled from the chosen srctype2's sourcetype only while it is
                    // still empty. beginInit/endInit wrap the write so the sourcetype2 case does
                    // not fire and clear srctype2 again. Because of that, updateView has to
                    // refresh the display by hand.
                    if (null == this.getModel().getValue("sourcetype2")) {
                        Object newValue = e.getChangeSet()[i].getNewValue();
                        if (Objects.isNull(newValue)) {
                            // A cleared value skips cal.proChanged at the end of the loop for
                            // this row.
                            continue;
                        }
                        this.getModel().beginInit();
                        this.getModel().setValue("sourcetype2", ((DynamicObject) newValue).getDynamicObject("sourcetype"));
                        this.getModel().endInit();
                        this.getView().updateView("sourcetype2");
                    }
                    break;
                case "srcflowconfig":
                    // The same back-fill happens per row: an empty purtype takes the chosen flow's
                    // sourcetype on that row. Init mode keeps the purtype case from clearing the
                    // flow that was just picked.
                    if (null == this.getModel().getValue("purtype")) {
                        Object newValue = e.getChangeSet()[i].getNewValue();
                        if (Objects.isNull(newValue)) {
                            continue;
                        }
                        this.getModel().beginInit();
                        this.getModel().setValue("purtype", ((DynamicObject) newValue).getDynamicObject("sourcetype"), rowIndex);
                        this.getModel().endInit();
                        this.getView().updateView("purtype", rowIndex);
                    }
                    break;
                default:
                    break;
            }
            // Runs for every changed row that was not skipped above.
            cal.proChanged(this.getModel(), "entryentity", fieldKey);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Steps run in order: scenario org, then bill status, then the amount recalculation.
        // setDataChanged(false) comes last so none of these writes marks the bill as edited.
        super.afterBindData(e);
        autoLoadScenepurorg();
        // 设置单据状态
        this.setBillStatus();
        // 来源为采购申请且价税合计为0时重新计算
        calTaxFromK3cloud();
        // 清除数据变更标记
        getModel().setDataChanged(false);
    }

    /**
     * 来源单据类型为PUR_Requisition且价税合计为0时，按数量重新计算金额
     */
    public void calTaxFromK3cloud() {
        // Only bills with srcbilltype "PUR_Requisition" and a sumtaxamount that compares equal to
        // zero are recalculated; compareTo makes 0.00 match as well. The header currency is copied
        // into curr before Cal4DynamicObj.calByQty recomputes the entry amounts from quantities.
        String srcbilltype = (String) getModel().getValue("srcbilltype");
        if (!"PUR_Requisition".equals(srcbilltype)) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        BigDecimal sumAmount = (BigDecimal) dataEntity.get("sumtaxamount");
        if (BigDecimal.ZERO.compareTo(sumAmount) == 0) {
            dataEntity.set("curr",dataEntity.get("currency"));
            Cal4DynamicObj.calByQty(dataEntity, "entryentity");
            this.getView().updateView("sumtaxamount");
            this.getView().updateView("sumamount");
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // srctype2 is filtered by the header sourcing method, and srcflowconfig by the current
        // row's purtype. Any other key, such as category, gets no filter.
        String key = e.getProperty().getName();
        switch (key) {
            case "srctype2":
                setSrctype2Select(e);
                break;
            case "srcflowconfig":
                setSrctypeSelect(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Both steps run before data binding, so buttons are hidden or shown before the form is
        // displayed.
        hideSomeButton();
        setButtonVisible();
    }

    /**
     * 根据采购类型设置寻源按钮是否可见
     */
    private void setButtonVisible() {
        // Collects the distinct purtype numbers of the "entry" rows and skips rows with no
        // purtype. For example, rows typed X, X and empty give {X}, so only the sourcing buttons
        // mapped from X stay visible.
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entry");
        Set<String> purTypes = rows.stream().map(row -> Optional.ofNullable(row.getDynamicObject("purtype"))
                .map(type -> type.getString("number")).orElse(null)).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<String> opKeys = SourceTypeEnums.getOperateKeysByValues(purTypes);
        // 分录中有对应采购类型的寻源按钮设置为可见
        for (String opKey : opKeys) {
            getView().setVisible(Boolean.TRUE, opKey);
        }
        // 其余寻源按钮设置为不可见
        Set<String> opKeysAll = SourceTypeEnums.getOperateKeysByValues(null);
        opKeysAll.removeAll(opKeys);
        for (String opKey : opKeysAll) {
            getView().setVisible(Boolean.FALSE, opKey);
        }
    }

    /**
     * Each key's control is cast to FieldEdit, so every key passed here must name a field control.
     */
    private void setMustInput(boolean isMustInput, String... keys) {
        for (String key : keys) {
            FieldEdit edit = this.getControl(key);
            edit.setMustInput(isMustInput);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Post-processing runs only when an operation result exists and reports success. A failed
        // or result-less operation changes nothing.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            Set<String> sourceTypeSet = SourceTypeUtils.getAllSourceTypeKey();
            if (sourceTypeSet.contains(operateKey)) { // 寻源操作
                SrcDemandUtils.afterPushOperation(args, getView());
            } else if (operateKey.equals("audit")) {
                // After a successful audit a tip is shown, then the form runs refresh to reload
                // the audited bill.
                SrcPushProjectUtils.showTipsAfterDemandAudit(getView(), args);
                // 刷新页面
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 父页面为寻源确认单时隐藏部分按钮
     */
    public void hideSomeButton() {
        // Looks up the parent page without its plugins. When there is no parent view, every button
        // stays as it is.
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        if ("src_decisioncfm".equals(parentView.getEntityId())) {
            getView().setVisible(Boolean.FALSE, "baritemap1", "initiatechange");
        }
    }

    /**
     * 按当前分录采购类型过滤寻源流程
     */
    private void setSrctypeSelect(BeforeF7SelectEvent evt) {
        //当前分录采购类型
        int curInx = this.getModel().getEntryCurrentRowIndex("entry");
        // The purtype of the current "entry" row drives the filter. With no purtype the method
        // returns early and the picker opens unfiltered.
        DynamicObject sourcetype = (DynamicObject) this.getModel().getValue("purtype", curInx);
        if (sourcetype == null) {
            return;
        }
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("sourcetype", sourcetype.getPkValue());
        paramMap.put("ismustinput", "1");
        SchemeFilterUtils.setSchemeF7Filter(evt, getModel().getDataEntity(), "src_project_srctype_filter", paramMap);
    }

    /**
     * 按单头寻源方式过滤
     */
    private void setSrctype2Select(BeforeF7SelectEvent evt) {
        Map<String, Object> paramMap = new HashMap<>(2);
        // Unlike setSrctypeSelect, there is no empty check here, so the header sourcetype2 id goes
        // into the filter as read.
        long sourcetypeId = getModel().getDataEntity().getLong("sourcetype2.id");
        paramMap.put("sourcetype", sourcetypeId);
        paramMap.put("ismustinput", "1");
        SchemeFilterUtils.setSchemeF7Filter(evt, getModel().getDataEntity(), "src_project_srctype_filter", paramMap);
    }

    /**
     * 将单头组织带入当前分录的场景采购组织
     */
    private void autoLoadScenepurorg() {
        IDataModel model = this.getModel();
        // Nothing happens when the entry has no rows or the header has no org. Otherwise the org
        // is wrapped in a new collection and written into scenepurorg of the current row only.
        DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection("entry");
        if (rows == null || rows.size() == 0) {
            return;
        }
        DynamicObject purorg = (DynamicObject) model.getValue("org");
        if (null == purorg) {
            return;
        }
        int index = model.getEntryCurrentRowIndex("entry");
        DynamicObjectCollection dycols = new DynamicObjectCollection();
        dycols.add(purorg);
        model.setValue("scenepurorg", dycols, index);
    }

    /**
     * 设置单据状态
     */
    private void setBillStatus() {
        // The whole step is skipped when the entity has no billstatus property. In view mode the
        // bill shows as VIEW whatever its status. Otherwise "A" gives EDIT for a bill read from
        // the database and ADDNEW for a new one, "B" gives SUBMIT and "C" gives AUDIT. Any other
        // value leaves the status untouched.
        IDataEntityProperty property = getModel().getProperty("billstatus");
        if (property != null) {
            // 查看时，设置状态
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
            } else {
                // 暂存状态下按是否来自数据库区分编辑与新增
                String value = (String) getModel().getValue("billstatus");
                if ("A".equals(value)) {
                    boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    if (bFromDb) {
                        ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                    } else {
                        ((IBillView) this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
                    }
                } else if ("B".equals(value)) {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.SUBMIT);
                } else if ("C".equals(value)) {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.AUDIT);
                }
            }
        }
    }

    /**
     * 更新参考价并刷新分录
     */
    public void updateReferPrice() {
        // Prices are updated on the full data entity with entries loaded. The entry grid is then
        // refreshed so the new values show.
        DynamicObject obj = this.getModel().getDataEntity(true);
        SrcDemandUtils.updateReferPrice(obj);
        this.getView().updateView("entryentity");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Packs the view and the click event into a context. It then runs the extension plugins
        // registered under SrcPurListHyperlinkHandler's simple name.
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setHyperLinkClickEvent(evt);
        ExtPluginFactory.executeExtplugin(SrcPurListHyperlinkHandler.class.getSimpleName(), context, true);
    }

    /**
     * One calculator per plugin instance, shared by every propertyChanged call.
     */
    private ICal cal = new SrcCalImpl();
}
