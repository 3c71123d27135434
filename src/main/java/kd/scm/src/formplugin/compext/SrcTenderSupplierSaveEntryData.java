/*
 * Pushes the bill's entryentity values onto the src_bidopensupplier records linked to the bill by
 * billid, matching each record to the entry row with the same id. The source rows are indexed by
 * id, and the list of copyable properties is built once with the excluded fields removed. Every
 * loaded record is then saved in one call, whether or not a source row matched it. Nothing is
 * saved when the bill has no such records or no entry rows.
 */
package kd.scm.src.formplugin.compext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <p>将单据分录数据按id同步到开标供应商</p>
 *
 */
public class SrcTenderSupplierSaveEntryData implements IExtPluginHandler{

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        saveEntryData(context);
    }
    
    protected void saveEntryData(ExtPluginContext context) {
        DynamicObject[] targetRows=getTenderSupplierRows(context.getBillObj());
        if(targetRows.length==0) {
            return ;
        }
        // 以分录id为键取源数据
        Map<Long,DynamicObject> sourceRowsMap=getSourceRowsMap(context.getBillObj());
        if(sourceRowsMap.size()==0) {
            return ;
        }
        List<String> properties =null;
        for(DynamicObject targetRow:targetRows) {
            if(null==properties) {
                // The list is built from the first record only, since every loaded record is of
                // the src_bidopensupplier type, and is then reused for all rows.
                properties=DynamicObjectUtil.getDynamicAllProperties(targetRow);
                properties.removeAll(getExcludedFields());
            }
            // Records with no entry row of the same id keep their values, but they are still saved
            // below.
            DynamicObject sourceRow=sourceRowsMap.get(targetRow.getLong("id"));//获取对应的源对象
            if(null!= sourceRow) {
                PdsCommonUtils.copyDynamicObjectValue(sourceRow, targetRow, properties,
                        new HashSet<>(), -1);
            }
        }
        PdsCommonUtils.saveDynamicObjects(targetRows);
    }
    
    private Map<Long, DynamicObject> getSourceRowsMap(DynamicObject billObj){
        DynamicObjectCollection rows =billObj.getDynamicObjectCollection("entryentity");
        // groupingBy keeps the first row for each id instead of failing on duplicates. Example:
        // two entry rows with id 7 map 7 to the earlier row.
        return rows.stream().collect(
                Collectors.groupingBy(e -> e.getLong("id"),
                        Collectors.collectingAndThen(Collectors.toList(),e -> e.get(0))));
    }
    
    private DynamicObject[] getTenderSupplierRows(DynamicObject billObj) {
        QFilter qfilters = getProjectFilter(billObj);
        // The copy list is read from these loaded records, so it holds only the fields selected
        // here.
        String selectFields = DynamicObjectUtil.getSelectfields("src_bidopensupplier",false);
        return BusinessDataServiceHelper.load("src_bidopensupplier",
                selectFields, qfilters.toArray());
    }

    private QFilter getProjectFilter(DynamicObject billObj ) {
        return new QFilter("billid","=",SrmCommonUtil.getPkValue(billObj));
    }
    
    /**
     * These names are kept out of the copy so the open-supplier records keep their own ranking,
     * scores, supplier identity, opening and publishing flags, links to the bill and row order
     * (fseq). A new set is built on each call, and its 58 names fit the initial capacity of 96
     * without a resize.
     */
    private Set<String> getExcludedFields() {
        Set<String> excludedFields = new HashSet<>(96);
        excludedFields.add("currentrank");
        excludedFields.add("sumscore");
        excludedFields.add("bizamount");
        excludedFields.add("package");
        excludedFields.add("isaptpush");
        excludedFields.add("isaptpush2");
        excludedFields.add("isbidpush");
        excludedFields.add("suppliertype");
        excludedFields.add("supplier");
        excludedFields.add("bidder");
        excludedFields.add("suppliercode");
        excludedFields.add("isinvite");
        excludedFields.add("feeamount");
        excludedFields.add("isdownload");
        excludedFields.add("ispayfee");
        excludedFields.add("ispaydocfee");
        excludedFields.add("isconfirm");
        excludedFields.add("isabandon");
        excludedFields.add("istender");
        excludedFields.add("count");
        excludedFields.add("count2");
        excludedFields.add("isquote");
        excludedFields.add("isnegotiate");
        excludedFields.add("isdiscard");
        excludedFields.add("reason");
        excludedFields.add("entrystatus");
        excludedFields.add("abandonreason");
        excludedFields.add("isaptitude");
        excludedFields.add("aptitudenote");
        excludedFields.add("risknum");
        excludedFields.add("riskremark");
        excludedFields.add("source");
        excludedFields.add("supplierip");
        excludedFields.add("quotedate");
        excludedFields.add("istecopen");
        excludedFields.add("isbizopen");
        excludedFields.add("isaptopen");
        excludedFields.add("billid");
        excludedFields.add("entryparentid");
        excludedFields.add("isexempt");
        excludedFields.add("supplieruser");
        excludedFields.add("docamount");
        excludedFields.add("isupload");
        excludedFields.add("ispuragent");
        excludedFields.add("isfeeagent");
        excludedFields.add("ispuraptitude");
        excludedFields.add("isexemptapt");
        excludedFields.add("rank");
        excludedFields.add("tecopenuser");
        excludedFields.add("tecopendate");
        excludedFields.add("bizopenuser");
        excludedFields.add("bizopendate");
        excludedFields.add("aptopendate");
        excludedFields.add("aptopenuser");
        excludedFields.add("isbidpublish");
        excludedFields.add("isviepublish");
        excludedFields.add("fseq");
        excludedFields.add("isaptitudereply");
        return excludedFields;
    }
}
