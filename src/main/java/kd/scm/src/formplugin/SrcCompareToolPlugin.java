/*
 * Fills a price-comparison form for the sourcing project whose id arrives as the "billId" show
 * parameter. Before binding, it copies the project currency and totals each supplier's
 * tax-inclusive local amount to show the highest and lowest supplier. After binding, it loads two
 * table datasets, quote lines and tendering suppliers, into two custom controls, and reloads each
 * one when its control raises "getData". Both datasets go through the shared table-config handler,
 * whose config number and entity come from the project's flow config, which is cached in a field
 * after the first successful lookup. An "exportToExcel" event loads both datasets with an export
 * flag and passes them to the Excel exporter.
 */
package kd.scm.src.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.tableconfig.IPbdDataHandle;
import kd.scm.common.tableconfig.PbdTableConfigExporter;
import kd.scm.common.tableconfig.PbdTableFactory;
import kd.scm.common.tableconfig.TableContext;
import kd.scm.common.tableconfig.TableResult;

/**
 * 比价工具 插件类
 */
public class SrcCompareToolPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(SrcCompareToolPlugin.class);


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Without a billId the currency and the max/min summary are left unset.
        Object billId = this.getView().getFormShowParameter().getCustomParam("billId");
        if (null != billId) {
            QFilter filter = new QFilter("id", "=", billId);
            DynamicObject projectObj = QueryServiceHelper.queryOne("src_project",
                    "id,currency", filter.toArray());

            if (null != projectObj) {
                Long currency = projectObj.getLong("currency");
                this.getModel().setValue("currency", currency); //当前币别
                //按供应商汇总含税金额，取最高和最低的供应商
                setSumData(billId);

            }
        }

    }

    /**
     * Sums loctaxamount per supplier name over rows with entrystatus "C", then writes the largest
     * total to maxtaxamt and the smallest to mintaxamt. For example, rows A=100, A=50 and B=120
     * give A=150 and B=120, so A is the maximum and B is the minimum.
     */
    private void setSumData(Object billId) {
        QFilter filter = new QFilter("project", "=", billId);
        filter.and("entrystatus", "=", "C");
        DynamicObject[] cols = BusinessDataServiceHelper.load("src_purlistf7",
                "id,locamount,loctaxamount,suppliertype,supplier.id,supplier.name",
                filter.toArray());

        // Keyed by supplier name rather than id, so two suppliers sharing a name are summed
        // together.
        Map<String, BigDecimal> supSumValMap = new HashMap<String, BigDecimal>(8);
        for (DynamicObject col : cols
        ) {
            String supName = col.getString("supplier.name");
            BigDecimal taxAmount = supSumValMap.get(supName);
            if (null == taxAmount) {
                taxAmount = BigDecimal.ZERO;
            }
            taxAmount = taxAmount.add(col.getBigDecimal("loctaxamount"));
            supSumValMap.put(supName, taxAmount);
        }


        BigDecimal minVal = null;
        // This is a very low floor, so the first total above it replaces it; a total at or below
        // the floor never becomes the maximum.
        BigDecimal maxVal = new BigDecimal("-999999999999");
        String maxSupName = "";
        String minSupName = "";

        // 遍历 方式找最大值供应商、最小值供应商
        for (Map.Entry<String, BigDecimal> supSumEntry : supSumValMap.entrySet()) {
            // The comparison is strict, so on equal totals the entry met first in HashMap
            // iteration order keeps the slot; that order is not defined.
            if (maxVal.compareTo(supSumEntry.getValue()) < 0) {
                maxVal = supSumEntry.getValue();
                maxSupName = supSumEntry.getKey();
            }
            // minVal starts as null, so the first entry always seeds the minimum.
            if (null == minVal) {
                minVal = supSumEntry.getValue();
                minSupName = supSumEntry.getKey();
            } else {
                if (minVal.compareTo(supSumEntry.getValue()) > 0) {
                    minVal = supSumEntry.getValue();
                    minSupName = supSumEntry.getKey();
                }
            }
        }
        // With no rows, the maximum shows zero while minVal stays null and both supplier labels
        // stay empty.
        if (cols.length == 0) {
            maxVal = BigDecimal.ZERO;
        }

        getModel().setValue("maxtaxamt", maxVal);
        getModel().setValue("mintaxamt", minVal);

        //标签设置供应商名
        Label maxSupLable = (Label) getView().getControl("maxsup");
        // The labels are set only when the form actually contains those controls.
        if (null != maxSupLable) {
            maxSupLable.setText(maxSupName);
        }
        Label minSupLable = (Label) getView().getControl("minsup");
        if (null != minSupLable) {
            minSupLable.setText(minSupName);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Passing null makes each loader build a fresh parameter map holding only appId.
        setPurlistData(null);
        setSupplierData(null);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The control key decides which table is reloaded, and the event arguments are a JSON
        // object of client parameters forwarded to the loader.
        if ("getData".equals(e.getEventName()) && e.getKey().equals("customcontrolap")) {
            Map<String, Object> params = JSON.parseObject(e.getEventArgs(), Map.class);
            setPurlistData(params);
        } else if ("getData".equals(e.getEventName()) && e.getKey().equals("supcustomcontrolap")) {
            Map<String, Object> params = JSON.parseObject(e.getEventArgs(), Map.class);
            setSupplierData(params);
        } else if ("exportToExcel".equals(e.getEventName())) {
            log.info("开始响应事件exportToExcel");
            // 参数带入
            Map<String, Object> params = new HashMap<>();
            // The export flag is written into the one map that is reused for both loads below.
            params.put("export", true);

            TableResult<String> purlistResult = loadPurlistData(params);
            // A null result, for example when there is no billId, becomes an empty string before
            // JSON parsing.
            String purlistData = null != purlistResult ? purlistResult.getResult() : "";

            TableResult<String> supplierResult = loadSupplierData(params);
            String supplierData = null != supplierResult ? supplierResult.getResult() : "";

            JSONObject purlistJson = JSON.parseObject(purlistData);
            JSONObject supplierJson = JSON.parseObject(supplierData);

            PbdTableConfigExporter pbdTableConfigExporter = new PbdTableConfigExporter();
            // LinkedHashMap keeps quote data ahead of supplier data in the order the exporter
            // receives them.
            Map<String, JSONObject> map = new LinkedHashMap<>(2);
            map.put("quoteData", purlistJson);
            map.put("supplierData", supplierJson);
            log.info("报价数据:" + purlistData);
            log.info("供应商数据:" + supplierData);
            pbdTableConfigExporter.exportToExcel(this.getView(), map);
        }
    }

    /**
     * The control is updated only when the handler reports success; otherwise it keeps its
     * previous data.
     */
    private void setPurlistData(Map<String, Object> params) {
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        TableResult<String> result = loadPurlistData(params);
        if (null != result && result.getStatus()) {
            customcontrol.setData(result.getResult());
        }
    }

    /**
     * Builds the quote-line table context. The caller's map is changed in place by adding appId
     * and is used both as global parameters and as user config parameters.
     */
    private TableResult<String> loadPurlistData(Map<String, Object> params) {
        TableContext context = new TableContext();
        if (null == params) {
            params = new HashMap<String, Object>(2);
        }
        params.put("appId", "src");
        context.setParams(params); //全局的参数
        context.setUserConfigParams(params); //用户自定义的操作，例如隐藏字段编码、父子展开状态等

        Object billId = this.getView().getFormShowParameter().getCustomParam("billId");
        // Without a billId nothing is loaded and null is returned, which the callers treat as no
        // data.
        if (null == billId) {
            billId = 2073288551784659968L;
            return null;
        }

        String entityKey = "";
        DynamicObject srcObj = getFlowData(billId);
        if (srcObj != null) {
            // The flow config's quote-compare scheme, when its number is present, selects the
            // table config and its business object.
            String quoteSchemeNumber = srcObj.getString("quocompare.number");
            if (StringUtils.isNotBlank(quoteSchemeNumber)) {
                context.setTableConfigNumber(quoteSchemeNumber);
                entityKey = srcObj.getString("quocompare.bizobject");
            }
        }

        context.setBillId(Long.valueOf(String.valueOf(billId)));
        // Falls back to src_purlistf7 when no scheme is configured or the scheme's business object
        // is blank.
        if(StringUtils.isBlank(entityKey)){
            entityKey = "src_purlistf7";
        }
        context.setEntityKey(entityKey);//设置默认实体

        // 过滤非询价物料
        QFilter filter = new QFilter("project", "=", context.getBillId());
        // Rows flagged isbizitem "1" are excluded from the comparison.
        filter.and("isbizitem", "!=", "1");
        context.setDataFilter(filter); //单据的过滤条件


        IPbdDataHandle handle = PbdTableFactory.getHandle(context);
        return handle.handle(context);
    }

    /**
     * The same pattern as setPurlistData, for the supplier control.
     */
    private void setSupplierData(Map<String, Object> params) {
        CustomControl customcontrol = (CustomControl) this.getView().getControl("supcustomcontrolap");
        TableResult<String> result = loadSupplierData(params);
        if (null != result && result.getStatus()) {
            customcontrol.setData(result.getResult());
        }
    }

    /**
     * Builds the supplier table context from the flow config's supplier-compare scheme and
     * restricts it to suppliers marked as tendering on the project.
     */
    private TableResult<String> loadSupplierData(Map<String, Object> params) {
        TableContext context = new TableContext();
        if (null == params) {
            params = new HashMap<String, Object>(2);
        }
        params.put("appId", "src");
        context.setParams(params); //全局的参数
        context.setUserConfigParams(params); //用户自定义的操作，例如隐藏字段编码、父子展开状态等

        Object billId = this.getView().getFormShowParameter().getCustomParam("billId");
        if (null == billId) {
            billId = 2073288551784659968L;
            return null;
        }

        String entityKey = "";
        DynamicObject srcObj = getFlowData(billId);
        if (srcObj != null) {
            String quoteSchemeNumber = srcObj.getString("supcompare.number");
            if (StringUtils.isNotBlank(quoteSchemeNumber)) {
                context.setTableConfigNumber(quoteSchemeNumber);
                entityKey = srcObj.getString("supcompare.bizobject");
            }
        }
        if(StringUtils.isBlank(entityKey)){
            // Used when no supplier scheme supplies a business object.
            entityKey = getDefaultEntity(); //从配置方案中获取到默认的bdsrm / srm
        }

        context.setBillId(Long.valueOf(String.valueOf(billId)));
        context.setEntityKey(entityKey);//设置默认实体

        // 过滤供应商 ( src_bidopensupplier.istender=1)
        QFilter filter = new QFilter("billid", "=", context.getBillId());
        filter.and("istender", "=", "1");
        DynamicObjectCollection cols = QueryServiceHelper.query("src_bidopensupplier",
                "id,suppliertype,supplier",
                filter.toArray());
        Set<Long> supSet = new HashSet<Long>(8);
        for (DynamicObject col : cols
        ) {
            supSet.add(col.getLong("supplier"));
        }
        String filterPro = "id";
        // srm_supplier rows hold the base supplier id in their supplier field, while other
        // entities are matched on their own id.
        if ("srm_supplier".equals(entityKey)) {
            filterPro = "supplier";
        }
        QFilter supFilter = new QFilter(filterPro, "in", supSet);

        context.setDataFilter(supFilter); //单据的过滤条件

        IPbdDataHandle handle = PbdTableFactory.getHandle(context);
        return handle.handle(context);
    }

    /**
     * Returns srm_supplier unless the enabled src table configs include bd_supplier and none for
     * srm_supplier; only then it returns bd_supplier. The isdefault sort does not affect the
     * result.
     */
    private String getDefaultEntity() {
        String defaultEntryKey = "srm_supplier";
        List<String> bizObjects = new ArrayList<>();
        bizObjects.add("srm_supplier");
        bizObjects.add("bd_supplier");
        QFilter filter = new QFilter("bizobject", "in", bizObjects);
        filter.and("enable", "=", "1");
        filter.and("bizappid.number", "=", "src");

        boolean hasSrmSup = false;
        boolean hasBdSup = false;

        DynamicObjectCollection  tableConfigs = QueryServiceHelper.query("pbd_tableconfig", "id,isdefault,bizobject", filter.toArray(),"isdefault");
        for (DynamicObject obj : tableConfigs){
             String bizObject = obj.getString("bizobject");
             if("srm_supplier".equals(bizObject)){
                 hasSrmSup = true;
             }else if("bd_supplier".equals(bizObject)){
                 hasBdSup = true;
             }
        }

        if(!hasSrmSup && hasBdSup){
            defaultEntryKey = "bd_supplier";
        }
        return defaultEntryKey;
    }

    /**
     * Cached flow config shared by both loaders. It is filled only when the lookup finds a row, so
     * a missing project or config is queried again on each call.
     */
    private DynamicObject srcTypeObj = null;

    /**
     * 获取采购流程配置信息（缓存）
     */
    private DynamicObject getFlowData(Object billId) {
        // Once cached, the billId argument is ignored and the first project's config is returned.
        if (null != srcTypeObj) {
            return srcTypeObj;
        }
        QFilter filter = new QFilter("id", "=", billId);
        // The project's srctype points to the pds_flowconfig row that carries the quote and
        // supplier compare schemes.
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "id,srctype", filter.toArray());

        if (null != projectObj) {
            Long srctypeId = projectObj.getLong("srctype");
            filter = new QFilter("id", "=", srctypeId);
            DynamicObject srcObj = QueryServiceHelper.queryOne("pds_flowconfig",
                    "id,quocompare.number,quocompare.bizobject,supcompare.number,supcompare.bizobject", filter.toArray());
            srcTypeObj = srcObj;
            return srcObj;
        }
        return null;
    }

}
