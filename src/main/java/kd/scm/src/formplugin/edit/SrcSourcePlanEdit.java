/*
 * Drives the sourcing plan entry grid, which usually opens inside a project form taken as the
 * parent view. Before binding, it sets a default plan scheme and locks editing by user type and
 * project state. Picking a scheme rebuilds every entry row from the scheme's own rows. Edits to
 * begin date, end date or hours recompute the other two for that row, and isChanging keeps this
 * from re-entering. Plan item links open the row's source bill, and the analysis operation opens a
 * plan item list filtered by project.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.src.common.calc.analy.SrcAnalyFacade;

public class SrcSourcePlanEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Guards calculateDate against re-entry while it rewrites the date fields of a row; it is
     * reset once the row view has been refreshed.
     */
    private boolean isChanging = false;

    /**
     * 没有源单据id的分录行，拟定标项不显示为超链接
     */
    private void packageEntryData(PackageDataEvent evt) {
        // A row with no source bill id (0) shows its plan item as plain text; openTargetBill also
        // answers such rows with a tip.
        if (evt.getRowData().getLong("srcbillid") == 0) {
            evt.getNoLinkKey().add("planitem");
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        // The scheme default is set first, then the enable and visibility rules are applied.
        setDefaultScheme();
        setBizItemEnable();   //设置拟定标项可见性
    }


    /***
     * @Description: 设置默认值【寻源方案】
     * @return: void
     */
    public void setDefaultScheme() {
        IFormView parentView = this.getView().getParentView();
        // 父视图未含数据时，不执行
        if (null == parentView) {
            return;
        }

        // A default is picked only when no scheme is chosen yet and the parent is a project or
        // pre-project, using the "src_planscheme_filter" rules against the project.
        if (null == this.getModel().getValue("planscheme") && ("src_project".equals(parentView
                .getEntityId()) || "src_preproject".equals(parentView.getEntityId()))) {
            DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("projectf7");

            SchemeFilterUtils.setSchemeDefaultValue(this.getView(), projectObj,
                    "src_planscheme_filter", "planscheme", null);
        }
    }

    public void setBizItemEnable() {
        // 判断项目状态，启用拟定标项
        String openStatus = PdsCommonUtils.object2String(this.getModel().getDataEntity().get("projectf7.openstatus"), "1");
        String billStatus = PdsCommonUtils.object2String(this.getModel().getDataEntity().get("projectf7.billstatus"), "A");  //单据状态

        //判断是否外部：供应商端不能编辑项目信息 false：非外部使用     true：外部即供应商端使用
        Boolean isTnd = PdsCommonUtils.isTnd(this.getView().getFormShowParameter().getAppId(), RequestContext.get().getUserType());
        //wftask是待办单据，不能编辑项目信息
        boolean isWftask = "wftask".equals(this.getView().getFormShowParameter().getAppId());

        if (isTnd || isWftask) {
            //供应商端或者待办事项
            this.getView().setVisible(false, new String[]{"planscheme", "newentry1", "deleteentry1", "moveentryup", "moveentrydown", "itemanalyse"});
            // An index of -1 locks the three columns on every row.
            this.getView().setEnable(false, -1, new String[]{"planitem", "begindate", "enddate"});

        } else if (!BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus) || !BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            this.getView().setVisible(false, new String[]{"planscheme", "newentry1", "deleteentry1", "moveentryup", "moveentrydown"});
            this.getView().setEnable(false, -1, new String[]{"planitem", "begindate", "enddate"});
        }
    }

    // 点击事件
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String opKey = args.getOperateKey();
        switch (opKey) {
            case "itemanalyse":
                //拟定标项分析
                long projectId = getModel().getDataEntity().getLong("projectf7.id");
                QFilter projectFilter = new QFilter("project", "=", projectId);

                // Opens the "src_planitemf7" list in a new main tab, limited to rows whose
                // "project" equals the current project id.
                OpenFormUtils.openListPage(getView(), "src_planitemf7", ShowType.MainNewTabPage, SrcAnalyFacade.getFormShowPara(projectId), projectFilter, null);
                break;
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final String objectName = evt.getProperty().getName();
        switch (objectName) {
            case "planscheme":
                // The parent's entity is used when the parent is a valid bill type; otherwise the
                // picker uses the "projectf7" value of this form.
                final DynamicObject projectObj = PdsCommonUtils.isValidBillType(this.getView().getParentView()) ? (DynamicObject) this.getView().getParentView().getModel().getDataEntity() : this.getModel().getDataEntity().getDynamicObject("projectf7");

                SchemeFilterUtils.setSchemeF7Filter(evt, projectObj, "src_planscheme_filter", null);
                break;
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        final String name = evt.getProperty().getName();
        switch (name) {
            case "planscheme":
                this.createPlanItemEntry();
                break;
            case "begindate":
            case "enddate":
            case "hours":
                // Any of the three fields can drive the recalculation of the other two in the
                // changed row.
                calculateDate(evt);
                break;
        }
    }

    public void calculateDate(final PropertyChangedArgs evt) {
        if (this.isChanging) {
            return;
        }

        this.isChanging = true;
        // Each changed row entity is changed in place by calculateDateTimes, and only that row is
        // then refreshed on screen.
        for (int i = 0; i < evt.getChangeSet().length; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity", evt.getChangeSet()[i].getRowIndex());
            SrcDateUtils.calculateDateTimes(evt.getProperty().getName(), row, "begindate", "enddate", "hours");
            this.getView().updateView("entryentity", evt.getChangeSet()[i].getRowIndex());
        }
        this.isChanging = false;
    }

    /**
     * Replaces all entry rows with copies of the chosen scheme's rows. It returns early when there
     * is no scheme or the scheme has no rows, and in that case the existing rows are kept.
     */
    public void createPlanItemEntry() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        final DynamicObject schemeObj = this.getModel().getDataEntity().getDynamicObject("planscheme");
        if (null == schemeObj) { //获取不到，直接返回
            return;
        }
        DynamicObjectCollection rows = schemeObj.getDynamicObjectCollection("entryentity");
        if (rows.size() == 0) {
            return;
        }

        // When the parent's "source" is null, rows numbered SYS001 and SYS002 are not copied.
        boolean isNotDemand = (null == this.getView().getParentView() || null == this.getView().getParentView().getModel().getValue("source"));
        model.deleteEntryData("entryentity");
        // Rows are built in init mode between beginInit and endInit, then the grid is refreshed
        // once at the end.
        model.beginInit();
        // The property list read from the first scheme row is used for every row.
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties((DynamicObject) rows.get(0));
        Set<String> excFields = new HashSet<>();
        // Id and sequence are not copied, so the new rows get their own.
        excFields.add("id");
        excFields.add("fseq");
        TableValueSetter ts = new TableValueSetter(new String[0]);
        // Only copied rows advance the index, so skipped rows leave no gaps. For example, with no
        // source and scheme rows SYS001, SYS002 and X, row X is written at index 0.
        int index = 0;
        for (DynamicObject row : rows) {
            String itemNumber = row.getString("planitem.number");
            if (isNotDemand && ("SYS001".equals(itemNumber) || "SYS002".equals(itemNumber))) { //无来源时跳过SYS001、SYS002两个标项
                continue;
            }
            for (String pro : properties) {
                if (excFields.contains(pro)) {
                    continue;
                }
                try {
                    // Basedata values are set by primary key, and plain values are set as they
                    // are.
                    if (row.get(pro) instanceof DynamicObject) {
                        ts.set(pro, row.getDynamicObject(pro).getPkValue(), index);
                    } else {
                        ts.set(pro, row.get(pro), index);
                    }
                } catch (Exception e) {
                    // A property that fails is logged and skipped, and the rest of the row is
                    // still copied.
                    BizLog.log(e.getMessage());
                }
            }
            ++index;
        }
        model.batchCreateNewEntryRow("entryentity", ts);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final BasedataEdit templateEdit = (BasedataEdit) this.getControl("planscheme");
        templateEdit.addBeforeF7SelectListener((BeforeF7SelectListener) this);


        final EntryGrid entryGrid = this.getView().getControl("entryentity");
        // The same grid gets both the hyperlink listener and the package data listener, which
        // hides links on rows without a source bill.
        entryGrid.addHyperClickListener((HyperLinkClickListener) this);

        final EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        grid.addPackageDataListener(this::packageEntryData);

    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        final String fieldName = args.getFieldName();
        switch (fieldName) {
            case "planitem":
                openTargetBill(args);
                break;
        }
    }


    public void openTargetBill(HyperLinkClickEvent args) {
        int rowIndex = args.getRowIndex();
        DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);

        long billId = row.getLong("srcbillid");
        // The entity name comes from "srcbilltype", or from the plan item's business node when
        // that is blank. The bill opens only when a name is found.
        if (billId > 0) {  // 当前行有源单据id
            long nodeId = row.getLong("planitem.biznode.id");
            String entityName = row.getString("srcbilltype");  // 源单据类型
            if (StringUtils.isBlank(entityName)) {
                entityName = PdsCommonUtils.getNodeEntityNameById(nodeId);
            }
            if (null != entityName) {

                try {
                    OpenFormUtils.openBillPage(this.getView(), entityName, billId, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
                } catch (Exception e) {
                    // Any failure to open the bill becomes a tip instead of an error.
                    this.getView().showTipNotification(ResManager.loadKDString("您查看的单据不存在，或者没有查看权限。", "SrcSourcePlanEdit_0", "scm-src-formplugin", new Object[0]));
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("您只能查看已完成的单据。", "SrcSourcePlanEdit_1", "scm-src-formplugin", new Object[0]));
        }
    }

}
