/*
 * Backs a purchase-list component form that is embedded in a parent bill, such as a sourcing
 * project, compare, decision, negotiate, tender or quote bill, and keeps its entry rows in step
 * with that parent. Before binding it loads header currency, order ratio and the multi-package
 * flag from the parent. After binding it sets toolbar visibility and flags, then replaces the
 * entry rows with data returned by an extension plugin keyed by the parent's id, filling main rows
 * first and their sub-entries second. At edit time it guards row adds and deletes with the isnew,
 * isdecision and issrc flags and passes pricing changes to a shared calculator. Save and submit
 * prune rows, refresh reference prices and check the source list. Most handlers read the parent
 * view's entity id and return early when there is no parent view.
 */
package kd.scm.src.formplugin.edit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.LowTimer;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.cal.ICal;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.GridColorStyleData;
import kd.scm.pds.common.util.GridColorStyleUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.SrcCalImpl;
import kd.scm.src.common.extplugin.purlist.SrcPurlistLoadDataHandle;
import kd.scm.src.common.hyperlink.SrcPurListHyperlinkHandler;
import kd.scm.src.common.util.SrcDecisionUtil;
import kd.scm.src.common.util.SrcNegotiateUtil;
import kd.scm.src.common.util.SrcProjectUtil;
import kd.scm.src.common.util.SrcPurListUtil;
import kd.scm.src.common.util.SrcQuickPurUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 采购清单编辑页面
 */

