/*
 * Handles the project-member part of a project change form opened from a parent project view. When
 * the inherited template reloads data, it copies the current project creator into the form and
 * loads member rows of types 1 and 2 from src_memberclarify. It then copies each base field into
 * its "_new" twin, so old and new values start out equal. Edits to "_new" fields, added rows, and
 * save or submit all maintain the per-row "isnew" flag. Deleting rows that carry a srcentryid is
 * refused, and the new-creator picker hides the current creator.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.formplugin.edit.PdsChgCompReloadDataTpl;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc 项目变更之项目成员变更处理
 */
public class SrcProjectManChgEdit extends PdsChgCompReloadDataTpl implements BeforeF7SelectListener {

    /**
     * Bill-level reload hook of PdsChgCompReloadDataTpl; here it only fills the project creator
     * field.
     */
    @Override
    protected void reloadBillData() {
        setProjectCreator();
    }

    /**
     * Entry-level reload hook; rebuilds the member rows and their "_new" copies.
     */
    @Override
    protected void reloadEntryData() {
        createEntryEntity();
    }
    
    /**
     * @desc 创建项目成员分录
     */
    private void createEntryEntity() {
        // Nothing is loaded unless the parent view passes isValidBillType and its data entity
        // holds a project.
        IFormView parentView = getView().getParentView();
        if(!PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }
        DynamicObject projectObj = parentView.getModel().getDataEntity().getDynamicObject("project");
        if (null == projectObj) return;

        // id and seq are handed to loadCompEntryData as fields to exclude when the member rows are
        // loaded.
        Set<String> excFields = new HashSet<>(2);
        excFields.add("id");
        excFields.add("seq");
        QFilter qfilters = new QFilter("project", "=", SrmCommonUtil.getPkValue(projectObj));
        // Filter is project = parent project pk AND (type = "1" OR type = "2"), so a member row of
        // any other type, for example "3", is not loaded.
        qfilters.and(new QFilter("type", "=", "1").or("type", "=", "2"));
        TemplateUtil.loadCompEntryData(getView(), "src_memberclarify", qfilters, excFields, "");
        // Must run after loading, because it reads the rows just loaded to seed their "_new"
        // fields.
        initEntryData();
    }

    /**
     * 初始化新值字段
     */
    public void initEntryData() {
        // With no rows there is nothing to copy. The property list is read from row 0 only and
        // reused for every row, which works because all rows of one entry share the same property
        // set.
        int count = this.getModel().getEntryRowCount("entryentity");
        if (count <= 0) {
            return;
        }
        DynamicObject newObj = getModel().getEntryRowEntity("entryentity", 0);
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(newObj);
        // The copying sits between beginInit and endInit so the model handles it as initialisation
        // rather than as user edits.
        getModel().beginInit();
        for (int index = 0; index < count; index++) {
            setEntryNewValue(properties, index);
        }
        getModel().endInit();
        // Values were written straight onto the row objects, so the grid is refreshed explicitly
        // afterwards.
        this.getView().updateView("entryentity");
    }

    /**
     * 设置新值字段
     *
     * @param properties
     * @param index
     */
    public void setEntryNewValue(List<String> properties, int index) {
        // For every property whose name contains "_new" anywhere, the source field name is derived
        // from it by getFieldNameBySubfix with separator "_". The value is then copied from that
        // source field to the "_new" field on the same row.
        DynamicObject row = getModel().getEntryRowEntity("entryentity", index);
        for (String targetField : properties) {
            if (targetField.contains("_new")) {
                String sourceField = PdsCommonUtils.getFieldNameBySubfix(targetField, "_");
                PdsCommonUtils.copyObjectValue(row, sourceField, row, targetField);
            }
        }
    }

