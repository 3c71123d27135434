/*
 * Drives the demand-application bill form by reacting to entry edits, operations, hyperlink clicks
 * and entry row adds and deletes. Each non-null field change first makes the edited entry row the
 * selected one, then runs field-specific handling and finally passes the field key to the shared
 * calculator `cal`. Save and submit refresh the entry reference prices through an extension
 * handler before the operation runs. The reset operations write entry values and save the bill
 * directly, then refresh the view. New entry rows get the current user as purchaser, and deleting
 * entry rows recomputes the header totals.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.cal.ICal;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsHyperLinkUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.PdsReportUtils;
import kd.scm.pds.common.util.SrcCalImpl;
import kd.scm.src.common.hyperlink.SrcPurListHyperlinkHandler;
import kd.scm.src.common.pushproject.SrcPushProjectUtils;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 需求申请表单系统插件
 */
public class SrcApplyEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Registers this plugin as the hyperlink listener of the entry grid, which is what routes
     * entry link clicks to hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 设置组件点击事件
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // One event can carry several changes of the same field, for example a batch fill over
        // several rows, so each change is handled in turn with the same fieldKey.
        for (int i = 0; i < e.getChangeSet().length; i++) {
            // For an entry field, the changed row is selected when it is not already the current
            // row. A change on row 3 while row 0 is current therefore selects row 3 before the
            // calculator runs.
            if (Objects.equals(e.getProperty().getParent().getName(), "entryentity")) {
                int rowIndex = e.getChangeSet()[i].getRowIndex();
                int currRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                if (rowIndex >= 0 && currRowIndex != rowIndex) {
                    EntryGrid grid = (EntryGrid) this.getControl("entryentity");
                    grid.selectRows(rowIndex, true);
                }
            }
            // A cleared value skips both the switch and the cal.proChanged call, so emptying a
            // field triggers no recalculation.
            Object newValue = e.getChangeSet()[i].getNewValue();
            if (Objects.isNull(newValue)) {
                continue;
            }
            int index = e.getChangeSet()[i].getRowIndex();
            switch (fieldKey) {
                case "unit":
                    // Re-applies the scale of reqqty on the same row, using the newly chosen unit.
                    PdsCommonUtils.setScaleByUnit(this.getModel(), (DynamicObject) newValue, (BigDecimal) this.getModel().getValue("reqqty", index), "reqqty",
                            index);
                    break;
                case "biztype":
                	SrcProjectUtil.resetSoureFlow(getView(), e);
                	break;
                case "sourcetype2":
                    // 修改一级来源方式时，清空二级来源方式
                   this.getModel().setValue("srctype2",null);
                	break;
                case "srctype2":
                	// 一级来源方式为空时，按所选二级来源方式带出对应的一级来源方式
                    if(null ==  this.getModel().getValue("sourcetype2")){
                    	// The write runs in init mode so that it does not reach the sourcetype2
                    	// case above, which would clear the srctype2 value just picked. updateView
                    	// then repaints the field, because the view does not pick up the init-mode
                    	// write on its own.
                    	this.getModel().beginInit();
                        this.getModel().setValue("sourcetype2", ((DynamicObject) newValue).getDynamicObject("sourcetype"));
                        this.getModel().endInit();
                        getView().updateView("sourcetype2");
                    }
                    break;
                default:
                    break;
            }
            // Runs for every non-null change and always names entryentity, including for header
            // fields such as biztype.
            cal.proChanged(this.getModel(), "entryentity", fieldKey);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Both save and submit recompute reference prices before the operation goes on, so the
        // values they write are the freshly fetched ones. createpdf only opens the PDF dialog.
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "save":
                updateReferPrice();
                break;
            case "submit":
                updateReferPrice();
                break;
            case "createpdf":
                PdsReportUtils.openCreatePdf(this.getView(), false, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "resetdemandqty": // 重置分配数量按钮的后端逻辑
                // Zeroes demandqty on every row and saves the bill through SaveServiceHelper, not
                // through the save operation, so updateReferPrice does not run here. The refresh
                // reloads the stored bill into the view.
                DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject row : rows) {
                    row.set("demandqty", 0);
                }
                SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
                this.getView().invokeOperation("refresh");
                break;
            case "resetdemandstatus": // 重置需求状态按钮的后端逻辑
                // Same flow as resetdemandqty, but it sets demandstatus on every row.
                DynamicObjectCollection objs = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject obj : objs) {
                    // "A" is the 未立项 value from the A/B list that the import template offers for
                    // demandstatus.
                    obj.set("demandstatus", "A");
                }
                SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
                this.getView().invokeOperation("refresh");
                break;
            case "audit":
                // 提示是否自动或已经下推项目寻源
                SrcPushProjectUtils.showTipsAfterApplyAudit(this.getView(), args);
                break;
            case "pushproject":
                // Manual push of this bill to a sourcing project.
                SrcPushProjectUtils.applyManualPushProject(this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // A sourceno link opens the src_demand form by that entry bill number. Every click,
        // including sourceno, is then also passed to the extension plugins registered under the
        // SrcPurListHyperlinkHandler simple name.
        if (StringUtils.equals("sourceno", args.getFieldName())) {
            PdsHyperLinkUtils.editOpenFormByEntryBillNo(this.getView(), args, "sourceno", "src_demand");
        }
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setHyperLinkClickEvent(args);
        ExtPluginFactory.executeExtplugin(SrcPurListHyperlinkHandler.class.getSimpleName(), context, true);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // The count is taken before the entry check, and only entryentity rows are handled. Each
        // added row gets the current user id as purchasers.
        int count = this.getModel().getEntryRowCount("entryentity");
        if (e.getEntryProp().getName().equals("entryentity")) {
            if (count > 0) {
                RowDataEntity[] rows = e.getRowDataEntities();
                for (RowDataEntity row : rows) {
                    this.getModel().setValue("purchasers", Long.valueOf(RequestContext.get().getCurrUserId()), row.getRowIndex());
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the last existing row gets the current user. A new bill that starts with two rows
        // sets index 1 only, and one with no rows sets nothing.
        int count = this.getModel().getEntryRowCount("entryentity");
        if (count > 0) {
            this.getModel().setValue("purchasers", Long.valueOf(RequestContext.get().getCurrUserId()), count - 1);

        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String fieldName = e.getEntryProp().getName();
        if ("entryentity".equals(fieldName)) {
            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
            // When the last row is deleted, the totals are recalculated to zero.
            calcTotalAmount(rows, this.getModel());
        }
    }

    /**
     * Adds up taxamount and amount over all rows into the header fields. For example, amounts 100
     * and 50.5 give sumamount 150.5.
     */
    private void calcTotalAmount(DynamicObjectCollection rows, IDataModel model) {
        BigDecimal sumTaxAmount = BigDecimal.ZERO, sumAmount = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            sumTaxAmount = sumTaxAmount.add(row.getBigDecimal("taxamount"));
            sumAmount = sumAmount.add(row.getBigDecimal("amount"));
        }
        model.setValue("sumtaxamount", sumTaxAmount);
        model.setValue("sumamount", sumAmount);
    }

    /**
     * 更新分录参考价
     */
    public void updateReferPrice() {
        // Fills the context with the full bill, its entry rows, the header currency id and org id,
        // and the field names the handler reads for currency, material, unit and entry org. The
        // ISrcReferPriceHandler_apply extension then writes prices onto the rows, and updateView
        // shows them in the grid.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        context.setView(this.getView());
        context.setRows(billObj.getDynamicObjectCollection("entryentity").toArray(new DynamicObject[0]));
        context.getParamMap().put("currency", this.getModel().getDataEntity().getLong("currency.id"));
        context.getParamMap().put("fieldnamecurrency", "currency.id");
        context.getParamMap().put("fieldnamematerial", "material.id");
        context.getParamMap().put("fieldnameunit", "unit.id");
        context.getParamMap().put("purorg", billObj.getLong("org.id"));
        context.getParamMap().put("orgfieldname", "entryorg");
        PdsPurlistUtils.executeReferPrice("ISrcReferPriceHandler_apply", context, false);
        this.getView().updateView("entryentity");
    }

    /**
     * The calculator shared by all propertyChanged calls. It is created along with the plugin
     * instance, so it exists before any event arrives.
     */
    private ICal cal = new SrcCalImpl();


}
