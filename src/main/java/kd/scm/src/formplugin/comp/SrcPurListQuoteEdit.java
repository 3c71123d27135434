/*
 * Drives a quote-viewing component that sits inside a parent bill view. After data binding, it
 * shows or hides the quote-query and analysis toolbar buttons. The choice depends on whether the
 * parent's template attaches the purchase list, whether the user is a supplier user, and which
 * entity the parent is. The two quote buttons swap with each other and reload the component. The
 * main entry grid is rebuilt from component data gathered for the parent's project ids, each row's
 * sub-entry grids are filled, and the model is then marked unchanged. The remaining buttons open
 * analysis list pages filtered to the project held in projectf7.
 */
package kd.scm.src.formplugin.comp;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.analy.SrcAnalyFacade;
import kd.scm.src.common.util.SrcNegotiateUtil;
import kd.scm.src.common.util.SrcPurListUtil;

public class SrcPurListQuoteEdit extends AbstractBillPlugIn {
    private static Log log = LogFactory.getLog(SrcPurListQuoteEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for clicks on the advcontoolbarap toolbar so that itemClick
        // receives the button keys; the null check lets the form still open when that toolbar is
        // absent.
        Toolbar advToolBar=this.getControl("advcontoolbarap");
        if (null != advToolBar) {
            advToolBar.addItemClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility is recomputed on every binding because it depends on the parent view and its
        // template, which are only known at runtime.
        initBar();
    }

    private void initBar() {
        IFormView view = this.getView();
        // There are three outcomes. Without an attached purchase list, all three buttons are
        // hidden. Supplier users see only querynewquote, or nothing when the parent is tnd_apply.
        // Other users see queryallquote and queryanalyse but not querynewquote.
        if (isAttach()) {
            if (PdsCommonUtils.isSupUser()) {
                IFormView parentView = this.getView().getParentView();
                // For a supplier user with no parent view, visibility is left exactly as the form
                // defines it.
                if (null != parentView) {
                    String parentEntityKey = parentView.getEntityId();
                    if ("tnd_apply".equals(parentEntityKey)) {
                        view.setVisible(false, "querynewquote", "queryallquote", "queryanalyse");
                    } else {
                        view.setVisible(true, "querynewquote");
                        view.setVisible(false, "queryallquote", "queryanalyse");
                    }
                }
            } else {
                view.setVisible(false, "querynewquote");
                view.setVisible(true, "queryallquote", "queryanalyse");
            }
        } else {
            view.setVisible(false, "querynewquote", "queryallquote", "queryanalyse");
        }
    }

    /**
     * Returns the isattachpurlist flag of the parent model's template. It returns false when there
     * is no parent view, when the template value is null or not a DynamicObject, or when reading
     * it throws.
     */
    private boolean isAttach() {
        boolean iaAttach = false;
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return iaAttach;
        }
        DynamicObject templateDy = null;
        try {
            Object template = parentView.getModel().getValue("template");
            if (null == template || !(template instanceof DynamicObject)) {
                return iaAttach;
            }
            templateDy = (DynamicObject) template;
        } catch (Exception e) {
            BizLog.log(ResManager.loadKDString("父页面单据没有模板。", "SrcPurListQuoteEdit_0",
                    "scm-src-formplugin", new Object[0]));
            return iaAttach;
        }
        return templateDy.getBoolean("isattachpurlist");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        switch (itemKey) {
            // The quote buttons toggle each other. querynewquote hides itself, shows queryallquote
            // and loads only the latest quotes (isQueryAll false); queryallquote does the reverse
            // and loads all quotes.
            case "querynewquote" :
                view.setVisible(false, "querynewquote");
                view.setVisible(true, "queryallquote");
                showSupResult(true);
                queryQuote(false);
                break;
            case "queryallquote" :
                view.setVisible(true, "querynewquote");
                view.setVisible(false, "queryallquote");
                showSupResult(false);
                queryQuote(true);
                break;
            case "queryanalyse" :
                // The analysis tool list opens in a new main tab, filtered to rows whose project
                // equals this component's projectf7 id and given the show parameters built for
                // that project.
                long projectId = this.getModel().getDataEntity().getLong("projectf7.id");
                QFilter projectFilter = new QFilter("project", QCP.equals, projectId);
                OpenFormUtils.openListPage(this.getView(), "src_analysetool", ShowType.MainNewTabPage,
                        SrcAnalyFacade.getFormShowPara(projectId), projectFilter, null);
                break;
            case "quotetendency" :
                // 查看报价趋势分析表
                projectId = this.getModel().getDataEntity().getLong("projectf7.id");
                projectFilter = new QFilter("project", QCP.equals, projectId);
                OpenFormUtils.openListPage(this.getView(), "src_quotetendency", ShowType.MainNewTabPage,
                        SrcAnalyFacade.getFormShowPara(projectId), projectFilter, null);
                break;
            case "changeanalyse":
                // 查看变更分析表
                projectId = this.getModel().getDataEntity().getLong("projectf7.id");
                projectFilter = new QFilter("project", QCP.equals, projectId);
                // Unlike the other two lists, the change analysis list is further limited to
                // records whose isnew is true.
                projectFilter.and("isnew", QCP.equals, true);
                OpenFormUtils.openListPage(this.getView(), "src_decisionchgf7", ShowType.MainNewTabPage,
                        SrcAnalyFacade.getFormShowPara(projectId), projectFilter, null);
                break;
        }
    }