    @Override
    // 字段值变更插件
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Only edits to fields whose names contain "_new" affect the flag; edits to any other
        // field are ignored here.
        String fieldName = args.getProperty().getName();
        // 当前变更字段为对应变更后字段进行处理
        if (fieldName.contains("_new")) {
            // Every row in the change set that has a srcentryid is flagged. Rows without one
            // keep the "3" given in afterAddRow.
            for (int i = 0; i < args.getChangeSet().length; i++) {
                int index = args.getChangeSet()[i].getRowIndex();
                DynamicObject row = getModel().getEntryRowEntity("entryentity", index);
                if (StringUtils.isNotBlank(row.getString("srcentryid"))) {
                    // "1" marks an existing member as changed. setEntryDefaultValue later
                    // recomputes the flag on save or submit.
                    getModel().setValue("isnew", "1", index);
                }
            }
        }
    }

    /**
     * Loads the full src_project record by the parent project's primary key and reads
     * projectcreator.id. A result of 0 means no creator, and the field is then left untouched.
     */
    private void setProjectCreator() {
        IFormView parentView = getView().getParentView();
        if (!PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }
        DynamicObject parentProject = parentView.getModel().getDataEntity().getDynamicObject("project");
        if (null == parentProject) {
            return;
        }
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(parentProject),
                "src_project");
        if (null == projectObj) {
            return;
        }
        long projectCreatorId = projectObj.getLong("projectcreator.id");
        if (projectCreatorId != 0L) {
            this.getModel().setValue("projectcreator", projectCreatorId);
        }
    }

    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The F7 hook is attached only when the newprojectcreator control exists on this view.
        BasedataEdit newProjectCreator = (BasedataEdit) getView().getControl("newprojectcreator");
        if (newProjectCreator != null) {
            newProjectCreator.addBeforeF7SelectListener(this);
        }
    }

    @Override
    // 删除行
    public void beforeDeleteRow(BeforeDeleteRowEventArgs args) {
        // Collects 1-based row numbers of selected rows that have a srcentryid. For example,
        // selecting rows at index 0 and 2, both existing members, lists rows 1 and 3,
        // tab-separated, in the detail text.
        super.beforeDeleteRow(args);
        int[] rowIndexs = args.getRowIndexs();
        StringBuilder sb = new StringBuilder();
        for (int index : rowIndexs) {
            String srcentryid = PdsCommonUtils.object2String(getModel().getValue("srcentryid", index), "");
            if (StringUtils.isNotBlank(srcentryid)) {
                sb.append(ResManager.loadKDString("第 ", "SrcProjectManChgEdit_0", "scm-src-formplugin", new Object[0]))
                        .append(index + 1)
                        .append(ResManager.loadKDString(" 行", "SrcProjectManChgEdit_1", "scm-src-formplugin", new Object[0]))
                        .append("\t");
            }
        }

        // A single existing member in the selection cancels the whole delete, including any new
        // rows selected with it.
        if (sb.length() > 0) {
            getView().showMessage(ResManager.loadKDString("请勿删除原有项目成员，请变更方式为“删除”即可。",
                    "SrcProjectManChgEdit_2", "scm-src-formplugin", new Object[0]), sb.toString(), MessageTypes.Default);
            args.setCancel(true);
        }
    }

    @Override
    // 新增行
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Rows added by the user get "isnew" = "3", the same value setEntryDefaultValue gives rows
        // without a srcentryid.
        RowDataEntity[] rowEntitys = e.getRowDataEntities();
        if (rowEntitys.length == 0) {
            return;
        }
        for (RowDataEntity rowDataEntity : rowEntitys) {
            getModel().setValue("isnew", "3", rowDataEntity.getRowIndex());
        }
    }

    @Override
    // 在调用f7之前触发此事件
    public void beforeF7Select(BeforeF7SelectEvent args) {
        // Only newprojectcreator is handled. Its list excludes the id of the current
        // projectcreator, and no filter is set when there is no creator.
        String key = args.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter().getShowParameter();
        switch (key) {
            case "newprojectcreator":
                DynamicObject projectCreator = (DynamicObject) getModel().getValue("projectcreator");
                // 过滤掉原项目创建人
                if (projectCreator != null) {
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "!=", projectCreator.getPkValue()));
                }
                break;
            default:
        }
    }

    @Override
    // 单据操作前
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // isnew flags are recomputed on save and submit only, before the operation proceeds; other
        // operation keys pass through unchanged.
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        if (opKey.equals("save") || opKey.equals("submit")) {
            setEntryDefaultValue();
        }
    }

    /**
     * Writes the flags directly on the row objects, so no propertyChanged events fire. It does
     * nothing without a parent view or a valid bill type.
     */
    private void setEntryDefaultValue() {
        IFormView parentView = getView().getParentView();
        if (null == parentView) {
            return;
        }
        if(!PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        for (DynamicObject row : rows) {
            // A blank srcentryid means the row was added in this change, so it is flagged "3"
            // whatever its values.
            if (StringUtils.isBlank(row.getString(EntryProp.EntryProp_source_entry_id))) {
                row.set(EntryProp.EntryProp_isnew, "3");
            } else {
                // Business types are multi-valued base data, compared as sets of ids.
                Set<Long> oldBiztypeIds = MultiBasedataUtils.getBasedataIdSet(row, EntryProp.EntryProp_biztype);
                Set<Long> newBiztypeIds = MultiBasedataUtils.getBasedataIdSet(row, EntryProp.EntryProp_biztype_new);
                // Removed or added business types count as a change. For example, old {1,2} and new
                // {1,2,3} intersect in 2 items, but the sizes differ, so the change is detected.
                boolean isBiztypeChg = PdsCommonUtils.getIntersectSet(oldBiztypeIds, newBiztypeIds).size() != oldBiztypeIds.size()
                        || oldBiztypeIds.size() != newBiztypeIds.size();

                // Role and bidder are compared by base-data id, so two empty references, both id
                // 0, count as unchanged.
                boolean isBizroleChg = row.getLong(EntryProp.EntryProp_bizrole_bid) != row.getLong(EntryProp.EntryProp_bizrole_new_bid);
                boolean isBidderChg = row.getLong(EntryProp.EntryProp_bidder_bid) != row.getLong(EntryProp.EntryProp_bidder_new_bid);
                boolean isNeedmessage = row.getBoolean(EntryProp.EntryProp_needmessage) != row.getBoolean(EntryProp.EntryProp_needmessage_new);
                boolean isNeedsignin = row.getBoolean(EntryProp.EntryProp_needsignin) != row.getBoolean(EntryProp.EntryProp_needsignin_new);
                // Any difference flags the row "1". For example, needmessage true with
                // needmessage_new false gives "1". With no difference, a row already flagged "2"
                // keeps it, and every other row is reset to "0".
                if (isBiztypeChg || isBizroleChg || isBidderChg || isNeedmessage || isNeedsignin) {
                    // 设置修改标识
                    row.set(EntryProp.EntryProp_isnew, "1");
                } else if (!"2".equals(row.getString(EntryProp.EntryProp_isnew))) {
                    row.set(EntryProp.EntryProp_isnew, "0");
                }
            }
        }
    }


    /**
     * Entry field keys used by setEntryDefaultValue. The ".id" keys read the id of a base-data
     * reference rather than the object itself.
     */
    private static class EntryProp {
        private static final String EntryProp_isnew = "isnew";
        private static final String EntryProp_source_entry_id = "srcentryid";
        private static final String EntryProp_biztype = "biztype";
        private static final String EntryProp_biztype_new = "biztype_new";
        private static final String EntryProp_bizrole_bid = "bizrole.id";
        private static final String EntryProp_bizrole_new_bid = "bizrole_new.id";
        private static final String EntryProp_bidder_bid = "bidder.id";
        private static final String EntryProp_bidder_new_bid = "bidder_new.id";
        private static final String EntryProp_needmessage = "needmessage";
        private static final String EntryProp_needmessage_new = "needmessage_new";
        private static final String EntryProp_needsignin = "needsignin";
        private static final String EntryProp_needsignin_new = "needsignin_new";

    }

}
