/*
 * Lets a bill's evaluation-scheme entry choose experts. The selectexpert operation collects the
 * current entry row's package, review dimension, date range and already chosen scorers. It then
 * opens pds_selectexpert with them and a close callback. When that page returns a map with
 * currentrow and expertuser, the ids go into the scorer field. They either all go into that row,
 * or one expert goes into each row; the isOneRowPerExpert flow parameter, read for the parent
 * bill's srctype, decides which. The logquery operation instead opens the pds_expselectlog list
 * for the project in projectf7.
 */
package kd.scm.src.formplugin.comp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 选择专家插件
 *
 */
public class SrcSelectExpertHelper extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The operation key comes from the event source, which this cast assumes is an
        // AbstractOperate.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "selectexpert":
                selectExpert();
                break;
            case "logquery":
                // The log list is limited to records whose project equals the id held in this
                // bill's projectf7 field.
                QFilter qfilters = new QFilter("project", "=", getModel().getDataEntity().getLong("projectf7.id"));
                OpenFormUtils.openListPage(this.getView(),
                        "pds_expselectlog",
                        ShowType.MainNewTabPage,
                        null,
                        qfilters,
                        null);
                break;
        }
    }

    /**
     * The project id comes from the parent view's bill, so nothing opens without a parent.
     * getCurrentRowInfo returns false when there is no current row, and then the page is not
     * opened. The CloseCallBack action id pds_selectexpert is the key closedCallBack switches on.
     */
    private void selectExpert() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        DynamicObject projectObj = parentView.getModel().getDataEntity();
        long projectId = SrmCommonUtil.getPkValue(projectObj);
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("project", projectId);
        if (this.getCurrentRowInfo(paramMap)) {
            OpenFormUtils.openDynamicPage(this.getView(),
                    "pds_selectexpert",
                    ShowType.MainNewTabPage,
                    paramMap,
                    new CloseCallBack(this, "pds_selectexpert"));
        }
    }

    // 弹窗回调
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId;
        Object returnData = closedCallBackEvent.getReturnData();
        // 返回参数校验
        if (!(returnData instanceof Map)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> paramMap = (Map<String, Object>) returnData;
        if (paramMap == null || paramMap.size() == 0) {
            return;
        }
        // Only the pds_selectexpert action is handled; any other action id returns without
        // changes.
        actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "pds_selectexpert":
                setScorerValue(paramMap);
                break;
            default:
                break;
        }

    }

    // 给当前行的评分人字段赋值
    private void setScorerValue(Map<String, Object> paramMap) {
        Object currentRow = paramMap.get("currentrow");
        // currentrow is the entry index that getCurrentRowInfo put into the parameters, and the
        // selection page returns it; a blank value ends the callback.
        if (StringUtils.isBlank(currentRow)) {
            return;
        }
        int index = (int) currentRow;
        // An empty or missing expert list means nothing was chosen, so the row keeps its scorers.
        List<Long> newExpertIds = (List<Long>) paramMap.get("expertuser");
        if (newExpertIds == null || newExpertIds.size() == 0) {
            return;
        }
        
        // The flow id is the pk of the parent bill's srctype. isOneRowPerExpert is looked up in
        // pds_flowconfig for that flow and the parent bill's pk, with false as the default.
        long sourceFlowId = SrmCommonUtil.getPkValue(getView().getParentView().getModel().getDataEntity().getDynamicObject("srctype"));
        boolean isOneRowPerExpert = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isOneRowPerExpert", false,
                SrmCommonUtil.getPkValue(getView().getParentView().getModel().getDataEntity())));
        
        IDataModel model = this.getModel();

        // A missing isadd counts as false, so by default the chosen experts replace the row's
        // scorers rather than extend them.
        boolean isAdd = (paramMap.get("isadd") == null ? false : (boolean)paramMap.get("isadd"));

        // Old scorers are merged only in single-row mode; in one-row-per-expert mode existing
        // filled rows are left alone anyway.
        if (isAdd && !isOneRowPerExpert) {
            // 追加专家时，将原来的专家加入选择列表中
            DynamicObject currentRowObj = (DynamicObject) model.getEntryEntity("entryentity").get(index);
            Set<Long> expertIds = MultiBasedataUtils.getBasedataIdSet(currentRowObj, "scorer");
            // The current row's scorer ids are appended to the returned list itself, so the list
            // passed on holds both new and old ids.
            newExpertIds.addAll(expertIds);
        }
        setScorerValue(model, newExpertIds, paramMap, index, isOneRowPerExpert);

    }

    
    /**
     * In single-row mode the whole id list replaces the scorer field of row index, and the
     * returned condition goes into qfilter_tag. In one-row-per-expert mode the passed index is
     * ignored. Filling starts at the first row with no scorer, skips rows that already have one
     * and appends rows past the end. Example: rows 0 and 2 have scorers, rows 1 and 3 are empty,
     * and the experts are a, b, c. a goes to row 1, row 2 is skipped, b goes to row 3, and c to a
     * new row 4.
     */
    private void setScorerValue(IDataModel model, List<Long> newExpertIds, Map<String, Object> paramMap, int index, boolean isOneRowPerExpert) {
        if (!isOneRowPerExpert) {
            model.setValue("scorer", newExpertIds.toArray(new Object[0]), index);
            model.setValue("qfilter_tag", paramMap.get("condition"), index);
        }
        else {
            int rowCount = model.getEntryRowCount("entryentity");
            index = 999999; // 查看是否有未指定专家的行
            for (int i = 0; i < rowCount; i++) {
                DynamicObjectCollection scorerColl = model.getEntryRowEntity("entryentity", i).getDynamicObjectCollection("scorer");
                if (scorerColl.size() == 0) {
                    index = i;
                    break;
                }
            }
            index = index < rowCount ? index : rowCount;
            for (long newExpertId : newExpertIds) {
                // Rows that already hold a scorer are skipped so their scorers are kept.
                while (index < rowCount && model.getEntryRowEntity("entryentity", index).getDynamicObjectCollection("scorer").size() > 0) {
                    index++;
                }
                if (index >= rowCount) {
                    // rowCount is not refreshed after an append. So once index passes the end,
                    // each later expert also takes this branch and adds exactly one row at the new
                    // end.
                    model.appendEntryRow("entryentity", index, 1);
                }
                model.setValue("scorer", new Object[] {newExpertId}, index);
                model.setValue("qfilter_tag", paramMap.get("condition"), index);
                index++;
            }
            
        }
    }
    /*
     * 获取当前操作的评标方案的信息
     */
    private boolean getCurrentRowInfo(Map<String, Object> paramMap) {
        // 当前单据的分录数据
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        // With no entry rows, one blank row is created first so that the entry is not empty when
        // the current row is read below.
        if ((null == rows) || (rows.size() == 0)) {
            IDataModel model = getModel();
            model.createNewEntryRow("entryentity");
        }
        // 当前行索引
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // 当前行数据
        DynamicObject row = (DynamicObject) getModel().getEntryEntity("entryentity").get(currentRowIndex);
        // Returning false stops selectExpert from opening the selection page.
        if(row==null) {
            return false;
        }
        paramMap.put("currentrow", currentRowIndex);
        // 当前评标方案的料品分包Id
        long packageId = row.getLong("package.id");
        // The package and dimension ids are passed only when positive, so the selection page gets
        // no key for an unset value.
        if (packageId > 0) {
            paramMap.put("packageid", packageId);
        }
        // 当前评标方案的料品分包名称（用于弹窗标题）
        paramMap.put("packagename", row.getString("package.packagename"));
        // 当前评标方案的评审维度
        long indexTypeId = row.getLong("indextype.id");
        if (indexTypeId > 0) {
            paramMap.put("indextypeid", indexTypeId);
        }
        // 当前评标方案的有效期限
        paramMap.put("datefrom", row.getDate("datefrom"));
        paramMap.put("dateto", row.getDate("dateto"));

        // 当前料品分包、评审维度和评标方案内已选择的专家，专家查询页面，需要剔除这些专家
        paramMap.put("select_ids", getSelectScorerIds(row));
        return true;
    }

    // 获取传入的评标方案之前选择完成的专家
    private Set<Long> getSelectScorerIds(DynamicObject currRow) {
        Set<Long> selectScorerIds = new HashSet<>();
        long packageId = currRow.getLong("package.id");
        long indexTypeId = currRow.getLong("indextype.id");
        long schemeId = currRow.getLong("scheme.id");
        // 所有评标方案
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        // The current row matches its own keys, so its own scorers are in the result too. Rows of
        // other schemes, packages or dimensions add nothing.
        for (DynamicObject row : rows) {
            // 获取同一料品分包、评审维度和评标方案内的专家
            if (packageId == row.getLong("package.id") && indexTypeId == row.getLong("indextype.id")
                    && schemeId == row.getLong("scheme.id")) {
                selectScorerIds.addAll(MultiBasedataUtils.getBasedataIdSet(row, "scorer"));
            }
        }
        return selectScorerIds;
    }
}