    /**
     * Only the "result" control is touched, and only when the parent is tnd_project and the
     * src_decision record with the parent's key has billstatus "C"; otherwise visibility stays as
     * it was. It is passed true for latest quotes and false for all quotes.
     */
    private void showSupResult(boolean flag) {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String entityId = parentView.getEntityId();
        if (!"tnd_project".equals(entityId)) {
            return;
        }
        QFilter projectFilter = new QFilter("id", QCP.equals,
                Long.parseLong(parentView.getModel().getDataEntity().getPkValue().toString()));
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_decision", "billstatus", new QFilter[] {projectFilter});
        if (projectObj == null || !"C".equals(projectObj.getString("billstatus"))) {
            return;
        }

        if (flag) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "result" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "result" });
        }
    }

    /**
     * The component key is this view's own entity id, so the same method serves whichever
     * component entity hosts the plugin.
     */
    private void queryQuote(boolean isQueryAll) {
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        Object[] projectIds = SrcNegotiateUtil.getProjectIds(parentView);
        String compKey = this.getView().getEntityId();
        setCompData(compKey, projectIds, isQueryAll);
        // Clearing the changed flag keeps this programmatic reload from counting as user edits
        // when the form is later closed or saved.
        this.getModel().setDataChanged(false);
    }

    private void setCompData(String compKey, Object[] parentIds, boolean isQueryAll) {
        log.info("SrcPurListComptpEdit projectIds:" + Arrays.toString(parentIds));
        // Keys are source entry ids as strings, and values carry the row data including sub-entry
        // collections; setSubEntryGridData matches grid rows back to these keys through
        // srcentryid.
        Map<String, DynamicObject> entryId_entryMap =
                SrcNegotiateUtil.getComponetDataMap(compKey, parentIds, this.getView(), isQueryAll);
        int rowSize = entryId_entryMap.size();
        log.info("entryId_entryMap size:" + rowSize);
        IFormView view = this.getView();
        if (null == view) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Rows are deleted before the empty check, so an empty result leaves an empty grid rather
        // than the previous quotes.
        model.deleteEntryData("entryentity");
        if (rowSize == 0) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
        if (null == entryGrid) {
            return;
        }
        // Only properties bound to grid columns are copied. The counter i is the target row index,
        // so rows appear in the map's iteration order.
        List<String> properties = DynamicObjectUtil.getContainerProperties(entryGrid);
        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        for (Map.Entry<String, DynamicObject> entryMap : entryId_entryMap.entrySet()) {
            SrcPurListUtil.setCompData(ts, entryMap, properties, i);
            i++;
        }

        log.info("loadDataSize:" + ts.getCount());
        // Creating the rows between beginInit and endInit adds them in init mode as one batch;
        // updateView then pushes the new rows to the client grid.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", ts);
        model.endInit();
        view.updateView("entryentity");
        // Sub-entries can only be filled after the main rows exist, since each sub-entry belongs
        // to a parent row; ts.getCount() is the number of rows just created.
        setSubEntryGridData(entryId_entryMap, entryGrid, ts.getCount());
    }

    /**
     * For each created row, looks up its srcentryid in the map, selects that row, then loads every
     * non-empty sub-entry collection into the matching sub-entry grid. Rows with no map match are
     * still selected but get no sub data. Property errors from all rows are gathered into one log
     * message.
     */
    public void setSubEntryGridData(Map<String, DynamicObject> entryId_entryMap, EntryGrid entryGrid,
                                    int rowCount) {
        List<String> subEntryKeyList = entryGrid.getSubEntryGrids();
        StringBuilder logMsg = new StringBuilder();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            Object srcEntryId = this.getModel().getValue("srcentryid", rowIndex);
            DynamicObject rowObj = entryId_entryMap.get(String.valueOf(srcEntryId));
            // The selected row is the parent row that the sub-entry deletes and inserts in
            // setSubVal act upon, so selection must precede them.
            entryGrid.selectRows(rowIndex);
            if (null != rowObj) {
                for (String subEntryKey : subEntryKeyList) {
                    DynamicObjectCollection subEntryCols =
                            rowObj.getDynamicObjectCollection(subEntryKey);
                    if (subEntryCols.size() == 0) {
                        continue;
                    }
                    setSubVal(subEntryKey, subEntryCols, logMsg);
                }
            }
        }
        log.info(logMsg.length() == 0 ? "###set setSubEntryGridData" : logMsg.toString());
    }

    /**
     * Replaces the sub-entry rows with one row per element of subEntryCols. Only properties that
     * are grid columns and exist on the element's type are copied. Referenced records are stored
     * by primary key, so a supplier object with id 42 is set as 42. A property that throws is
     * noted in logMsg and the rest still load.
     */
    private void setSubVal(String subEntryKey, DynamicObjectCollection subEntryCols,
                           StringBuilder logMsg) {
        SubEntryGrid subEntryGrid = (SubEntryGrid) this.getControl(subEntryKey);
        List<String> subProperties = DynamicObjectUtil.getContainerProperties(subEntryGrid);
        TableValueSetter ts = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(subEntryKey);
        for (int index = 0; index < subEntryCols.size(); index++) {
            DynamicObject subCol = subEntryCols.get(index);
            for (String pro : subProperties) {
                DynamicProperty property = subCol.getDynamicObjectType().getProperty(pro);
                if (null == property) {
                    continue;
                }
                try {
                    Object proVal = subCol.get(pro);
                    if (proVal instanceof DynamicObject) {
                        ts.set(pro, ((DynamicObject) proVal).getPkValue(), index);
                    } else {
                        ts.set(pro, proVal, index);
                    }
                } catch (Exception e) {
                    logMsg.append("###set property exception：").append(e.getMessage()).append('；');
                }
            }
        }
        model.beginInit();
        model.batchCreateNewEntryRow(subEntryKey, ts);
        model.endInit();
        this.getView().updateView(subEntryKey);
    }
}
