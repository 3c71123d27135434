/*
 * Narrows the lookup lists opened from the material-end form. The scheme field gets a scheme
 * filter, built from the form's projectf7 object, that requires input. The supplier field is
 * limited to suppliers found on qualifying src_purlistf7 rows of the parent view's project. The
 * purlist field is limited to the newest turn of each purchase list that is not already recorded
 * as ended. The context must carry the before-F7 event and a view whose parent view holds a
 * project; this form's own model supplies projectf7, type and the entry rows.
 */
package kd.scm.src.formplugin.comp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;

/**
 * 物料流标过滤-F7过滤
 */
public class SrcMaterialEndBeforeF7Select implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        BeforeF7SelectEvent evt = context.getBeforeF7SelectEvent();
        String propertyName = evt.getProperty().getName();
        // Fields other than scheme, supplier and purlist fall to default and get no extra filter.
        switch (propertyName) {
            case "scheme":
                DynamicObject billObj = context.getView().getModel().getDataEntity().getDynamicObject("projectf7");
                Map<String, Object> paramMap = new HashMap<>(1);
                // The scheme lookup combines this form's projectf7 object with the
                // src_materialend_scheme entity, and ismustinput is passed in the parameter map
                // for SchemeFilterUtils to read.
                paramMap.put("ismustinput", true);
                SchemeFilterUtils.setSchemeF7Filter(evt, billObj, "src_materialend_scheme", paramMap);
                break;
            case "supplier":
                // The show-all filter is added first and the supplier filter is then appended to
                // the same custom filter list, so both apply together.
                SupplierFilterUtils.addShowAllSupFilter(evt);
                // 供应商未流标即可
                evt.getCustomQFilters().add(getSupplierQFilter(context));
                break;
            case "purlist":
                // 控制物料ID――行绑定物料+存在一条未流标的需求，而且未计入产生工作台明细的物料
                evt.getCustomQFilters().add(getPurlistQFilter(context));
                break;
            default:
                break;
        }
    }

    /**
     * Collects supplier ids from src_purlistf7 rows that belong to the parent view's project, have
     * a supplier id above zero, have an entrystatus of A to D and have isbizitem 0. It returns an
     * id-in filter over those ids, and the set is empty when no row matches.
     */
    public QFilter getSupplierQFilter(ExtPluginContext context) {
        long projectId = SrmCommonUtil
                .getPkValue(
                        context.getView().getParentView().getModel().getDataEntity().getDynamicObject("project")
                );
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("supplier", ">", 0);
        qfilters.and("entrystatus", "in", PdsCommonUtils.buildSet(new String[] { "A", "B", "C", "D" }));
        qfilters.and("isbizitem", "=", "0");
        // 供应商
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "suppliertype,supplier.id", qfilters.toArray());
        // Collecting to a set removes duplicates when one supplier sits on several purchase-list
        // rows.
        Set<Long> supplierIds = rows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
        return new QFilter("id", "in", supplierIds);
    }

    /**
     * Builds the purlist filter for the row being edited. It starts from rows of the same project
     * and statuses, narrows them by type and the row's supplier, and excludes ids already ended.
     * For each purchase list it then keeps only the row with the highest turns.
     */
    public QFilter getPurlistQFilter(ExtPluginContext context) {
        BeforeF7SelectEvent evt = context.getBeforeF7SelectEvent();
        // 所属项目的id
        long projectId = SrmCommonUtil
                .getPkValue(
                        context.getView().getParentView().getModel().getDataEntity().getDynamicObject("project")
                );
        DynamicObject row = context.getView().getModel().getEntryRowEntity("entryentity", evt.getRow());
        long supplierId = row.getLong("supplier.id");
        // 类型，1指定供应商，2非指定供应商
        String type = PdsCommonUtils.object2String(context.getView().getModel().getDataEntity().getString("type"), "1");
        // 存在一条未流标的需求
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("entrystatus", "in", PdsCommonUtils.buildSet(new String[] { "A", "B", "C", "D" }));
        qfilters.and("isbizitem", "=", "0");
        // With type 1 and a supplier already on the row, only that supplier's rows remain, and a
        // supplier id of 0 skips that condition. Any other type ignores the row's supplier and
        // uses billtype 1 instead.
        if ("1".equals(type)) {
            if (supplierId > 0) {
                qfilters.and("supplier", "=", supplierId);
            }
            qfilters.and("billtype", "in", PdsCommonUtils.buildSet(new String[] { "2", "4" }));
        } else {
            qfilters.and("billtype", "in", PdsCommonUtils.buildSet(new String[] { "1" }));
        }
        // 未计入结标明细
        qfilters.and("id", "not in", PdsPurlistUtils.getPurilstEndIds(projectId));
        // 取出最新版的
        String orderBy = "purlist.id,turns desc";
        // Sorting by purlist.id and then by turns descending puts the newest turn first within
        // each purchase list.
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "id,purlist.id", qfilters.toArray(), orderBy);
        // Grouping by purlist.id and taking element 0 of each group keeps that newest row. For
        // example, rows (purlist 7, turns 2, id 71) and (purlist 7, turns 1, id 70) leave only id
        // 71.
        Map<Long, DynamicObject> purlistMap = (Map) rows.stream().collect(Collectors.groupingBy(e -> e.getLong("purlist.id"),Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
        Set<Long> purlistIds = new HashSet<>(purlistMap.size());
        for (Map.Entry<Long, DynamicObject> entry : purlistMap.entrySet()) {
            purlistIds.add(entry.getValue().getLong("id"));
        }
        // The filter matches src_purlistf7 row ids, not purlist.id values.
        return new QFilter("id", "in", purlistIds);
    }
}
