/*
 * Rebuilds a sourcing project's flow tool record from its sourcing type when the list runs the
 * fixflow operation on one selected project. beforeDoOperation loads the project with its srctype
 * and puts it in an ExtPluginContext, and process then loads the src_projectflow_tool record that
 * shares the project's id. createEntryData refills its main-flow and sub-flow rows from the type's
 * node rows, and createTempEntryData refills the template component rows. process saves the record
 * afterwards. Each row's status pair is C/C when a record of that node's business entity with the
 * same id already has billstatus C, and A/B otherwise.
 */
package kd.scm.src.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.SrcTypeUtil;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 寻源项目流程列表插件
 */
public class SrcProjectFlowListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String op = formOperate.getOperateKey();

        if ("fixflow".equals(op)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // With more than one row selected, the method shows a tip and returns without
            // cancelling the operation or running the rebuild.
            if (listSelectedData.size() > 1) {
                getView().showTipNotification("please select one row。");
                return;
            }
            Long projectId = (Long) listSelectedData.get(0).getPrimaryKeyValue();
            ExtPluginContext extPluginContext = new ExtPluginContext();
            QFilter filter = new QFilter("id", "=", projectId);
            // Only id and srctype are loaded, which is enough for process, because it reads
            // srctype through the property check below.
            DynamicObject project = BusinessDataServiceHelper.loadSingle("src_project", "id,srctype", filter.toArray());
            extPluginContext.setProjectId(projectId);
            extPluginContext.setBillObj(project);
            process(extPluginContext);
            getView().showSuccessNotification("fix success。");

        }
    }

    /**
     * Reads the project id and source type from the context's bill object, rebuilds the flow
     * record's entries, and saves it. The flow record is loaded by the project's own id, so the
     * two records share a primary key.
     */
    public void process(ExtPluginContext extPluginContext) {
        DynamicObject billObj = extPluginContext.getBillObj();

        long projectId = SrmCommonUtil.getPkValue(billObj);
        DynamicObject projectFlowObj = BusinessDataServiceHelper.loadSingle(projectId,
                "src_projectflow_tool");
        Long srcTypeId = 0L;

        // A bill object whose type lacks a srctype property, such as one loaded with other fields,
        // gets its source type id by querying src_project with the same id instead.
        DynamicProperty property = billObj.getDynamicObjectType().getProperty("srctype");
        if (property != null) {
            srcTypeId = billObj.getLong("srctype.id");
        } else {
            QFilter filter = new QFilter("id", "=", billObj.getPkValue());
            DynamicObject project = QueryServiceHelper.queryOne("src_project", "id,srctype.id", filter.toArray());


            srcTypeId = project.getLong("srctype.id");
        }
        DynamicObject srcTypeObj = SrcTypeUtil.getSrcTypeObjById(srcTypeId);

        createEntryData(projectFlowObj, srcTypeObj);


        SaveServiceHelper.save(new DynamicObject[] { projectFlowObj });
    }


    /**
     * Clears entrymainflow and adds one main-flow row per entrynode row of the sourcing type, each
     * with one sub-flow row per subentrynode row, in the same order. Example: a type with two
     * nodes holding three and one sub-nodes yields two main rows holding three and one sub rows.
     * It also picks up the purchase-list template for the template step that follows.
     */
    public void createEntryData(DynamicObject billObj, DynamicObject srcTypeObj) {

        DynamicObjectCollection entryNodeCols = srcTypeObj.getDynamicObjectCollection("entrynode");
        int entryNodeSize = entryNodeCols.size();

        DynamicObjectCollection entryFlowCols = billObj.getDynamicObjectCollection("entrymainflow");

        // After this clear the collection is empty, so the size check below leaves
        // isCreateFlowEntry true and every node gets its values and status set.
        entryFlowCols.clear();

        // 判断是否有之前保存单据所处的节点，是否是第一次创建。
        boolean isCreateFlowEntry = true;
        if (entryFlowCols.size() > 0) {
            isCreateFlowEntry = false;
        }
        DynamicObject purListTpl = null;

        for (int i = 0; i < entryNodeSize; i++) {
            DynamicObject entryNodeCol = entryNodeCols.get(i);


            DynamicObject newEntry = entryFlowCols.addNew();

            String bizObject = entryNodeCol.getString("bizobject");

            // 是否处于该阶段的标识
            boolean isAudit = true;

            if (isCreateFlowEntry) {
                // The status query matches on the flow record's id, which equals the project id,
                // so the node's business entity is checked for a record with that id and
                // billstatus C.
                QFilter filter = new QFilter("id", "=", billObj.getPkValue());
                filter.and("billstatus", "=", "C");
                if (QueryServiceHelper.exists(bizObject, filter.toArray())) {
                    isAudit = true;
                } else {
                    isAudit = false;
                }

                setEntryVal(newEntry, entryNodeCol, isAudit);
            }

            // 获取明细从表信息
            DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("subentrynode");



            // 从表
            DynamicObjectCollection subCols = newEntry.getDynamicObjectCollection("entrysubflow");

            for (DynamicObject col : subEntryCols) {
                String subBizObject = col.getString("subbizobject");
                DynamicObject template = col.getDynamicObject("subtemplate");

                if (subBizObject.equals("src_purlist")) //采购清单
                {
                    // When several sub-nodes across the nodes point at src_purlist, the last one
                    // reached sets the template that is used.
                    purListTpl = template;
                }

                if (isCreateFlowEntry) {
                    DynamicObject newSubEntry = subCols.addNew();


                    QFilter subfilter = new QFilter("id", "=", billObj.getPkValue());
                    subfilter.and("billstatus", "=", "C");
                    if (QueryServiceHelper.exists(subBizObject, subfilter.toArray())) {
                        isAudit = true;
                    } else {
                        isAudit = false;
                    }

                    setSubEntryVal(newSubEntry, col, isAudit);
                }
            }

        }

        // Renumbers the main-flow rows' sequence after they have been added.
        DynamicObjectUtil.setBillEntrySeq(billObj, "entrymainflow");

        if (null != purListTpl) {
            // Only the referenced template's id is used here, and the template is reloaded as a
            // full pds_tplconfig so that createTempEntryData can read its compentry rows.
            purListTpl = BusinessDataServiceHelper.loadSingle(purListTpl.getLong("id"), "pds_tplconfig");
        }

        createTempEntryData(billObj, srcTypeObj, purListTpl);
    }

    /**
     * Copies a node row's fields onto a new main-flow row, storing primary keys for the biznode
     * and template references. Null references are skipped and leave the target field unset.
     */
    private void setEntryVal(DynamicObject newEntry, DynamicObject col, boolean isAudit)
    {


        DynamicObject bizNodeObj = col.getDynamicObject("biznode");
        if (null != bizNodeObj)
            newEntry.set("biznode", bizNodeObj.getPkValue());
        DynamicObject template = col.getDynamicObject("template");
        if (null != template)
            newEntry.set("comptemplate", col.getDynamicObject("template").getPkValue());

        newEntry.set("isflowchart", col.get("isflowchart"));
        String bizObject = col.getString("bizobject");
        newEntry.set("bizobject", bizObject);

        newEntry.set("extobject", col.get("extobject"));
        newEntry.set("nodename", col.get("nodename"));

        // The status pair is billstatus and bizstatus: C/C when the node's entity record was found
        // with status C, and A/B otherwise.
        if (isAudit) {
            newEntry.set("billstatus", "C");
            newEntry.set("bizstatus", "C");
        } else {
            newEntry.set("billstatus", "A");
            newEntry.set("bizstatus", "B");
        }


    }

    /**
     * Mirrors setEntryVal for sub-flow rows, using the sub-prefixed fields. It also copies
     * subisaudit from the source row, which is separate from the C/C or A/B status pair chosen by
     * isAudit.
     */
    private void setSubEntryVal(DynamicObject newSubEntry, DynamicObject col, boolean isAudit)
    {
        DynamicObject bizNodeObj = col.getDynamicObject("subbiznode");
        if (null != bizNodeObj)
            newSubEntry.set("subbiznode", bizNodeObj.getPkValue());

        DynamicObject template = col.getDynamicObject("subtemplate");
        if (null != template)
            newSubEntry.set("subcomptemplate", template.getPkValue());

        String subBizObject = col.getString("subbizobject");

        newSubEntry.set("subisaudit", col.get("subisaudit"));
        newSubEntry.set("subisflowchart", col.get("subisflowchart"));
        newSubEntry.set("subbizobject", subBizObject);
        newSubEntry.set("subextobject", col.get("subextobject"));
        newSubEntry.set("subnodename", col.get("subnodename"));

        if (isAudit) {
            newSubEntry.set("subflowbillstatus", "C");
            newSubEntry.set("subflowbizstatus", "C");
        }else
        {
            newSubEntry.set("subflowbillstatus", "A");
            newSubEntry.set("subflowbizstatus", "B");
        }

    }

    /**
     * Clears tplentry and refills it with one row per compentry row of each template the sourcing
     * type references. Each template flagged isattachpurlist then gets a copy of the purchase-list
     * template's compentry rows under its own id. Example: template A with three components,
     * flagged, plus template B with two, and a purchase-list template with four, gives 3 + 2 + 4 =
     * 9 rows.
     */
    private void createTempEntryData(DynamicObject billObj, DynamicObject srcTypeObj, DynamicObject purlistTpl) {

        List<Object> templateIDList = SrcProjectUtil.getTemplateIDBySrcType(srcTypeObj);
        DynamicObject tplObj = BusinessDataServiceHelper.newDynamicObject("pds_tplconfig");
        // An empty dynamic object of pds_tplconfig is created here only to obtain the entity type
        // that the bulk load needs.
        Object[] objs = BusinessDataServiceHelper.load(templateIDList.toArray(), tplObj.getDataEntityType());

        DynamicObjectCollection tplEntryCols = billObj.getDynamicObjectCollection("tplentry");
        tplEntryCols.clear();

        List<DynamicObject> attachTplList = new ArrayList<>(); // 需要附加清单的模板列表。

        for (Object obj : objs) {
            DynamicObject compTpl = (DynamicObject) obj;

            Boolean isattachpurlist = compTpl.getBoolean("isattachpurlist");
            if (isattachpurlist)
                attachTplList.add(compTpl);

            DynamicObjectCollection compEntryCols = compTpl.getDynamicObjectCollection("compentry");
            for (DynamicObject col : compEntryCols) {

                DynamicObject tplEntry = tplEntryCols.addNew();
                tplEntry.set("tmp_template", compTpl.getPkValue());
                String bizObj = col.getString("bizobject");
                if (null != bizObj) {
                    tplEntry.set("tmp_bizobject", bizObj);
                }
                DynamicObject component = col.getDynamicObject("component");
                if (null != component) {
                    tplEntry.set("tmp_component", component.getPkValue());
                }
            }
        }

        for (DynamicObject tpl : attachTplList) {
            DynamicObjectCollection compEntryCols = purlistTpl.getDynamicObjectCollection("compentry");

            for (DynamicObject col : compEntryCols) {

                DynamicObject tplEntry = tplEntryCols.addNew();
                // Appended rows are filed under the attaching template, not under the
                // purchase-list template they were copied from.
                tplEntry.set("tmp_template", tpl.getPkValue());
                String bizObj = col.getString("bizobject");
                if (null != bizObj) {
                    tplEntry.set("tmp_bizobject", bizObj);
                }
                DynamicObject component = col.getDynamicObject("component");
                if (null != component) {
                    tplEntry.set("tmp_component", component.getPkValue());
                }
                // 记录采购清单模板id，主要是填报时候确定清单明细
                tplEntry.set("srctplid", purlistTpl.getPkValue());
            }

        }

        // Renumbers the sequence once, after both loops, so the appended purchase-list rows follow
        // the template rows.
        DynamicObjectUtil.setBillEntrySeq(billObj, "tplentry");

    }

}
