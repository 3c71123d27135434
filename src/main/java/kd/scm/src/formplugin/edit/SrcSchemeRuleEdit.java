/*
 * Edits the scoring rule rows of one scheme index entry. On new data it reads entryid and index
 * from the caller's parameters and copies the value-type settings from the parent view's row. It
 * then fills the grid from saved src_schemerulef7 rows, or from the index library's
 * src_indexentryf7 rows if the entry has no saved rules. After a successful save it replaces every
 * stored rule row for that entryid and returns the joined item text and the highest item score to
 * the parent. Clicks on itemtext, and the callbacks that follow them, are passed to
 * MultiTypeEditUtils.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.util.MultiTypeEditUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcScoreUtil;

/**
 * 评审方案指标规则插件类
 */
public class SrcSchemeRuleEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"itemtext"});
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        setDefaultValue();
        createEntry();
    }

    private void setDefaultValue() {
        Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
        // When the page is opened without custom parameters, no defaults are set and the parent
        // row is not read.
        if (null == paramMap) {
            return;
        }
        long entryId = PdsCommonUtils.object2Long(paramMap.get("entryid"));
        this.getModel().setValue("entryid", entryId);
        int index = PdsCommonUtils.object2Integer(paramMap.get("index"));
        this.getModel().setValue("index", index);
        // 加载评审指标关联评审方案指标信息
        DynamicObject row = getView().getParentView().getModel().getEntryRowEntity("entryentity", index);
        this.getModel().setValue("property", row.get("property"));
        this.getModel().setValue("valuetype", row.get("valuetype"));
        this.getModel().setValue("valuebizobject", row.get("valuebizobject"));
        this.getModel().setValue("fieldname", row.get("fieldname"));
    }

    private void createEntry() {
        AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();
        // The grid is emptied first so that loading again never adds the same rows twice.
        model.deleteEntryData("entryentity");
        // 加载指标评分规则
        QFilter qfilters = new QFilter("entryid", "=", PdsCommonUtils.object2Long(this.getModel().getValue("entryid")));
        // id, seq and fseq go into the excluded-field set that is passed to both loads below.
        Set<String> excFields = new HashSet<>();
        excFields.add("id");
        excFields.add("seq");
        excFields.add("fseq");
        TemplateUtil.loadCompEntryData(getView(), "src_schemerulef7", qfilters, excFields, "entryentity", "fseq", false);
        // The index library is only used when the entry has no saved rules. A billId of 0 or less
        // skips that load and leaves the grid empty.
        if (model.getEntryEntity("entryentity").size() == 0) {
            // 根据评审指标数据源取数
            long billId = PdsCommonUtils.object2Long(PdsCommonUtils.getCustomParamValue(getView(), "indexlib"));
            if (billId > 0) {
                QFilter indexFilters = new QFilter("billid", "=", billId);
                TemplateUtil.loadCompEntryData(getView(), "src_indexentryf7", indexFilters, excFields, "entryentity",
                        "fseq", false);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // When the operation fails or gives no result, the stored rules stay as they were.
        if ((null == result) || (!result.isSuccess())) {
            return;
        }
        String opKey = args.getOperateKey();
        if ("save".equals(opKey)) {
            saveIndexRule();
        }
    }

    private void saveIndexRule() {
        long entryId = PdsCommonUtils.object2Long(this.getModel().getValue("entryid"));
        QFilter qfilters = new QFilter("entryid", "=", entryId);
        // Every existing rule for this entry is deleted before the rows are rebuilt, so rows
        // removed from the grid also leave storage. With an empty grid the entry ends up with no
        // rules and nothing is returned to the parent.
        DeleteServiceHelper.delete("src_schemerulef7", qfilters.toArray());
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        if (rows.size() == 0) {
            return;
        }
        List<DynamicObject> indexRuleList = new ArrayList<>(rows.size());
        // fseq is numbered from 1 in grid order; three rows get 1, 2 and 3.
        int index = 1;
        StringBuilder sb = new StringBuilder();
        BigDecimal maxValue = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            DynamicObject indexRuleObj = BusinessDataServiceHelper.newDynamicObject("src_schemerulef7");
            indexRuleObj.set("entryid", entryId);
            indexRuleObj.set("fseq", index);
            indexRuleObj.set("item", row.get("item"));
            indexRuleObj.set("itemtext", row.get("itemtext"));
            indexRuleObj.set("itemvalue", row.get("itemvalue"));
            indexRuleObj.set("valuefrom", row.get("valuefrom"));
            indexRuleObj.set("valueto", row.get("valueto"));
            indexRuleObj.set("itemscore", row.get("itemscore"));
            indexRuleObj.set("itemminscore", row.get("itemminscore"));
            indexRuleObj.set("itemmaxscore", row.get("itemmaxscore"));
            indexRuleObj.set("note", row.get("note"));
            indexRuleList.add(indexRuleObj);
            sb.append(row.getString("item")).append(',');
            // maxValue starts at zero, so item scores 5, 12 and 8 return 12, and if every score is
            // negative the result is 0.
            if (row.getBigDecimal("itemscore").compareTo(maxValue) > 0) {
                maxValue = row.getBigDecimal("itemscore");
            }
            index++;
        }
        PdsCommonUtils.saveDynamicObjects(indexRuleList);
        // 返回评审指标规则描述及评分最大值数据
        Map<String, Object> returnData = new HashMap<>();
        // This drops the trailing comma: items A and B build "A,B," and return "A,B".
        returnData.put("indexrule", sb.substring(0, sb.toString().lastIndexOf(',')));
        returnData.put("maxvalue", maxValue);
        getView().returnDataToParent(returnData);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("itemtext".equals(key)) {
            // The map names the fields that hold the business object, the value type and the field
            // name, which the multi-type editor uses for itemtext.
            Map<String, String> paramMap = MultiTypeEditUtils.getParamMap(getClass().getName(), null, "valuebizobject",
                    "valuetype", "fieldname");
            MultiTypeEditUtils.clickHandle(getView(), evt, paramMap);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        MultiTypeEditUtils.closedCallBackHandle(getView(), evt, null);
    }

    public void afterAddRow(AfterAddRowEventArgs evt) {
        // Each added row, wherever it was placed, gets the default range values.
        for (RowDataEntity rowData : evt.getRowDataEntities()) {
            // Only the row's index goes to the helper, which fills valueto and valuefrom from the
            // view.
            SrcScoreUtil.setScoreFromDefaultValue(getView(), rowData.getRowIndex(), "valueto", "valuefrom");
        }
    }

}
