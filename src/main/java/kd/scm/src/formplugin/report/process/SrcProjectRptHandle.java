/*
 * Plugs project-list logic into the report framework through its hooks. setupCtx takes the
 * SrcProjectRptParam out of the context parameters and turns off default grouping and totals.
 * modifyBlocks, for the src_project block, adds an id column mapping, builds fixed filters from
 * the parameter and gathers the matching project ids into the parameter. buildShowColumn arranges
 * the visible columns. The two transform hooks register transforms that share the same parameter
 * object. setupCtx must run before the other hooks, because each of them reads rptParam, which it
 * assigns.
 */
package kd.scm.src.formplugin.report.process;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcProjectRptUtil;

public class SrcProjectRptHandle  implements IReportDataHandle  {

    public SrcProjectRptParam rptParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        Map<String, Object> params = ctx.getParams();
        // The parameter object is looked up under its own class name; every later hook and
        // transform works on this one instance.
        rptParam = (SrcProjectRptParam) params.get(SrcProjectRptParam.class.getName());
        // Copied so that SrcProjectColMapFunction can decide which date columns to fill.
        rptParam.setShowKeyCols(ctx.getShowKeyCols());

        //报表自己计算分组和合计
        ctx.setUseDefGroup(false);
        ctx.setUseDefSum(false);
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        for (SrcBlockConf srcBlock : blockCollector) {
            String entityKey = srcBlock.getSrcEntity();

            //项目清单块设置固定过滤和交叉表—汇总时增加项目ID用于后续计算
            if ("src_project".equals(entityKey)) {
                Map<String, String> colMap = srcBlock.getRepoColSrcColMap();
                // The project id is mapped into both column maps so each report row carries the id
                // that the date transform uses as its lookup key.
                colMap.put("id","id");

                colMap = srcBlock.getRepoColFullSrcColMap();
                colMap.put("id","id");

                List<QFilter> fixedFilters = getFixedFilter();
                // The same filter list goes to the context and to the parameter; initProjectIds
                // reads it from the parameter, so setFilters must come before that call.
                ctx.setFixedFs(fixedFilters);

                rptParam.setFilters(fixedFilters);
                initProjectIds();
            }

        }
    }

    /**
     * Each condition is added only when its parameter value is present or non-empty, so an empty
     * parameter gives an empty list. Both date bounds are inclusive and apply to createtime;
     * billno uses "match" instead of equality.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> fs = new ArrayList<>(8);
        if(rptParam.getStartdate() != null) {
            fs.add(new QFilter("createtime", ">=", rptParam.getStartdate()));
        }
        if(rptParam.getEnddate() !=null){
            QFilter enddateFilter = new QFilter("createtime", "<=", rptParam.getEnddate());
            fs.add(enddateFilter);
        }

        Set<Long> orgIds = rptParam.getPurOrgs();
        if(null != orgIds && orgIds.size() > 0) {
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            fs.add(orgFilter);
        }
        Set<Long> sourcetype = rptParam.getSourcetypes();
        if(null != sourcetype && sourcetype.size() > 0) {
            fs.add(new QFilter("sourcetype", "in", sourcetype));
        }
        Set<Long> srctype = rptParam.getSrctypes();
        if(null != srctype && srctype.size() > 0) {
            fs.add(new QFilter("srctype", "in", rptParam.getSrctypes()));
        }
        Set<Long> biztypes = rptParam.getBiztypes();
        if(null != biztypes && biztypes.size() > 0) {
            fs.add(new QFilter("biztype", "in", biztypes));
        }
        List<String> openStatus = rptParam.getOpenStatus();
        if(null != openStatus && openStatus.size() > 0) {
            fs.add(new QFilter("openstatus", "in", openStatus));
        }
        String billno = rptParam.getBillno();
        if(StringUtils.isNotBlank(billno)){
            fs.add(new QFilter("billno", "match", billno));
        }
        return fs;
    }


    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        List<AbstractReportColumn> resultcols = new ArrayList<>(cols.size());


        //分组列次
        List<AbstractReportColumn> datecols = new ArrayList<>();
        List<AbstractReportColumn> materialcols = new ArrayList<>();
        List<AbstractReportColumn> suppliercols = new ArrayList<>();

        //报表明细字段分组
        Set<String> dateGroup = SrcProjectRptUtil.getDateGroupFields();
        Set<String> materialGroup = SrcProjectRptUtil.getMaterialGroupFields();
        Set<String> supplierGroup = SrcProjectRptUtil.getSupplierGroupFields();

        for (AbstractReportColumn col : cols) {
            // Every incoming column is cast to ReportColumn.
            ReportColumn reportCol = (ReportColumn) col;
            String fieldKey = reportCol.getFieldKey();

            // The else-if means a hidden column never gets a hyperlink. The freeze check below is
            // independent, so billno is both hyperlinked and frozen.
            if("id".equals(fieldKey)||"suppliertype".equals(fieldKey)){
                reportCol.setHide(true);
            }else if("demandbillno".equals(fieldKey)||"billno".equals(fieldKey)||"currentnodename".equals(fieldKey)){
                reportCol.setHyperlink(true);
            }

            //固定列
            if("org".equals(fieldKey)||"billno".equals(fieldKey)||"bidname".equals(fieldKey)){
                reportCol.setFreeze(true);
            }

            // A column goes to the first group that contains its key and is then removed from the
            // top level by continue; only ungrouped columns stay in resultcols.
            if(dateGroup.contains(fieldKey)){
                datecols.add(reportCol);
                continue;
            }

            if(materialGroup.contains(fieldKey)){
                materialcols.add(reportCol);
                continue;
            }

            if(supplierGroup.contains(fieldKey)){
                suppliercols.add(reportCol);
                continue;
            }

            resultcols.add(reportCol);
        }

        //项目进度
        ReportColumnGroup dateGroupCol = new ReportColumnGroup();
        dateGroupCol.setCaption(new LocaleString(ResManager.loadKDString("项目进度", "SrcProjectRptHandle_0", "scm-src-formplugin", new Object[0])));
        dateGroupCol.setFieldKey("dateinfo");
        for(AbstractReportColumn dateCol:datecols){
            dateGroupCol.getChildren().add(dateCol);
        }
        // The progress group is always appended, even when it has no children.
        resultcols.add(dateGroupCol);

        //标的信息
        ReportColumnGroup materialgroupCol = new ReportColumnGroup();
        materialgroupCol.setCaption(new LocaleString(ResManager.loadKDString("标的信息", "SrcProjectRptHandle_1", "scm-src-formplugin", new Object[0])));
        materialgroupCol.setFieldKey("materialinfo");
        for(AbstractReportColumn materialCol:materialcols){
            materialgroupCol.getChildren().add(materialCol);
        }
        //供应商信息
        ReportColumnGroup supplierGroupCol = new ReportColumnGroup();
        supplierGroupCol.setCaption(new LocaleString(ResManager.loadKDString("供应商信息", "SrcProjectRptHandle_2", "scm-src-formplugin", new Object[0])));
        supplierGroupCol.setFieldKey("supplierinfo");
        for(AbstractReportColumn supplierCol:suppliercols){
            supplierGroupCol.getChildren().add(supplierCol);
        }

        // Material and supplier columns appear only for showType "2" or "3" respectively; for any
        // other value, such as "1", both groups are dropped and their columns are not shown at
        // all.
        String showType = rptParam.getShowType();
        if("2".equals(showType)){ //显示标的信息
            resultcols.add(materialgroupCol);
        }else if("3".equals(showType)){ //显示供应商信息
            resultcols.add(supplierGroupCol);
        }

        return resultcols;
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        //设置项目清单的数据关联id，作为正式计算依据
        repoColFilter.add("id");
    }

    @Override
    public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
        String srcEntity = blockConf.getSrcEntity();

        if("src_project".equals(srcEntity)) { //项目清单（汇总列字段）
            Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
            // putIfAbsent keeps any id mapping already present, whereas modifyBlocks overwrites it
            // with put.
            repoColFullSrcColMap.putIfAbsent("id", "id");
            Map<String, String> repoColSrcColMap = blockConf.getRepoColSrcColMap();
            repoColSrcColMap.putIfAbsent("id", "id");
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The transform gets the same rptParam whose project ids were filled by initProjectIds
        // during modifyBlocks.
        transCollector.add(new SrcProjectDateTransform(ctx, rptParam));
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Registered to run after the sum row is added, sharing the same rptParam.
        transCollector.add(new SrcProjectSumRptCols(rptParam, ctx));
    }

    /**
     * Combines the fixed filters with the project list filter from SrcBidCompTplUtil and collects
     * the matching project ids into a set, so duplicates collapse. An empty result stores an empty
     * set, which makes SrcProjectDateTransform skip all its date queries.
     */
    private void initProjectIds() {
        List<QFilter> qList = new ArrayList<>(8);
        qList.addAll(rptParam.getFilters());
        QFilter filter = SrcBidCompTplUtil.getBillListFilter("src_project");
        qList.add(filter);
        DynamicObjectCollection cols = QueryServiceHelper.query("src_project", "id", qList.toArray(new QFilter[0]));
        Set<Long> billIds = new HashSet<>(cols.size());
        for (DynamicObject col : cols) {
            billIds.add(col.getLong("id"));
        }
        rptParam.setBillIds(billIds);
    }


}
