/*
 * Keeps the member entry in step with a member scheme chosen on a bill whose parent view holds the
 * project. When binding, setDefaultScheme may default the scheme for a parent in save status. The
 * scheme F7 list is filtered by SchemeFilterUtils, using the same parameter map that the default
 * uses. Changing the scheme runs resetEntryEntity. It drops the rows marked "issyspreset" and
 * appends the scheme's rows with that mark, so rows the user added by hand stay.
 */
package kd.scm.src.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcMemberSchemeHandler extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void beforeBindData(EventObject evt) {
        setDefaultScheme();
    }

    /**
     * 设置默认值
     */
    public void setDefaultScheme() {
        IFormView parentView = getView().getParentView();
        if (!PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }
        // SAVE is passed as the fallback, so a parent status that converts to nothing is handled
        // here as save status. A scheme is defaulted only in that status and only when none is
        // set.
        if (BillStatusEnum.SAVE.getVal()
                .equals(PdsCommonUtils.object2String(parentView.getModel().getValue("billstatus"),
                        BillStatusEnum.SAVE.getVal()))) {
            if (null == getModel().getValue("memberscheme")) {
                SchemeFilterUtils.setSchemeDefaultValue(getView(), parentView.getModel().getDataEntity(),
                        "src_memberscheme_filter", "memberscheme", getSchemeFilterMap());
            }
        }
        // Checked again after the default attempt. The field is hidden whenever it is still empty,
        // whatever the parent's status.
        if (null == getModel().getValue("memberscheme")) {
            getView().setVisible(false, "memberscheme");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IFormView parentView = getView().getParentView();
        if (null == parentView || !PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }
        String objectName = evt.getProperty().getName();
        switch (objectName) {
            case "memberscheme":// 立项成员方案配置
                SchemeFilterUtils.setSchemeF7Filter(evt, parentView.getModel().getDataEntity(),
                        "src_memberscheme_filter", getSchemeFilterMap());
                break;
            default:
                break;
        }
    }


    public Map<String, Object> getSchemeFilterMap() {
        // Holds this view's entity id, this bill's primary key and the parent's primary key as
        // "projectid". Both the default and the F7 filter get the same map.
        Map<String, Object> paramMap = new HashMap<String, Object>(8);
        paramMap.put("compkey", getView().getEntityId());
        paramMap.put("billid", getModel().getDataEntity().getPkValue()); // 业务对象 ID
        paramMap.put("projectid", getView().getParentView().getModel().getDataEntity().getPkValue());
        return paramMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        switch (key) {
            case "memberscheme":
                resetEntryEntity();
                break;
            default:
                break;
        }
    }

    /**
     * 按所选成员方案重建分录
     */
    public void resetEntryEntity() {
        // Delete runs before create, so the appended scheme rows start right after the rows that
        // were kept. The whole rebuild runs in init mode, and updateView then refreshes the entry
        // on screen.
        this.getModel().beginInit();
        // 先删除系统预置的分录行再进行新增
        deleteEntry();
        createEntry();
        getModel().endInit();
        getView().updateView("entryentity");
    }

    /**
     * 删除系统预置的分录行
     */
    public void deleteEntry() {
        int count = getModel().getEntryRowCount("entryentity");
        if (count <= 0) {
            return;
        }
        // 存放满足删除条件的分录行索引的列表
        List<Integer> indexList = new ArrayList<>(count);

        // Indexes are collected first and deleted in one call, so removing a row does not shift
        // the indexes still being scanned.
        for (int i = 0; i < count; i++) {
            if (getModel().getEntryRowEntity("entryentity", i).getBoolean("issyspreset")) {
                indexList.add(i);
            }
        }
        int[] indexs = PdsCommonUtils.list2IntegerArray(indexList);
        getModel().deleteEntryRows("entryentity", indexs);
    }

    /**
     * 按成员方案的分录生成系统预置的分录行
     */
    public void createEntry() {

        IDataModel model = getModel();
        DynamicObject schemeObj = getModel().getDataEntity().getDynamicObject("memberscheme");
        if (null == schemeObj) {
            return;
        }
        DynamicObjectCollection rows = schemeObj.getDynamicObjectCollection("entryentity");
        int rowCount = rows.size();
        if (rowCount == 0) {
            return;
        }
        // 字段填充排除列表
        Set<String> excludedFields = new HashSet<>();
        excludedFields.add("id");
        excludedFields.add("fseq");
        // 需处理的字段名字列表
        List<String> properties = null;
        // New rows go after the existing ones. For example, with 3 rows kept and a scheme of 2
        // rows, rows 3 and 4 are appended and filled.
        int rowIndex = model.getEntryRowCount("entryentity");
        model.appendEntryRow("entryentity", rowIndex, rowCount);
        for (DynamicObject row : rows) {
            if (null == properties) {
                // The property list is read from the first scheme row only and reused for every
                // row.
                properties = DynamicObjectUtil.getDynamicAllProperties(row);
            }
            // "id" and "fseq" are not copied, so each new row keeps its own key and sequence.
            // "number" is then taken from the scheme row's "number2", and the row is marked as
            // preset so the next scheme change removes it.
            PdsCommonUtils.copyDynamicObjectValue(row, properties, excludedFields, model, rowIndex, "", "");
            model.setValue("number", row.getString("number2"), rowIndex);
            model.setValue("issyspreset", true, rowIndex);
            rowIndex++;
        }
    }


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit schemeEdit = this.getControl("memberscheme");
        schemeEdit.addBeforeF7SelectListener(this);
    }

}
