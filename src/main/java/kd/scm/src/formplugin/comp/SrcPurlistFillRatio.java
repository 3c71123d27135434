/*
 * Backs a dialog where awarded shares are entered for purchase-list supplier rows. Before binding,
 * it builds the entry grid from a JSON map passed in the purlistid custom parameter, one row per
 * key. After binding, it hides the rank, sysresult and package columns according to the
 * isQuickPurchase and ismultipackage parameters. On save it validates the shares, then hands a map
 * from fseq to orderratio, cfmqty and result back to the parent view; the process operation is
 * delegated to an extension plugin. Choosing a header supplier awards that supplier every one of
 * its rows and marks all others lost, while edits to cfmqty or orderratio are passed to
 * SrcPurListUtil.
 */
package kd.scm.src.formplugin.comp;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.enums.ResultEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcPurListUtil;
import kd.scm.src.common.util.SrcWinruleUtils;

public class SrcPurlistFillRatio extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        // Column hiding only runs when isQuickPurchase is passed. ismultipackage is read after
        // that check and unboxed directly, so it is expected to come together with
        // isQuickPurchase.
        if (paraMap == null || null == paraMap.get("isQuickPurchase")) {
            return;
        }
        boolean isQuickPurchase = (Boolean) paraMap.get("isQuickPurchase");
        if (isQuickPurchase) {
            this.getView().setVisible(false, "rank", "sysresult");
        }
        //根据项目上物料是否支持拆包,控制包号列的显示
        boolean isMultiPackage = (Boolean) paraMap.get("ismultipackage");
        if (!isMultiPackage) {
            this.getView().setVisible(false, "package");
        }
    }

    @Override
    public void beforeBindData(EventObject eventobject) {
        super.beforeBindData(eventobject);
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        if (paraMap == null) {
            return;
        }
        // Without a purlistid parameter the grid keeps whatever was bound, and project and
        // orderratioresult are not set.
        Object dataObj = paraMap.get("purlistid");
        if (null == dataObj) {
            return;
        }
        this.getModel().setValue("project", PdsCommonUtils.object2Long(paraMap.get("projectid")));
        // orderratioresult holds the same configured parameter that verifyOrderRatio reads, with
        // "1" passed as the fallback value.
        this.getModel().setValue("orderratioresult", PdsCommonUtils.object2String(ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio"), "1"));

        // Parsing into a LinkedHashMap keeps the caller's key order for row creation. Each key
        // becomes the row's fseq and is sent back unchanged on save, so the parent can match rows.
        Map<String, Map<String, Object>> purlistMap =
                (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(String.valueOf(dataObj), LinkedHashMap.class);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("entryentity");
        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        for(Map.Entry<String, Map<String, Object>> purlistEntry : purlistMap.entrySet()){
            String seq = purlistEntry.getKey();
            Map<String, Object> dataMap = purlistEntry.getValue();
            ts.set("fseq", seq, i);
            ts.set("entryid", dataMap.get("entryid"), i);
            ts.set("purlist", dataMap.get("purlist"), i);
            ts.set("suppliertype", dataMap.get("suppliertype"), i);
            ts.set("supplier", dataMap.get("supplier"), i);
            ts.set("rank", dataMap.get("rank"), i);
            ts.set("result", dataMap.get("result"), i);
            ts.set("sysresult", dataMap.get("sysresult"), i);
            ts.set("orderratio", dataMap.get("orderratio"), i);
            ts.set("cfmqty", dataMap.get("cfmqty"), i);
            ts.set("qty", dataMap.get("qty"), i);
            ts.set("unit", dataMap.get("unit"), i);
            ts.set("materialnane", dataMap.get("materialnane"), i);
            i++;
        }
        // The grid is cleared first and filled in one batch, with row index i following the map's
        // order.
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String opkey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (opkey) {
            case "process":
                batchProcess();
                break;
            case "save":
                // A success code may still carry data: a comma-prefixed list of materialnane
                // values whose shares do not total 100, such as ",A,B". substring(1) turns that
                // into "A,B" for the message. A failure code carries a ready message. Either
                // problem cancels the save.
                Result<String> result = this.verifyOrderRatio();
                if (ResultEnums.SUCCESS.getCode().equals(result.getCode())) {
                    if(StringUtils.isNotBlank(result.getData())) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("标的名称为%1$s多个供应商中标份额之和需为100%2$s。", "SrcPurlistFillRatio_2", "scm-src-formplugin"),
                                result.getData().substring(1), "%"));
                        evt.setCancel(true);
                        return;
                    }
                } else if (ResultEnums.FAIL.getCode().equals(result.getCode())) {
                    this.getView().showErrorNotification(result.getData());
                    evt.setCancel(true);
                    return;
                }

                // Rows are keyed by fseq; if two rows had the same fseq, the later one would
                // replace the earlier in the returned map.
                Map<String, Map<String, Object>> paraMap = new HashMap<>();
                DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
                if (rows == null || rows.size() == 0) {
                    return;
                }
                for (DynamicObject row : rows) {
                    Map<String, Object> ratioMap = new HashMap<>(2);
                    String key = row.getString("fseq");
                    ratioMap.put("orderratio", row.getBigDecimal("orderratio"));
                    ratioMap.put("cfmqty", row.getBigDecimal("cfmqty"));
                    ratioMap.put("result", row.getString("result"));
                    paraMap.put(key, ratioMap);
                }
                this.getView().returnDataToParent(paraMap);
                break;
            default:
        }
    }

    /**
     * 批量处理
     */
    private void batchProcess() {
        // The extension plugins registered under SrcPurlistFillRatioBatch's simple name receive
        // this view and the full data entity, so they can modify the grid directly.
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setBillObj(this.getModel().getDataEntity(true));
        ExtPluginFactory.executeExtplugin(SrcPurlistFillRatioBatch.class.getSimpleName(),
                context, true, SrcPurlistFillRatioBatch.class.getName());
    }

    /**
     * 验证中标比例
     */
    private Result<String> verifyOrderRatio() {
        StringBuilder materialName = new StringBuilder();
        // Scheme-award source types skip every share check and always pass.
        String sourceType = (String) this.getView().getFormShowParameter().getCustomParam("sourcetype");
        Set<String> sourceTypeSet = SourceTypeEnums.getValues(SourceTypeEnums.SCHEME_AWARD.getValue(),
                SourceTypeEnums.SCHEME_AWARD2.getValue());
        if (sourceTypeSet.contains(sourceType)) {
            return Result.success(materialName.toString());
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        if (rows == null || rows.isEmpty()) {
            return Result.success(materialName.toString());
        }
        // The project is read from the first row, so all rows are taken to belong to one project;
        // a project that does not need share validation passes at once.
        long projectId = rows.get(0).getLong("purlist.project.id");
        if (!SrcWinruleUtils.isNeedValidateOrderRatio(projectId)) {
            return Result.success(materialName.toString());
        }
        Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
        // The parameter is a comma-separated list of result values that count as awarded, with
        // empty pieces dropped: ",1,2,5," becomes [1, 2, 5]. That literal is the fallback when the
        // parameter is null.
        String orderRatio = String.valueOf(orderRatioObj == null ? ",1,2,5," : orderRatioObj);
        List<String> orderRatioIndex = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());

        // Awarded rows are grouped by their purlist key, using 0 when purlist is empty. A group
        // whose non-empty suppliers are all one supplier gets 100 on every row, so a sole winner
        // passes both later checks without manual entry.
        Map<String, List<DynamicObject>> purListMap = rows.stream().filter(row -> orderRatioIndex.contains(row.getString("result")))
                .collect(Collectors.groupingBy(row -> String.valueOf(null == row.getDynamicObject("purlist") ? 0L : row.getDynamicObject("purlist").getPkValue())));
        for (Map.Entry<String, List<DynamicObject>> purListEntry : purListMap.entrySet()) {
            List<DynamicObject> materialList = purListEntry.getValue();
            Set<String> supplierSet = materialList.stream()
                    .filter(row -> Objects.nonNull(row.getDynamicObject("supplier"))).map(row -> row.getDynamicObject("supplier").getString("id")).collect(Collectors.toSet());
            if (supplierSet.size() == 1) {
                for (DynamicObject row : materialList) {
                    row.set("orderratio", new BigDecimal("100"));
                }
            }
        }

        // 验证中标/备选份额是否为空
        boolean orderRatioIsBreak = rows.stream().filter(row -> orderRatioIndex.contains(row.getString("result")))
                .anyMatch(row -> BigDecimal.ZERO.compareTo(row.getBigDecimal("orderratio")) == 0);
        // Any awarded row with a zero share fails. The message names the awarded result types
        // joined by "/", for example "Win/Alternate", taken from PdsLettersTypeEnum.
        if (orderRatioIsBreak) {
            String message = orderRatioIndex.stream().map(str ->
                    PdsLettersTypeEnum.fromVal(str).getName()
            ).collect(Collectors.joining("/"));
            return Result.failure(String.format(ResManager.loadKDString("%1$s供应商份额不能为空。", "SrcPurlistFillRatio_1", "scm-src-formplugin"), message));
        }

        //验证SYS108：份额不为100%
        QFilter qfilter = new QFilter("number", "=", "SYS108").and("enable", "=", Boolean.valueOf(false));
        // A SYS108 validator configuration that exists with enable false turns off the sum-to-100
        // check.
        if (QueryServiceHelper.exists("pds_validatorconfig", qfilter.toArray())) {
            return Result.success(materialName.toString());
        }
        // This grouping goes one level deeper, to the purlist's own purlist reference, so shares
        // of all suppliers for the same item are totalled together. compareTo ignores scale, so
        // 100.00 passes; shares of 60 and 30 total 90 and add that group's materialnane.
        Map<String, List<DynamicObject>> purList2Map = rows.stream().filter(row -> orderRatioIndex.contains(row.getString("result")))
                .filter(row -> Objects.nonNull(row.getDynamicObject("purlist"))).collect(Collectors.groupingBy(row -> String.valueOf(row.getDynamicObject("purlist").getDynamicObject("purlist").getPkValue())));
        for (Map.Entry<String, List<DynamicObject>> purList2Entry : purList2Map.entrySet()) {
            BigDecimal sum = purList2Entry.getValue().stream().map(e -> e.getBigDecimal("orderratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (sum.compareTo(new BigDecimal(100)) != 0) {
                materialName.append(',').append(purList2Entry.getValue().get(0).getDynamicObject("purlist").getString("materialnane"));
            }
        }
        return Result.success(materialName.toString());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 on the header supplierid field is limited through beforeF7Select below.
        BasedataEdit supplierid = (BasedataEdit)this.getControl("supplierid");
        supplierid.addBeforeF7SelectListener(this::beforeF7Select);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        // Only suppliers already present in the grid rows can be chosen, and SupplierFilterUtils
        // adds its show-all supplier filter on top.
        Set<Long> supplierIds = rows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
        QFilter qfilters = new QFilter("id", QCP.in, supplierIds);
        evt.getCustomQFilters().add(qfilters);
        SupplierFilterUtils.addShowAllSupFilter(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String proName = args.getProperty().getName();
        switch (proName) {
            case "supplierid":
                // 选中供应商， 将其余供应商设为未中标， 当前供应商设为中标
                setOrderRatioBySupplier();
                break;
            case "cfmqty":
            case "orderratio":
                // The row index of every change in the change set is passed on in turn, as the
                // handler works one row at a time.
                for (int i = 0; i < args.getChangeSet().length; i++) {
                    SrcPurListUtil.purlistEntryEditHandle(this.getView(), args.getChangeSet()[i].getRowIndex(), proName, args);
                }
                break;
        }
    }

    /**
     * Each row of the chosen supplier gets share 100, cfmqty equal to its qty and the WIN result.
     * Every other row gets 0, 0 and LOSE. For example, choosing B over rows A (qty 10) and B (qty
     * 10) leaves A at 0/0/LOSE and B at 100/10/WIN.
     */
    private void setOrderRatioBySupplier() {
        long supplierId = this.getModel().getDataEntity().getLong("supplierid.id");
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        if (rows.size() == 0) {
            return;
        }
        // Init mode keeps these row updates from firing propertyChanged, so the cfmqty and
        // orderratio handlers do not recalculate them; updateView then shows the new values.
        this.getModel().beginInit();
        for (DynamicObject row : rows) {
            if (row.getLong("supplier.id") == supplierId) {
                row.set("orderratio", 100);
                row.set("cfmqty", row.get("qty"));
                row.set("result", ResultStatusEnums.WIN.getValue());
            } else {
                row.set("orderratio", 0);
                row.set("cfmqty", 0);
                row.set("result", ResultStatusEnums.LOSE.getValue());
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

}
