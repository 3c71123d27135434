/*
 * Looks up project milestone dates for the project ids gathered in the report parameter and stores
 * them in that parameter as string-keyed maps: one map each for publish, open and decision date,
 * built only for the columns the user chose to show. It then orders the dataset and maps every row
 * through SrcProjectColMapFunction, which reads those maps through the same parameter object. The
 * maps therefore have to be set on the parameter before the map function is created, which the
 * order of steps in doTransform guarantees.
 */
package kd.scm.src.formplugin.report.process;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class SrcProjectDateTransform implements IDataXTransform {
    private SrcProjectRptParam reportParam;
    private ReportDataCtx ctx;

    public SrcProjectDateTransform(ReportDataCtx ctx, SrcProjectRptParam reportParam) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The ids come from SrcProjectRptHandle.initProjectIds; with no ids, no query runs and the
        // parameter keeps whatever maps it already held.
        Set<Long> billIds = reportParam.getBillIds();
        if(billIds.size()>0) {
            Set<String> showKeyCols = ctx.getShowKeyCols();
            if (showKeyCols.contains("publishdate")) {
                Map<String, Date> projectPublishDateMap = getProjectPublishDateMap(billIds);
                reportParam.setPublishDateMap(projectPublishDateMap);
            }
            if (showKeyCols.contains("opendate")) {
                Map<String, Date> projectOpenDateMap = getProjectOpenDateMap(billIds);
                reportParam.setOpenDateMap(projectOpenDateMap);
            }
            if (showKeyCols.contains("decisiondate")) {
                Map<String, Date> projectDecisionDateMap = getProjectDecisionDateMap(billIds);
                reportParam.setDecisionDateMap(projectDecisionDateMap);
            }
        }
        srcData =srcData.orderBy(new String[]{"createtime aes"});

        // The map function receives the row meta of the ordered dataset and the same parameter
        // object whose maps were just filled.
        return srcData.map(new SrcProjectColMapFunction(reportParam, srcData.getRowMeta()));
    }

    /**
     * 项目发布
     */
    private Map<String, Date> getProjectPublishDateMap(Set<Long> billIds) {
        // Publish date is taken from quote bills first and from tender bills only for projects
        // that had no quote bill row; a copy of the ids tracks which projects still need the
        // fallback.
        Set<Long> allBillIdSet = new HashSet<>(billIds);
        List<String> turnsList = new ArrayList<>();
        // Only bills whose "turns" value is a single space or "1" are counted.
        turnsList.add(" ");
        turnsList.add("1");
        Map<String, Date> projectPublishDateMap = new HashMap<>(billIds.size());
        QFilter filter = new QFilter("project.id", "in", billIds);
        filter.and("turns", "in", turnsList);
        DynamicObjectCollection bidOpenCols = QueryServiceHelper.query("tnd_quotebill",
                "id,project.id,createtime", filter.toArray(), "createtime");
        for (DynamicObject bidOpenCol : bidOpenCols) {
            Long projectId = bidOpenCol.getLong("project.id");
            // A project is dropped from the fallback set as soon as any quote row appears, even if
            // that row's createtime is null; such a project ends up with no publish date rather
            // than a tender-bill one.
            allBillIdSet.remove(projectId);
            String idStr = String.valueOf(projectId);
            Date openDate = projectPublishDateMap.get(idStr);
            // The first non-null createtime seen per project wins; with the query ordered by
            // createtime, that is the earliest one.
            if (null != openDate){
                continue;
            }
            Date createtime = bidOpenCol.getDate("createtime");
            if (null != createtime) {
                projectPublishDateMap.put(idStr, createtime);
            }
        }

        // Only projects with no quote bill row are queried here, using the same "turns" filter and
        // the same first-wins rule.
        if(allBillIdSet.size() > 0) {
            QFilter allBillFilter = new QFilter("project.id", "in", allBillIdSet);
            allBillFilter.and("turns", "in", turnsList);
            bidOpenCols = QueryServiceHelper.query("tnd_tenderbill",
                    "id,project.id,createtime", allBillFilter.toArray(), "createtime");
            for (DynamicObject bidOpenCol : bidOpenCols) {
                Long projectId = bidOpenCol.getLong("project.id");
                String idStr = String.valueOf(projectId);
                Date openDate = projectPublishDateMap.get(idStr);
                if (null != openDate){
                    continue;
                }
                Date createtime = bidOpenCol.getDate("createtime");
                if (null != createtime) {
                    projectPublishDateMap.put(idStr, createtime);
                }
            }
        }

        return projectPublishDateMap;
    }

    /**
     * The query is filtered on the record id against the project ids and flattens entry rows,
     * giving one result row per entry. Within a row the date is taken in this order: aptopendate,
     * aptassessdate2, tecopendate, bizopendate. The first row per id that yields a date wins. For
     * example, if the first row has only bizopendate set, that date is used and later rows for the
     * same id are skipped; if it has none set, a later row can still supply the date.
     */
    private Map<String, Date> getProjectOpenDateMap(Set<Long> billIds) {
        Map<String, Date> projectOpenDateMap = new HashMap<>(billIds.size());
        QFilter filter = new QFilter("id", "in", billIds);
        DynamicObjectCollection bidOpenCols = QueryServiceHelper.query("src_bidopen_open",
                "id,entryentity.aptopendate aptopendate,entryentity.aptassessdate2 aptassessdate2,entryentity.tecopendate tecopendate,entryentity.bizopendate bizopendate", filter.toArray(), null);
        for (DynamicObject bidOpenCol : bidOpenCols) {
            String id = String.valueOf(bidOpenCol.get("id"));
            Date openDate = projectOpenDateMap.get(id);
            if (null != openDate){
                continue;
            }

            Date aptopendate = bidOpenCol.getDate("aptopendate");
            Date aptassessdate2 = bidOpenCol.getDate("aptassessdate2");
            Date tecopendate = bidOpenCol.getDate("tecopendate");
            Date bizopendate = bidOpenCol.getDate("bizopendate");

            if(null != aptopendate) {
                projectOpenDateMap.put(id,aptopendate);
            } else if(null != aptassessdate2) {
                projectOpenDateMap.put(id,aptassessdate2);
            }else if(null != tecopendate) {
                projectOpenDateMap.put(id,tecopendate);
            }else if(null != bizopendate) {
                projectOpenDateMap.put(id,bizopendate);
            }
        }

        return projectOpenDateMap;
    }

    /**
     * Only records with billstatus "C" and a non-null auditdate are kept. There is no skip here,
     * so when several rows share an id the last one returned wins, and the query sets no ordering.
     */
    private Map<String, Date> getProjectDecisionDateMap(Set<Long> billIds) {
        Map<String, Date> projectDecisionDateMap = new HashMap<>(billIds.size());
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and("billstatus", "=","C");
        DynamicObjectCollection bidOpenCols = QueryServiceHelper.query("src_decision",
                "id,auditdate", filter.toArray(), null);
        for (DynamicObject bidOpenCol : bidOpenCols) {
            String id = String.valueOf(bidOpenCol.get("id"));
            Date auditdate = bidOpenCol.getDate("auditdate");
            if(null!=auditdate) {
                projectDecisionDateMap.put(id, auditdate);
            }
        }

        return projectDecisionDateMap;
    }


}
