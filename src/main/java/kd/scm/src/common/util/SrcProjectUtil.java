package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

/**
 * Helpers of the sourcing project (src_project): its creation and copy, its source flow
 * (srctype, a pds_flowconfig whose entrynode rows name each node's template and whose subentrynode
 * rows the sub-nodes' templates), the flow fields that follow its source type, and its current
 * node. The sourcing bills of a project share the project's id.
 */
public class SrcProjectUtil {

    /** The project fields that a copy does not take over. */
    private static final Set<String> NOT_COPIED = new LinkedHashSet<>(Arrays.asList("id", "billno", "billstatus",
            "bizstatus", "openstatus", "currentnode", "creator", "createtime", "modifier", "modifytime", "auditor",
            "auditdate"));

    /**
     * Makes a copy of the project for a new round: all its values and entries but its number,
     * statuses, current node and audit data, numbered "&lt;number&gt;-&lt;n&gt;", saved in the saved status
     * and not opened. The context tells whether it worked and holds the copy as target object.
     */
    public static ExtPluginContext copyProject(long projectId) {
        ExtPluginContext context = new ExtPluginContext();
        DynamicObject projectObj = projectId > 0 ? BusinessDataServiceHelper.loadSingle(projectId, "src_project") : null;
        if (null == projectObj) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("请选择要复制的寻源项目。", "SrcProjectUtil_0", "scm-src-common",
                    new Object[0]));
            return context;
        }
        DynamicObject copyObj = BusinessDataServiceHelper.newDynamicObject("src_project");
        copyValues(projectObj, copyObj, NOT_COPIED);
        String billno = projectObj.getString("billno");
        int copyNo = 1;
        while (QueryServiceHelper.exists("src_project",
                new QFilter("billno", "=", billno + "-" + copyNo).toArray())) {
            copyNo++;
        }
        copyObj.set("billno", billno + "-" + copyNo);
        copyObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        copyObj.set("openstatus", BidOpenStatusEnums.NOOPEN.getValue());
        copyObj.set("creator", RequestContext.get().getCurrUserId());
        copyObj.set("createtime", TimeServiceHelper.now());
        for (DynamicObject flowRow : copyObj.getDynamicObjectCollection("entrymainflow")) {
            flowRow.set("billstatus", "A");
            flowRow.set("bizstatus", "B");
            for (DynamicObject subRow : flowRow.getDynamicObjectCollection("entrysubflow")) {
                subRow.set("subflowbillstatus", "A");
                subRow.set("subflowbizstatus", "B");
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {copyObj});
        long copyId = PdsCommonUtils.object2Long(copyObj.getPkValue());
        context.setTargetObj(copyObj);
        context.setProjectId(copyId);
        context.setBillId(copyId);
        context.setSucced(true);
        return context;
    }

    /**
     * Makes and saves a new bill of the entity (src_project) of the source type with the number
     * given, in the saved status, for the current user and his org, and gives its id (0 when the
     * source type is not known). With a flow id the bill gets that flow (and its source type);
     * with isDefaultFlow and no flow id it gets the first flow of the source type.
     */
    public static long createNewBillId(String entityName, String sourceTypeNumber, long srcTypeId,
            boolean isDefaultFlow) {
        DynamicObject flowObj = null;
        if (srcTypeId > 0) {
            flowObj = QueryServiceHelper.queryOne("pds_flowconfig", "id,sourcetype.id",
                    new QFilter("id", "=", srcTypeId).toArray());
        } else if (null != sourceTypeNumber && !sourceTypeNumber.trim().isEmpty()) {
            flowObj = QueryServiceHelper.queryOne("pds_flowconfig", "id,sourcetype.id",
                    new QFilter("sourcetype.number", "=", sourceTypeNumber.trim()).toArray());
        }
        long sourceTypeId = null == flowObj ? 0L : flowObj.getLong("sourcetype.id");
        if (sourceTypeId == 0L) {
            return 0L;
        }
        DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject(entityName);
        billObj.set("billno", newBillNo());
        billObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        billObj.set("openstatus", BidOpenStatusEnums.NOOPEN.getValue());
        billObj.set("sourcetype", sourceTypeId);
        if (srcTypeId > 0 || isDefaultFlow) {
            billObj.set("srctype", flowObj.getLong("id"));
        }
        billObj.set("org", RequestContext.get().getOrgId());
        billObj.set("creator", RequestContext.get().getCurrUserId());
        billObj.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {billObj});
        return PdsCommonUtils.object2Long(billObj.getPkValue());
    }

    /**
     * Offers the manage types the project's tender type allows: by project ("1") and by section
     * package ("2") always, by bid package ("3") only for tender type "1". The tender type is the
     * project's, else its flow's.
     */
    public static void getManageTypeComboByTenderType(DynamicObject projectObj, IFormView view) {
        if (null == view || null == projectObj) {
            return;
        }
        ComboEdit comboEdit = view.getControl("managetype");
        if (null == comboEdit) {
            return;
        }
        String tenderType = hasProperty(projectObj, "tendertype") ? projectObj.getString("tendertype") : "";
        if (tenderType.isEmpty() && projectObj.get("srctype") instanceof DynamicObject) {
            tenderType = projectObj.getDynamicObject("srctype").getString("tendertype");
        }
        Map<String, String> comboItemMap = new LinkedHashMap<>(4);
        comboItemMap.put("1", ResManager.loadKDString("按项目", "SrcProjectUtil_1", "scm-src-common", new Object[0]));
        comboItemMap.put("2", ResManager.loadKDString("按标段", "SrcProjectUtil_2", "scm-src-common", new Object[0]));
        if ("1".equals(tenderType)) {
            comboItemMap.put("3", ResManager.loadKDString("按标包", "SrcProjectUtil_3", "scm-src-common", new Object[0]));
        }
        comboEdit.setComboItems(PdsMetadataUtil.buildPropComboItems(comboItemMap));
    }

    /** The ids of the templates of the flow's nodes and sub-nodes, each once, in the flow's order. */
    public static List<Object> getTemplateIDBySrcType(DynamicObject srcTypeObj) {
        Set<Object> templateIds = new LinkedHashSet<>();
        if (null == srcTypeObj) {
            return new ArrayList<>(templateIds);
        }
        for (DynamicObject nodeRow : srcTypeObj.getDynamicObjectCollection("entrynode")) {
            long templateId = PdsCommonUtils.object2Long(nodeRow.get("template"));
            if (templateId > 0) {
                templateIds.add(templateId);
            }
            for (DynamicObject subRow : nodeRow.getDynamicObjectCollection("subentrynode")) {
                long subTemplateId = PdsCommonUtils.object2Long(subRow.get("subtemplate"));
                if (subTemplateId > 0) {
                    templateIds.add(subTemplateId);
                }
            }
        }
        return new ArrayList<>(templateIds);
    }

    /**
     * Whether the project's business bids are open: a row of its bid opening (src_bidopen_open,
     * sharing its id) has a business open date, or, for a project that opens technical and
     * business bids together (open type other than "2"), a technical open date.
     */
    public static boolean hasBizOpen(Object projectId) {
        long id = PdsCommonUtils.object2Long(projectId);
        if (id <= 0) {
            return false;
        }
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "opentype",
                new QFilter("id", "=", id).toArray());
        boolean isSeparate = null != projectObj && "2".equals(projectObj.getString("opentype"));
        for (DynamicObject row : QueryServiceHelper.query("src_bidopen_open",
                "id,entryentity.tecopendate tecopendate,entryentity.bizopendate bizopendate",
                new QFilter("id", "=", id).toArray())) {
            if (null != row.getDate("bizopendate") || (!isSeparate && null != row.getDate("tecopendate"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * After the business type of a project, apply or demand changed: the source flows chosen on
     * the bill or the changed row (srctype, srctype2, srcflowconfig) that are not meant for the new
     * business type (their biztype names others) are cleared.
     */
    public static void resetSoureFlow(IFormView view, PropertyChangedArgs e) {
        if (null == view || null == e || e.getChangeSet().length == 0) {
            return;
        }
        ChangeData changeData = e.getChangeSet()[0];
        long bizTypeId = PdsCommonUtils.object2Long(changeData.getNewValue());
        int rowIndex = changeData.getRowIndex();
        DynamicObject holder = null == changeData.getDataEntity() ? view.getModel().getDataEntity()
                : changeData.getDataEntity();
        for (String flowField : new String[] {"srctype", "srctype2", "srcflowconfig"}) {
            if (!hasProperty(holder, flowField)) {
                continue;
            }
            long flowId = PdsCommonUtils.object2Long(holder.get(flowField));
            if (flowId == 0L) {
                continue;
            }
            if (bizTypeId > 0 && isFlowOfBizType(flowId, bizTypeId)) {
                continue;
            }
            if (rowIndex >= 0) {
                view.getModel().setValue(flowField, null, rowIndex);
            } else {
                view.getModel().setValue(flowField, null);
            }
        }
    }

    /**
     * Shows the project's tendering fields (tendertype) only for the source types that tender:
     * not for direct, online or internal purchases nor for fixed or entered prices.
     */
    public static void setBaseInfoVisible(DynamicObject sourceTypeObj, IFormView view) {
        if (null == view) {
            return;
        }
        String number = null == sourceTypeObj ? "" : sourceTypeObj.getString("number");
        Set<String> noTenderTypes = SourceTypeEnums.getValues(SourceTypeEnums.DIRECT_PUR.getValue(),
                SourceTypeEnums.NET_PUR.getValue(), SourceTypeEnums.INTERNAL_SALE.getValue(),
                SourceTypeEnums.CONFIRM_PRICE.getValue(), SourceTypeEnums.INPUT_PRICE.getValue());
        view.setVisible(!noTenderTypes.contains(number), "tendertype");
    }

    /**
     * Gives a project without a business type its flow's (srctype.biztype, the first when there
     * are several), else its source type's, without firing change events.
     */
    public static void setBizTypeDefaultValue(IDataModel model) {
        if (null == model) {
            return;
        }
        DynamicObject billObj = model.getDataEntity();
        if (!hasProperty(billObj, "biztype")) {
            return;
        }
        if (PdsCommonUtils.object2Long(hasProperty(billObj, "biztype") ? billObj.get("biztype") : null) > 0) {
            return;
        }
        long bizTypeId = 0L;
        for (String ownerField : new String[] {"srctype", "sourcetype"}) {
            Object owner = hasProperty(billObj, ownerField) ? billObj.get(ownerField) : null;
            if (bizTypeId == 0L && owner instanceof DynamicObject) {
                bizTypeId = firstBizType((DynamicObject) owner);
            }
        }
        if (bizTypeId == 0L) {
            return;
        }
        model.beginInit();
        model.setValue("biztype", bizTypeId);
        model.endInit();
    }

    /**
     * Sets the open status of a project that is still being prepared (saved status) to "not
     * opened" once it has a source type.
     */
    public static void setDefaultOpenStatus(IDataModel model, String sourceTypeNumber) {
        if (null == model || null == sourceTypeNumber || sourceTypeNumber.isEmpty()) {
            return;
        }
        String billStatus = model.getDataEntity().getString("billstatus");
        if (!billStatus.isEmpty() && !BillStatusEnum.SAVE.getVal().equals(billStatus)) {
            return;
        }
        model.setValue("openstatus", BidOpenStatusEnums.NOOPEN.getValue());
    }

    /**
     * Shows the project's supplier fields (supplier, supplieruser) only for single-source
     * negotiations, the only source types that name their supplier on the project.
     */
    public static void setSupplierVisible(DynamicObject sourceTypeObj, IFormView view) {
        if (null == view) {
            return;
        }
        String number = null == sourceTypeObj ? "" : sourceTypeObj.getString("number");
        Set<String> soleTypes = SourceTypeEnums.getValues(SourceTypeEnums.NEGOTIATE_SOLE.getValue(),
                SourceTypeEnums.NEGOTIATE_SOLE2.getValue());
        view.setVisible(soleTypes.contains(number), "supplier", "supplieruser");
    }

    /**
     * Opens, in a new tab, the bill of the project's current node (the flow node whose biznode is
     * the project's currentnode; the bill shares the project's id), or the project itself when it
     * has no current node.
     */
    public static void showCurrentNodeForm(IFormView view, Object projectId) {
        long id = PdsCommonUtils.object2Long(projectId);
        if (null == view || id <= 0) {
            return;
        }
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(id, "src_project");
        if (null == projectObj) {
            return;
        }
        String formId = "src_project";
        long nodeId = PdsCommonUtils.object2Long(projectObj.get("currentnode"));
        if (nodeId > 0) {
            for (DynamicObject flowRow : projectObj.getDynamicObjectCollection("entrymainflow")) {
                if (PdsCommonUtils.object2Long(flowRow.get("biznode")) == nodeId) {
                    formId = flowRow.getString("bizobject");
                    break;
                }
                for (DynamicObject subRow : flowRow.getDynamicObjectCollection("entrysubflow")) {
                    if (PdsCommonUtils.object2Long(subRow.get("subbiznode")) == nodeId) {
                        formId = subRow.getString("subbizobject");
                    }
                }
            }
        }
        if (null == formId || formId.isEmpty()) {
            formId = "src_project";
        }
        OpenFormUtils.openBillPage(view, formId, id, BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
    }

    /** Whether the flow is meant for the business type: it names no business type, or this one among them. */
    private static boolean isFlowOfBizType(long flowId, long bizTypeId) {
        DynamicObject flowObj = BusinessDataServiceHelper.loadSingle(flowId, "pds_flowconfig");
        if (null == flowObj || !hasProperty(flowObj, "biztype")) {
            return true;
        }
        Object bizType = flowObj.get("biztype");
        if (bizType instanceof DynamicObjectCollection) {
            Set<Long> bizTypeIds = MultiBasedataUtils.getBasedataIdSet(flowObj, "biztype");
            return bizTypeIds.isEmpty() || bizTypeIds.contains(bizTypeId);
        }
        long flowBizTypeId = PdsCommonUtils.object2Long(bizType);
        return flowBizTypeId == 0L || flowBizTypeId == bizTypeId;
    }

    /** The business type of a flow or source type: its biztype, the first when it has several. */
    private static long firstBizType(DynamicObject owner) {
        DynamicObject obj = SrcPurListUtil.loadWhole(owner);
        if (!hasProperty(obj, "biztype")) {
            return 0L;
        }
        Object bizType = obj.get("biztype");
        if (bizType instanceof DynamicObjectCollection) {
            for (Long id : MultiBasedataUtils.getBasedataIdSet(obj, "biztype")) {
                return id;
            }
            return 0L;
        }
        return PdsCommonUtils.object2Long(bizType);
    }

    /** Copies the values and entries of one bill into a new one, without ids and the fields named. */
    private static void copyValues(DynamicObject source, DynamicObject target, Set<String> excluded) {
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (excluded.contains(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                    DynamicObject targetRow = targetRows.addNew();
                    copyValues(sourceRow, targetRow, new LinkedHashSet<>(Arrays.asList("id")));
                }
                continue;
            }
            target.set(name, value);
        }
    }

    /** A new project number: "XMBH" and the current time to the millisecond. */
    private static String newBillNo() {
        return "XMBH" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }
}