@SdkPublic
public class SrcPurListComptpEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Used for load-progress messages, while timings go through BizLog.
     */
    private static Log log = LogFactory.getLog(SrcPurListComptpEdit.class);
    /**
     * Shared calculator for this plugin instance; propertyChanged passes every non-sub-entry
     * change on entryentity to it unless the import flag is cached.
     */
    private ICal cal = new SrcCalImpl();

    @Override
    public void initialize() {
        // Stored as the string "false" in the page cache during initialize, before any data is
        // created or bound, so it is already in place for every later handler on this page.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only has an effect when the form was opened with the isFromQuoTool custom parameter;
        // otherwise createDataByQuoTool returns at once.
        createDataByQuoTool();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each F7 listener is added only when its control exists on this form, so forms without an
        // area or supplier field still register the rest.
        BasedataEdit areaEdit = this.getView().getControl("area");
        if (null != areaEdit) {
            areaEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplier = this.getView().getControl("supplier");
        if (null != supplier) {
            supplier.addBeforeF7SelectListener(this);
        }
        // The entry grid is expected on every form this plugin serves; its hyperlink clicks are
        // routed to hyperLinkClick.
        EntryGrid entry = this.getControl("entryentity");
        entry.addHyperClickListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String keyName = beforeF7SelectEvent.getProperty().getName();
        switch (keyName) {
            case "area":
                setAreaSelect(beforeF7SelectEvent);
                break;
            case "supplier":
                // The supplier filter is only adjusted when the component sits inside a parent
                // view.
                IFormView parentView = getView().getParentView();
                if (parentView == null) {
                    return;
                }
                int row = beforeF7SelectEvent.getRow();
                // The supplier type comes from the same row whose F7 is opening; only the
                // "bd_supplier" type gets the show-all filter, and other types keep the default
                // list.
                String supplierType = getModel().getEntryRowEntity("entryentity", row).getString("suppliertype");
                if ("bd_supplier".equals(supplierType)) {
                    SupplierFilterUtils.addShowAllSupFilter(beforeF7SelectEvent);
                }
                break;
        }
    }

    private void setAreaSelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        int row = beforeF7SelectEvent.getRow();
        // Reads the district of the row whose area F7 is opening and returns when none is set.
        DynamicObject districtObj = getModel().getEntryRowEntity("entryentity", row)
                .getDynamicObject("district");

        if (districtObj == null) {
            return;
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // issrc is set by setIsSrc from the parent app: true under the "src" app and false under
        // "tnd".
        Boolean issrc = (Boolean) getModel().getValue("issrc");
        // Outside the sourcing app, each row added to entryentity is flagged isnew so that
        // beforeDeleteRow will later let the user delete it.
        if (StringUtils.equals("entryentity", e.getEntryProp().getName()) && !issrc) {
            int rowIndex = 0;
            RowDataEntity[] rowData = e.getRowDataEntities();
            // A single add can report several rows; each one is flagged at the model row index the
            // event gives.
            for (int i = 0; i < rowData.length; i++) {
                rowIndex = rowData[i].getRowIndex();
                this.getModel().setValue("isnew", Boolean.TRUE, rowIndex);
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if (!StringUtils.equals("entryentity", e.getEntryProp().getName())) {
            return;
        }
        // The first pass checks every selected row, and one decided row cancels the whole delete.
        // For example, selecting rows 1 and 4 with row 4 decided removes neither.
        int[] rowIndexs = e.getRowIndexs();
        for (int index : rowIndexs) {
            boolean isDecision = (Boolean) this.getModel().getValue("isdecision", index);
            if (isDecision) {
                this.getView().showMessage(ResManager.loadKDString("不允许删除已定标分录。", "SrcPurListComptpEdit_14", "scm-src-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
        // A quick purchase from a decision bill skips the isnew check, so any undecided row may be
        // deleted.
        if (SrcQuickPurUtil.isQuickPurchase(this.getView(), Collections.singletonList("src_decision"))) {
            return;
        }
        // Outside the sourcing app only rows this user added may go. For example, with issrc
        // false, rows 0 (isnew true) and 2 (isnew false) selected cancels the delete and keeps
        // both rows.
        Boolean issrc = (Boolean) this.getModel().getValue("issrc");
        for (int index : rowIndexs) {
            Boolean isnew = (Boolean) this.getModel().getValue("isnew", index);
            if (!isnew && !issrc) {
                this.getView().showMessage(ResManager.loadKDString("仅能删除自己新增的标的。", "SrcPurListComptpEdit_0",
                        "scm-src-formplugin", new Object[0]));

                e.setCancel(true);
                return;
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Times the binding steps in milliseconds for the two log lines below.
        LowTimer timer = new LowTimer();
        // Visibility and the header flags are set first; loadCompData then replaces the entry
        // rows, so the per-row loccurr from setCurr applies only to the rows present before the
        // reload.
        setVisible();
        this.setIsSrc();
        this.setManagetype();
        this.setIsAdd();
        this.setIsOffLine();
        this.setCurr();

        // The isFromQuoTool_refer parameter marks an opening from the quote tool, in which case
        // the advanced entry toolbar is hidden.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object isFromQuoToolRefer = params.get("isFromQuoTool_refer");
        if (isFromQuoToolRefer != null) {
            this.getView().setVisible(Boolean.FALSE, "advcontoolbarap");
        }
        BizLog.log("###afterbinddata costtime:" + timer.msValue());
        // The timer is reset so the second log line covers only loadCompData.
        timer.reset();
        loadCompData();
        // Values written while binding and loading are not meant as user edits, so the model is
        // marked unchanged afterwards.
        getModel().setDataChanged(false);
        BizLog.log("###afterbinddata loadCompData costtime:" + timer.msValue());
    }

    private void setIsOffLine() {
        // The offline and online choice needs the parent's source type and its source class; when
        // either is missing, negotiatetype and origin keep their loaded values.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        DynamicObject data = parentView.getModel().getDataEntity();

        DynamicObject srcType = null;
        // Any exception while reading srctype from the parent is treated the same as a missing
        // source type.
        try {
            srcType = data.getDynamicObject("srctype");
        } catch (Exception e) {
        }

        if (null == srcType) {
            return;
        }
        DynamicObject sourceClass = srcType.getDynamicObject("sourceclass");
        if (null == sourceClass) {
            return;
        }
        String srcClassNumber = sourceClass.getString("number");
        IDataModel model = getModel();
        // Source class number C011402 gives the offline purchase-list negotiate type with origin
        // "3"; any other number gives online with origin "1".
        if ("C011402".equals(srcClassNumber)) {
            model.setValue("negotiatetype", SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue());
            model.setValue("origin", "3");
        } else {
            model.setValue("negotiatetype", SrcNegotiatetypeEnums.ONLINE.getValue());
            model.setValue("origin", "1");
        }

    }

    /**
     * 寻源项目的管理分类 在采购清单中予以保存
     */
    private void setManagetype() {
        // With no parent view the managetype field is left as loaded.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String parentEntityId = parentView.getEntityId();

        // Under a src_purlist or src_project parent the value is copied from the parent header.
        // Under any other parent it comes from the project referenced on this component's own
        // header, and stays unchanged when that project is empty.
        if (!"src_purlist".equals(parentEntityId) && !"src_project".equals(parentEntityId)) {
            Object project = getModel().getValue("project");
            if (Objects.nonNull(project)) {
                String managetype = ((DynamicObject) project).getString("managetype");
                getModel().setValue("managetype", managetype);
            }
        } else {
            Object managetype = parentView.getModel().getValue("managetype");
            getModel().setValue("managetype", managetype);

        }
    }


    private void setIsMultiPackage() {
        // Called from beforeBindData. Under a form-designer parent the flag is left alone.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        String entityId = parentView.getEntityId();
        if ("ide_formdesigner".equals(entityId)) {
            return;
        }
        DynamicObject parentObj = parentView.getModel().getDataEntity();
        // An unaudited src_purlist or src_project parent always forces multi-package on. An
        // audited one falls to the else branch and copies the parent's own ismultipackage.
        if (("src_purlist".equals(entityId) || "src_project".equals(entityId)) && !BillStatusEnum.AUDIT.getVal().equals(parentObj.getString("billstatus"))) {
            Boolean isMultiPackage = Boolean.TRUE;
            this.getModel().setValue("ismultipackage", isMultiPackage);
        } else {
            IDataModel model = getModel();
            // The flag is first reset to false, so it stays false if reading the parent's value
            // throws.
            model.setValue("ismultipackage", Boolean.FALSE);
            try {
                // Negotiate, tender and quote bills hold the flag on their project, so it is read
                // through the project reference; other parents hold it on their own header.
                if (Objects.equals("src_negotiatebill", entityId) || Objects.equals("tnd_tenderbill", entityId)
                        || Objects.equals("tnd_quotebill", entityId)) {
                    model.setValue("ismultipackage", parentObj.getBoolean("project.ismultipackage"));
                } else {
                    model.setValue("ismultipackage", parentObj.getBoolean("ismultipackage"));
                }
            } catch (Exception e) {
                BizLog.log("###setIsMultiPackage setValeException:" + e.getMessage());
            }
        }

    }

    /**
     * Parents from apps other than "src" and "tnd" leave issrc as loaded.
     */
    public void setIsSrc() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String appId = parentView.getModel().getDataEntityType().getAppId();
        if (appId.equals("src")) {
            getModel().setValue("issrc", Boolean.TRUE);
        } else if (appId.equals("tnd")) {
            getModel().setValue("issrc", Boolean.FALSE);
        }
    }

    /**
     * isadd is copied only from src_purlist, tnd_quotebill and tnd_tenderbill parents; under any
     * other parent it keeps its loaded value.
     */
    public void setIsAdd() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String entityId = parentView.getEntityId();
        if (entityId.equals("src_purlist") || entityId.equals("tnd_quotebill")
                || entityId.equals("tnd_tenderbill")) {
            Boolean isadd = (Boolean) parentView.getModel().getValue("isadd");
            this.getView().getModel().setValue("isadd", isadd);
        }
    }

    public void setCurr() {
        // Collection order matches model row order, so i is used directly as the row index. Rows
        // without a project, or whose project has no currency, keep their loccurr.
        DynamicObject obj = getModel().getDataEntity(true);
        DynamicObjectCollection cols = obj.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject col = cols.get(i);
            DynamicObject project = col.getDynamicObject("project");
            if (null != project) {
                DynamicObject curr = project.getDynamicObject("currency");
                if (null != curr) {
                    this.getModel().setValue("loccurr", curr.getPkValue(), i);
                }
            }
        }
    }

    /**
     * 加载组件数据
     */
    protected void loadCompData() {
        log.info("SrcPurListComptpEdit start loadCompData.");
        // Reloads the rows only when the parent's template has isattachpurlist set and the parent
        // has a nonzero primary key; any failed check returns and leaves the current rows.
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        String pageId = parentView.getPageId();
        // The parent view is looked up again in the current session by its page id, and a null
        // result ends the load.
        parentView = SessionManager.getCurrent().getView(pageId);
        if (null == parentView) {
            return;
        }
        String entityKey = parentView.getEntityId();
        // Compare and decision parents only add a log line here; the load continues for them like
        // any other parent.
        if (entityKey.equals("src_compare") || entityKey.equals("src_decision")) {
            BizLog.log(String.format(ResManager.loadKDString("父页面标识：%1$s", "SrcPurListComptpEdit_12", "scm-src-formplugin", new Object[0]), entityKey));
        }
        DynamicObject templateDy = null;
        try {
            // A parent whose template value is missing or not a DynamicObject ends the load. An
            // exception while reading it is logged as a parent without a template.
            Object template = parentView.getModel().getValue("template");
            if (null == template || !(template instanceof DynamicObject)) {
                return;
            }
            templateDy = (DynamicObject) template;
        } catch (Exception e) {
            BizLog.log(ResManager.loadKDString("父页面单据没有模板。", "SrcPurListComptpEdit_2", "scm-src-formplugin", new Object[0]));
            return;
        }
        if (!templateDy.getBoolean("isattachpurlist")) {
            return;
        }
        Long projectId = (Long) parentView.getModel().getDataEntity().getPkValue();
        // A primary key of 0 ends the load before any query is made.
        if (projectId == 0) {
            return;
        }

        // Always a one-element array that holds the parent's primary key.
        Object[] projectIds = this.getProjectIds(parentView);
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("SrcPurListComptpEdit projectIds:");
        logMsg.append(Arrays.toString(projectIds));
        log.info(logMsg.toString());

        // The component's own entity id picks the target entry: src_purlist_item loads itementity,
        // and every other component loads entryentity.
        String compKey = this.getView().getEntityId();
        this.setCompData(compKey, projectIds);
    }

    /**
     * 报价工具分发数据加载组件数据
     */
    public void createDataByQuoTool() {
        // Loads rows for a form opened from the quote tool. The project id is read from the
        // parent's projectid field rather than from its primary key.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object isFromQuoTool = params.get("isFromQuoTool");
        if (null == isFromQuoTool) {
            return;
        }

        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        String pageId = parentView.getPageId();
        // The parent is fetched again from the session by page id, as in loadCompData.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        Object projectId = view.getModel().getValue("projectid");

        String compKey = this.getView().getEntityId();
        this.setCompData(compKey, projectId);
    }

    /**
     * Builds the rows in a TableValueSetter, creates them in one batch, then fills each row's
     * sub-entries.
     */
    private void setCompData(String compKey, Object[] parentIds) {
        IFormView view = getView();
        if (null == view) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        String entryKey = getCompEntryKey(compKey);

        // Parents outside the three tnd bills pass a flow-config gate and have their target entry
        // cleared. Inside the three tnd bills neither happens, so the new rows are created after
        // any rows already present.
        if (!getShowPurlistInfoBill().contains(getView().getParentView().getEntityId())) {
            DynamicObject billObj = getView().getParentView().getModel().getDataEntity(true);
            long sourceFlowId = SrmCommonUtil.getPkValue(getView().getParentView().getModel().getDataEntity(true).getDynamicObject("srctype"));
            // Reads the flow-config flag isShowPurlistInfoBeforeBizOpe for the parent's source
            // type, with false as the default when it is unset.
            boolean isShowPurlistInfoBeforeBizOpe = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isShowPurlistInfoBeforeBizOpe", false, SrmCommonUtil.getPkValue(billObj)));
            // When that flag is on and the project has not been opened for business, the existing
            // rows are kept and nothing is loaded.
            if (isShowPurlistInfoBeforeBizOpe && !hasBizOpen(parentIds)) {
                return;
            }

            model.deleteEntryData(entryKey);
        }

        EntryGrid entryGrid = (EntryGrid) view.getControl(entryKey);
        if (null == entryGrid) {
            return;
        }
        // Only the field keys shown in the grid are copied from the source rows.
        List<String> properties = DynamicObjectUtil.getContainerProperties(entryGrid);
        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        // The map is keyed by source entry id as a string and returns the source row for each key.
        // A null map becomes empty, which creates zero rows but still runs the update and
        // sub-entry steps.
        Map<String, DynamicObject> entryId_entryMap = getComponetDataMap(compKey, parentIds);
        if (null == entryId_entryMap) {
            entryId_entryMap = new HashMap<>(1);
        }

        assert null != entryId_entryMap;
        // i counts only non-null rows, so setter indexes stay contiguous. For example, three
        // entries with a null middle value fill rows 0 and 1.
        for (Map.Entry<String, DynamicObject> entryMap : entryId_entryMap.entrySet()) {
            DynamicObject col = entryMap.getValue();
            if (null == col) {
                continue;
            }
            SrcPurListUtil.setCompData(ts, entryMap, properties, i);
            i++;
        }
        log.info("SrcPurListComptpEdit loadDataSize:" + ts.getCount());
        // Rows are created inside beginInit and endInit so the batch runs in the model's init mode
        // rather than as user edits; updateView then redraws the grid.
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, ts);
        model.endInit();
        this.getView().updateView(entryKey);

        // Sub-entries are filled after the main rows exist, because each created row is matched
        // back to its source through srcentryid.
        setSubEntryGridData(entryId_entryMap, entryGrid, ts.getCount());

        if (!compKey.equals("src_purlist_item")) {
        }
    }

    private static Set<String> getShowPurlistInfoBill() {
        // A new set is built on each call. These parents skip the flow-config gate and the
        // clearing of the entry in setCompData.
        Set<String> billSet = new HashSet<>(8);
        billSet.add("tnd_project");
        billSet.add("tnd_tenderbill");
        billSet.add("tnd_quotebill");
        return billSet;
    }

    public void setSubEntryGridData(Map<String, DynamicObject> entryId_entryMap, EntryGrid entryGrid, int rowCount) {
        // Matches each created row to its source row through the String form of srcentryid, the
        // same key form the map uses.
        List<String> subEntryKeyList = entryGrid.getSubEntryGrids();
        boolean hasSubEntryData = false;
        StringBuilder logMsg = new StringBuilder();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            Object srcEntryId = this.getModel().getValue("srcentryid", rowIndex);
            DynamicObject rowObj = entryId_entryMap.get(String.valueOf(srcEntryId));
            if (null == rowObj) {
                continue;
            }
            // Selecting the parent row makes it the current row, and setSubVal's delete and batch
            // create then work on that row's sub-entry. Source rows with empty sub-collections are
            // skipped.
            for (String subEntryKey : subEntryKeyList) {
                DynamicObjectCollection subEntryCols = rowObj.getDynamicObjectCollection(subEntryKey);
                if (subEntryCols.isEmpty()) {
                    continue;
                }
                hasSubEntryData = true;
                entryGrid.selectRows(rowIndex);
                this.setSubVal(subEntryKey, subEntryCols, logMsg);

            }
        }
        // Property-copy failures from every row are gathered into one log line.
        log.info(logMsg.length() == 0 ? "###set subVal:" : logMsg.toString());
        // The selection is cleared only when some row was selected above.
        if (hasSubEntryData) {
            entryGrid.selectRows(-1);
        }
    }

    private void setSubVal(String subEntryKey, DynamicObjectCollection subEntryCols, StringBuilder logMsg) {
        // Clears the current parent row's sub-entry and rebuilds it from the source collection,
        // one setter row per source sub-row.
        SubEntryGrid subEntryGrid = (SubEntryGrid) this.getControl(subEntryKey);
        List<String> subProperties = DynamicObjectUtil.getContainerProperties(subEntryGrid);
        TableValueSetter ts = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(subEntryKey);
        for (int index = 0; index < subEntryCols.size(); index++) {
            DynamicObject subCol = subEntryCols.get(index);
            for (String pro : subProperties) {
                // Keys shown in the sub-grid but absent from the source row's type are skipped.
                DynamicProperty property = subCol.getDynamicObjectType().getProperty(pro);
                if (null == property) {
                    continue;
                }
                try {
                    Object proVal = subCol.get(pro);
                    // Base-data values are written as their primary key, and plain values as they
                    // are.
                    if (proVal instanceof DynamicObject) {
                        ts.set(pro, ((DynamicObject) proVal).getPkValue(), index);
                    } else {
                        ts.set(pro, proVal, index);
                    }
                } catch (Exception e) {
                    // A failure on one property is logged and the remaining properties and rows
                    // are still copied.
                    logMsg.append("###set property exception：").append(e.getMessage()).append('；');
                }
            }
        }
        model.beginInit();
        model.batchCreateNewEntryRow(subEntryKey, ts);
        model.endInit();
        this.getView().updateView(subEntryKey);
    }

    public boolean hasBizOpen(Object[] projectIds) {
        // More than one id counts as opened without a query. Exactly one id is checked through
        // SrcProjectUtil, so the array must hold at least one element.
        if (projectIds.length > 1) {
            return true;
        }
        return SrcProjectUtil.hasBizOpen(projectIds[0]);
    }

    public void setGridColor(Set<String> purlistIds) {
        // Rows of entryentity whose purlist value is in purlistIds get the grey background
        // #eaebef.
        GridColorStyleData styleData = new GridColorStyleData();
        styleData.setView(getView());
        styleData.setEntryName("entryentity");
        styleData.setFieldName("purlist");
        styleData.setCondition(purlistIds);
        styleData.setBackColor("#eaebef");
        GridColorStyleUtils.setGridRowColor(styleData);
    }

    private String getCompEntryKey(String compKey) {
        // src_purlist_item is the only component that maps to itementity.
        if ("src_purlist_item".equals(compKey)) {
            return "itementity";
        }
        return "entryentity";
    }

    private void setCompData(String compKey, Object parentId) {
        // Wraps the single id from the quote-tool path so both callers share one loading routine.
        setCompData(compKey, new Object[]{parentId});
    }

    private Map<String, DynamicObject> getComponetDataMap(String compKey, Object[] parentIds) {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }
        // An extension registered under "SrcPurlistLoadDataHandle" takes precedence; otherwise the
        // default handler is used.
        Object extPluginInstance = ExtPluginFactory.getInstance()
                .getExtPluginInstance("SrcPurlistLoadDataHandle");
        if (null == extPluginInstance) {
            extPluginInstance = new SrcPurlistLoadDataHandle();
        }
        ExtPluginContext context = new ExtPluginContext();
        // The context carries the parent entity key, this component's full data entity and entity
        // id, and the parent's "id" as the project id.
        context.setPentitykey(parentView.getEntityId());
        context.setCompObj(getModel().getDataEntity(true));
        context.setEntityId(getView().getEntityId());
        context.setProjectId((Long) parentView.getModel().getDataEntity().getLong("id"));
        Result<Map<String, DynamicObject>> result = ((IExtPluginHandler) extPluginInstance).processToReuslt(context);
        // Whatever map the handler returns is passed back; setCompData turns a null into an empty
        // map.
        return result.getData();
    }

    private Object[] getProjectIds(IFormView view) {
        // Always a one-element array holding the view's primary key.
        Long projectId = (Long) view.getModel().getDataEntity().getPkValue();
        return new Object[]{projectId};
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Header currency and the multi-package flag are set before binding, so the bound controls
        // show them on first display.
        super.beforeBindData(e);
        LowTimer timer = new LowTimer();
        setHeadData();
        setIsMultiPackage();
        BizLog.log("###beforebinddata costtime:" + timer.msValue());
    }

    private void setHeadData() {
        // Without a parent view the header currency and order ratio stay as loaded.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // 从报价工具界面传递过来的参数
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object isFromQuoTool = params.get("isFromQuoTool");

        Object pkVal = null;
        String entityKey = parentView.getEntityId();
        // The project id comes from the parent's projectid field for the quote tool, from the
        // parent's project reference for negotiate, tender and quote bills, and from the parent's
        // own key otherwise. For example, a src_negotiatebill whose project key is 1001 queries
        // src_project_base with id 1001.
        if (null != isFromQuoTool) {
            pkVal = parentView.getModel().getValue("projectid");
        } else if ("tnd_quotebill".equals(entityKey) || "tnd_tenderbill".equals(entityKey) || "tnd_negotiatebill".equals(entityKey)
                || "src_negotiatebill".equals(entityKey)) {
            pkVal = SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity().getDynamicObject("project"));
        } else {
            pkVal = parentView.getModel().getDataEntity().getPkValue();
        }

        if (null == pkVal) {
            return;
        }
        // The key is parsed from its text form, so it must be a numeric value.
        QFilter filter = new QFilter("id", "=", Long.parseLong(pkVal.toString()));
        DynamicObject projectObj = QueryServiceHelper
                .queryOne("src_project_base", "currency,taxtype", new QFilter[]{filter});
        // When no project row matches, both curr and orderratioresult keep their loaded values.
        if (null == projectObj) {
            return;
        }
        IDataModel model = getModel();
        // orderratioresult takes the "orderratio" parameter as text, and falls back to "1" when
        // object2String has no value to convert.
        model.setValue("curr", projectObj.get("currency"));
        model.setValue("orderratioresult",
                PdsCommonUtils.object2String(ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio"), "1"));


    }

    /**
     * 按来源对象的物料分类过滤品类F7
     *
     * @param beforeF7SelectEvent
     * @param sourceObj
     */
    public void setCategorySelect(BeforeF7SelectEvent beforeF7SelectEvent, DynamicObject sourceObj) {
        // The category list is narrowed to the ids at the two category paths of the source object,
        // joined with OR, so either category may be chosen.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter()
                .getShowParameter();
        QFilter qFilter = ((new QFilter("id", "=", sourceObj.get("entryentitynotyear.category2.id")))
                .or(new QFilter("id", "=", sourceObj.get("entryentityyear.category3.id"))));
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Edits inside subentryentity never reach the calculator.
        if (Objects.equals(e.getProperty().getParent().getName(), "subentryentity")) {
            return;
        }
        String propertyName = e.getProperty().getName();
        IDataModel model = getModel();
        for (int i = 0; i < e.getChangeSet().length; i++) {
            // A single event can carry several changed rows for one property, and each is handled
            // with the same property name.
            int rowIndex = e.getChangeSet()[i].getRowIndex();
            int currRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            // A change to a pricing field on a row other than the current one selects that row
            // first, so the recalculation below works on the changed row. Each change in the set
            // gives its row index in turn.
            if (rowIndex >= 0 && currRowIndex != rowIndex) {
                List<String> calProList = this.getCalProList();
                if (calProList.contains(propertyName)) {
                    EntryGrid grid = this.getControl("entryentity");
                    grid.selectRows(rowIndex, true);
                }
            }
            // Any non-null value cached under "purlist_cal_by_import" turns off recalculation for
            // every change in the set.
            String calByImport = getPageCache().get("purlist_cal_by_import");
            if (null == calByImport) {
                cal.proChanged(model, "entryentity", propertyName);
            }
        }
    }

    private List<String> getCalProList() {
        // Pricing and quantity fields whose change on a non-current row makes that row current
        // before recalculation; the list is rebuilt on each call.
        List<String> calProList = new ArrayList<>();
        calProList.add("price_uom");
        calProList.add("currency");
        calProList.add("price");
        calProList.add("taxprice");
        calProList.add("actprice");
        calProList.add("acttaxprice");
        calProList.add("amount");
        calProList.add("taxamount");
        calProList.add("tax");
        calProList.add("dctrate");
        calProList.add("dctamount");
        calProList.add("taxrate");
        calProList.add("qty");
        return calProList;
    }

    private void setVisible() {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        String formId = parentView.getFormShowParameter().getFormId();
        // parentid on this component's header is passed, together with the parent's form id, to
        // SrcNegotiateUtil.isAudit.
        long parentId = getModel().getDataEntity().getLong("parentid");
        DynamicObject parentData = parentView.getModel().getDataEntity();
        // The negotiate buttons start hidden and each case below decides whether to show them
        // again; parents not listed keep them hidden.
        view.setVisible(false, "addnegbill", "createnegbill");
        view.setVisible(false, "viewnegbill");
        switch (formId) {
            // Compare, compete and scorer-task parents hide the row-editing and import tools, and
            // show the negotiate buttons only while isAudit is false.
            case "src_compare":
            case "src_compete":
                view.setVisible(Boolean.FALSE, "addentry", "deleteentry", "copyentryrow", "advconbaritemap1", "import",
                        "importdata", "exporttpl", "lastquotedate", "batchdiscard");
                if (!SrcNegotiateUtil.isAudit(parentId, formId)) {
                    view.setVisible(true, "addnegbill", "createnegbill");
                    view.setVisible(true, "viewnegbill");
                }
                break;
            case "src_scorertask":
                view.setVisible(Boolean.FALSE, "addentry", "deleteentry", "copyentryrow", "advconbaritemap1", "import",
                        "importdata", "exporttpl", "lastquotedate", "batchdiscard");
                if (!SrcNegotiateUtil.isAudit(parentId, formId)) {
                    view.setVisible(true, "addnegbill", "createnegbill");
                    view.setVisible(true, "viewnegbill");
                }
                break;
            // Pre-decision parents also hide the editing tools. Under source class C011402 the
            // method returns with the negotiate buttons still hidden.
            case "src_predecision":
                view.setVisible(Boolean.FALSE, "addentry", "deleteentry", "copyentryrow", "advconbaritemap1", "import",
                        "importdata", "exporttpl", "lastquotedate", "batchdiscard");
                String sourceclass = parentView.getModel().getDataEntity().getString("sourceclass.number");
                if ("C011402".equals(sourceclass)) {// 线下议价
                    return;
                }
                if (!SrcNegotiateUtil.isAudit(parentId, formId)) {
                    view.setVisible(true, "addnegbill", "createnegbill");
                    view.setVisible(true, "viewnegbill");
                }
                break;
            case "src_decision":
                // Under a decision parent, deleteentry is shown only for a public quick purchase.
                if (SrcQuickPurUtil.isPublicQuickPurchase(this.getView())) {
                    view.setVisible(true, "deleteentry");
                } else {
                    view.setVisible(false, "deleteentry");
                }
                sourceclass = parentView.getModel().getDataEntity().getString("sourceclass.number");
                if ("C011402".equals(sourceclass)) {
                    return;
                }
                // A confirmed decision shows the negotiate buttons only when the parent's source
                // type is negotiable, while an unconfirmed one always shows them.
                if (SrcDecisionUtil.isDecisionConfirm(getModel().getDataEntity(), true)) {
                    if (parentView.getModel().getDataEntity().getBoolean("srctype.isnegotiable")) {
                        view.setVisible(true, "addnegbill", "createnegbill");
                        view.setVisible(true, "viewnegbill");
                    }
                } else {
                    view.setVisible(true, "addnegbill", "createnegbill");
                    view.setVisible(true, "viewnegbill");
                }
                break;
            // Negotiate bills keep row deletion but hide adding, copying and import, and show the
            // history price and previous amount columns.
            case "src_negotiatebill":
                view.setVisible(Boolean.FALSE, "addentry", "copyentryrow", "advconbaritemap1", "import", "exporttpl");
                view.setVisible(Boolean.TRUE, "historyprice", "historytaxprice", "preamount", "pretaxamount");
                break;
            case "tnd_quotebill":
                view.setVisible(Boolean.TRUE, "historyprice", "historytaxprice", "preamount", "pretaxamount");
                String billStatus = parentData.getString("billstatus");
                // A quote bill in status "C" also hides the import and template-export buttons.
                if (StringUtils.equals("C", billStatus)) {
                    view.setVisible(Boolean.FALSE, "importdata", "exporttpl");
                }

                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperation) {
        // Acts only on save and submit, and only when the form sits inside a parent view.
        super.beforeDoOperation(beforeDoOperation);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String operateKey = ((AbstractOperate) beforeDoOperation.getSource()).getOperateKey();
        if ("submit".equals(operateKey) || "save".equals(operateKey)) {
            // entityKey is read from the parent view before it is fetched again from the session,
            // and it drives every parent check that follows.
            String entityKey = parentView.getEntityId();
            if (!"src_decision".equals(entityKey)) {
                // Rows are pruned for every parent except a decision bill before the save runs.
                deleteInvalidRows(getModel().getDataEntity(true));// 删除空物料名称的行
            }
            if ("src_project".equals(parentView.getEntityId()) || "src_purlist".equals(parentView.getEntityId())) {
                // Reference prices are refreshed only under project or purchase-list parents.
                updateReferPrice();
            }
            String pageId = parentView.getPageId();
            parentView = SessionManager.getCurrent().getView(pageId);
            if (null == parentView) {
                return;
            }
            if ("submit".equals(operateKey)) {
                String compEntityKey = getView().getEntityId();
                // Only a src_purlist parent is checked. An empty entry there cancels submit,
                // except when the component is src_purlist_item, and the message names the
                // component's title.
                Boolean isNull = checkListEntry();
                Boolean isCheck = Boolean.FALSE;
                if ("src_purlist".equals(entityKey)) {
                    isCheck = Boolean.TRUE;
                }
                if (isNull && !"src_purlist_item".equals(compEntityKey) && isCheck) {
                    beforeDoOperation.setCancelMessage(
                            String.format(ResManager.loadKDString("%1$s未填写内容。", "SrcPurListComptpEdit_13", "scm-src-formplugin", new Object[0]),
                                    PdsCommonUtils.getShowCompTitle(entityKey, this.getView().getEntityId(), null)));
                    beforeDoOperation.setCancel(true);
                    return;
                }
                if (isCheck) {
                    // Reports a failure by cancelling through the event args, which carries the
                    // cancel message.
                    this.validDataBySourceList(beforeDoOperation);
                }
                String compKey = this.getView().getEntityId();
                DynamicObject billObj = getModel().getDataEntity(true);
                DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
                // Each main row is stamped with this component's entity id before submit proceeds.
                for (DynamicObject row : rows) {
                    row.set("compkey", compKey);
                }
            }
        }
    }

    protected Boolean checkListEntry() {
        // Returns TRUE when the entry collection is null or has no rows.
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        if (null == rows || rows.size() == 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @return boolean
     * @Description 按货源清单确定供应商，校验是否有标的供应商没有取到 true 校验通过
     */
    protected boolean validDataBySourceList(BeforeDoOperationEventArgs beforeDoOperation) {
        IFormView parentView = this.getView().getParentView();
        // The check applies only when the parent header has issourcesupplier set.
        if (null == parentView) {
            return true;
        }
        DynamicObject obj = parentView.getModel().getDataEntity();
        boolean isSourceSup = obj.getBoolean("issourcesupplier");
        if (!isSourceSup) {
            return true;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        Set<Long> materialIdSet = new HashSet<>();
        Map<Long, DynamicObject> matId_matObjMap = new HashMap<>();
        // Every row must have a material. The first row without one cancels with its own message
        // before any source-list query is made.
        for (DynamicObject row : rows) {
            DynamicObject material = row.getDynamicObject("material");
            if (null == material) {
                beforeDoOperation.setCancel(true);
                beforeDoOperation.setCancelMessage(ResManager.loadKDString("按货源清单取供应商标的编码不能为空。","SrcPurListComptpEdit_4", "scm-src-formplugin", new Object[0]));
                return false;
            }
            materialIdSet.add(material.getLong("id"));
            matId_matObjMap.put(material.getLong("id"), material);
        }

        // Returns one map per material, holding materialId and supplierId.
        List<Map<String, Long>> dataList = SrcPurListUtil.getPmSourceListData(obj, materialIdSet);
        StringBuilder cancelMsg = new StringBuilder();
        // An empty result yields one message covering all rows.
        if (dataList.size() == 0) {
            cancelMsg.append(ResManager.loadKDString("全部标的没有取到货源清单供应商。", "SrcPurListComptpEdit_5","scm-src-formplugin", new Object[0]));
        } else {
            for (Map<String, Long> dataMap : dataList) {
                Object supplierId = dataMap.get("supplierId");
                // Any entry whose supplierId is not a Long adds one line naming its material. For
                // example, materials A and B with results {A, 5} and {B, null} cancel with a line
                // for B only.
                if (!(supplierId instanceof Long)) {
                    long matId = dataMap.get("materialId");
                    DynamicObject material = matId_matObjMap.get(matId);
                    if (null != material) {
                        cancelMsg.append(String.format(ResManager.loadKDString("标的%s没有取到货源清单供应商。",
                                "SrcPurListComptpEdit_15", "scm-src-formplugin", new Object[0]),
                                material.getString("name")));
                        cancelMsg.append('\n');
                    }
                }
            }
        }

        // Any message at all cancels the operation and returns false.
        if (cancelMsg.length() > 0) {
            beforeDoOperation.setCancel(true);
            beforeDoOperation.setCancelMessage(cancelMsg.toString());
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "addnegotiate":
                // addnegotiate opens src_compare in a new window in edit status, with the parent's
                // project id as the primary key to load.
                IFormView parentView = this.getView().getParentView();
                if (parentView == null) {
                    return;
                }
                DynamicObject project = (DynamicObject) parentView.getModel().getValue("project");
                String projectId = project.getString("id");
                openNewPage("src_compare", this.getView(), projectId);
                break;
            case "batchfillentry":
                // After a batch fill, the focused field decides which checks run: material runs
                // both, while category or unit runs only its own.
                String entryCurrentFieldKey = getModel().getEntryCurrentFieldKey("entryentity");
                switch (entryCurrentFieldKey) {
                    case "material":
                        checkMaterialAndCategory();
                        checkMaterialAndUnit();
                        break;
                    case "category":
                        checkMaterialAndCategory();
                        break;
                    case "unit":
                        checkMaterialAndUnit();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    private void checkMaterialAndUnit() {
        // i is the 1-based row number, so i - 1 is the model index. Rows missing a material or a
        // unit are skipped but still counted.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        StringBuffer stringBuffer = new StringBuffer();
        int i = 1;
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getDynamicObject("material") != null && dynamicObject.getDynamicObject("unit") != null) {
                String categoryNumberByMaterial = dynamicObject.getString("material.baseunit.number");
                String categoryNumber = dynamicObject.getString("unit.number");
                // A unit whose number differs from the material's base unit number is cleared. For
                // example, a mismatch on the third row clears the unit at index 2 and reports row
                // 3.
                if (StringUtils.equals(categoryNumberByMaterial, categoryNumber)) {
                    i++;
                    continue;
                }
                getModel().setValue("unit", null, i - 1);
                stringBuffer.append(MessageFormat.format(ResManager.loadKDString("第{0}行，物料和计量单位关系不合法。", "SrcPurListComptpEdit_10", "scm-src-formplugin", new Object[0]), i)).append('\n');
                i++;
            } else {
                i++;
            }
        }

        // All mismatches are shown together in one dialog after the loop.
        if (stringBuffer.length() > 0) {
            getView().showMessage(ResManager.loadKDString("字段关系不合法。", "SrcPurListComptpEdit_9", "scm-src-formplugin", new Object[0]),
                    String.valueOf(stringBuffer), MessageTypes.Default);
        }
    }

    private void checkMaterialAndCategory() {
        // Same pass as checkMaterialAndUnit, comparing the category number with the material's
        // group number and clearing the category on a mismatch.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        StringBuffer stringBuffer = new StringBuffer();
        int i = 1;
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getDynamicObject("material") != null && dynamicObject.getDynamicObject("category") != null) {
                String categoryNumberByMaterial = dynamicObject.getString("material.group.number");
                String categoryNumber = dynamicObject.getString("category.number");
                if (StringUtils.equals(categoryNumberByMaterial, categoryNumber)) {
                    i++;
                    continue;
                }
                getModel().setValue("category", null, i - 1);
                stringBuffer.append(MessageFormat.format(ResManager.loadKDString("第{0}行，物料和品类关系不合法。", "SrcPurListComptpEdit_11", "scm-src-formplugin", new Object[0]), i)).append('\n');
                i++;
            } else {
                i++;
            }
        }

        if (stringBuffer.length() > 0) {
            getView().showMessage(ResManager.loadKDString("字段关系不合法。", "SrcPurListComptpEdit_9", "scm-src-formplugin", new Object[0]),
                    String.valueOf(stringBuffer), MessageTypes.Default);
        }
    }

    private void openNewPage(String FormId, IFormView view, String PkId) {
        BillShowParameter formshowParameter = new BillShowParameter();
        // A blank id opens the form without a primary key.
        if (StringUtils.isNotBlank(PkId)) {
            formshowParameter.setPkId(PkId);
        }
        formshowParameter.setFormId(FormId);
        formshowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        formshowParameter.setStatus(OperationStatus.EDIT);
        view.showForm(formshowParameter);
    }

    private void deleteInvalidRows(DynamicObject billObj) {
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        // An empty or missing collection leaves the grid untouched.
        if (rows == null || rows.size() == 0) {
            return;
        }
        Iterator<DynamicObject> ite = rows.iterator();
        while (ite.hasNext()) {
            DynamicObject obj = ite.next();
            // Rows whose materialnane is null or only whitespace are removed through the iterator,
            // straight from the data collection.
            if (!(obj.getString("materialnane") == null || "".equals(obj.getString("materialnane").trim()))) {
                continue;
            }
            ite.remove();
        }
        // Rows were removed from the data, not through the model, so the grid is redrawn here.
        this.getView().updateView("entryentity");
    }

    public void updateReferPrice() {
        // Passes the parent bill, every main row and the field-name mappings to the handler
        // registered as "ISrcReferPriceHandler_purlist". The currency comes from this component's
        // curr header field, and the purchasing org from the parent's org.
        ExtPluginContext context = new ExtPluginContext();
        DynamicObject billObj = getView().getParentView().getModel().getDataEntity();
        context.setBillObj(billObj);
        context.setView(this.getView());
        context.setRows(getModel().getEntryEntity("entryentity").toArray(new DynamicObject[0]));
        context.getParamMap().put("currency", this.getModel().getDataEntity().getLong("curr.id"));
        context.getParamMap().put("fieldnamecurrency", "curr.id");
        context.getParamMap().put("fieldnamematerial", "material.id");
        context.getParamMap().put("fieldnameunit", "unit.id");
        context.getParamMap().put("purorg", billObj.getLong("org.id"));
        context.getParamMap().put("orgfieldname", "org");
        PdsPurlistUtils.executeReferPrice("ISrcReferPriceHandler_purlist", context, false);
        // The grid is redrawn so values the handler wrote into the rows become visible.
        this.getView().updateView("entryentity");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Each hyperlink click goes to the extension plugins registered under the
        // SrcPurListHyperlinkHandler simple name, with this view and the click event in the
        // context.
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setHyperLinkClickEvent(evt);
        ExtPluginFactory.executeExtplugin(SrcPurListHyperlinkHandler.class.getSimpleName(), context, true);
    }

}
