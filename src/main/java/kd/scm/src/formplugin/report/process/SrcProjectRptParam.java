/*
 * Carries the sourcing report's query conditions from the form plugin to the query side and into
 * the row-splitting reduce function, so it implements Serializable. The plugin's buildReportParms
 * fills the dates, organizations, type ids, show type, bill number and open statuses. verifyQuery
 * then stores the object in the report query's custom parameters under the class name.
 * SrcProjectSumGroupReduceFunction reads billIds, projectSupplierMap and decisionSupplierMap from
 * it while expanding rows. Most collection fields start as immutable empty collections, so readers
 * can iterate without null checks but must replace rather than add to them.
 */
package kd.scm.src.formplugin.report.process;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 寻源报表需要的查询条件
 */
public class SrcProjectRptParam implements Serializable {

    /**
     * Kept fixed so serialized copies of the query parameters stay compatible with this class.
     */
    private static final long serialVersionUID = 3191069967857814718L;

    /**
     * 采购组织
     */
    private Set<Long> orgs = Collections.emptySet();

    /**
     * 开始日期
     */
    private Date startdate;

    /**
     * 结束日期
     */
    private Date enddate;

    /**
     * 采购组织
     */
    private Set<Long> purOrgs = Collections.emptySet();
    
    /**
     * 采购对象
     */
    private Set<Long> sourcetypes = Collections.emptySet();
    
    /**
     * 项目对象
     */
    private Set<Long> srctypes = Collections.emptySet();
    
    /**
     * 业务类型
     */
    private Set<Long> biztypes = Collections.emptySet();

    /**
     * 单据状态
     */
    private String billstatus;

    /**
     * 开标状态
     */
    private List<String> openStatus = Collections.emptyList();

    /**
     * 单据编号
     */
    private String billno;

    /**
     * 显示的列
     */
    Set<String> showKeyCols;

    // 查询类型
    private String showType;

    // 过滤器
    private List<QFilter> filters;


    /**
     *  单据发文日期
     */
    Map<String, Date> publishDateMap = Collections.emptyMap();

    /**
     * 单据开标日期
     */
    Map<String, Date> openDateMap = Collections.emptyMap();


    /**
     * 决策生效日期
     */
    Map<String, Date>       decisionDateMap = Collections.emptyMap();

    /**
     * Project ids that may appear in the report. The reduce function calls contains on it for
     * every row with an id column, so it must not be null when reduce runs; rows whose id is
     * absent are dropped.
     */
    Set<Long> billIds;

    // 项目id = 供应商列表
    Map<String, List<DynamicObject>> projectSupplierMap;


    // 组合: 单据id + 包id + 供应商id = 决策message
    Map<String, DynamicObject> decisionSupplierMap;

    public  SrcProjectRptParam(){
        purOrgs = Collections.emptySet();
        openStatus = Collections.emptyList();
    }


    public String getBillstatus() {
        return billstatus;
    }


    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }


    /**
     * buildReportParms fills purOrgs from mulorg, not this set.
     */
    public Set<Long> getOrgs() {
        return orgs;
    }


    public void setOrgs(Set<Long> orgs) {
        this.orgs = orgs;
    }


    public Date getStartdate() {
        return startdate;
    }


    /**
     * buildReportParms passes the chosen day at 00:00:00 here and the end day at 23:59:59 to
     * setEnddate, so the range covers whole days inclusively.
     */
    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }


    public Date getEnddate() {
        return enddate;
    }


    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }


    public Set<Long> getPurOrgs() {
        return purOrgs;
    }


    public void setPurOrgs(Set<Long> purOrgs) {
        this.purOrgs = purOrgs;
    }

    public Set<Long> getSourcetypes() {
		return sourcetypes;
	}

	public void setSourcetypes(Set<Long> sourcetypes) {
		this.sourcetypes = sourcetypes;
	}


	public Set<Long> getSrctypes() {
		return srctypes;
	}


	public void setSrctypes(Set<Long> srctypes) {
		this.srctypes = srctypes;
	}


	public Set<Long> getBiztypes() {
		return biztypes;
	}


	public void setBiztypes(Set<Long> biztypes) {
		this.biztypes = biztypes;
	}


	public List<String> getOpenStatus() {
        return openStatus;
    }


    /**
     * buildReportParms calls this only when mulopenstatus is not blank, passing its non-blank
     * comma-separated parts; otherwise the empty default list remains.
     */
    public void setOpenStatus(List<String> openStatus) {
        this.openStatus = openStatus;
    }


    public String getShowType() {
        return showType;
    }


    public void setShowType(String showType) {
        this.showType = showType;
    }


    public List<QFilter> getFilters() {
        return filters;
    }


    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }



    public Map<String, Date> getPublishDateMap() {
        return publishDateMap;
    }


    public void setPublishDateMap(Map<String, Date> publishDateMap) {
        this.publishDateMap = publishDateMap;
    }


    public Map<String, Date> getOpenDateMap() {
        return openDateMap;
    }


    public void setOpenDateMap(Map<String, Date> openDateMap) {
        this.openDateMap = openDateMap;
    }


    public Map<String, Date> getDecisionDateMap() {
        return decisionDateMap;
    }


    public void setDecisionDateMap(Map<String, Date> decisionDateMap) {
        this.decisionDateMap = decisionDateMap;
    }


    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }


    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }


    public String getBillno() {
        return billno;
    }


    public void setBillno(String billno) {
        this.billno = billno;
    }


    public Set<Long> getBillIds() {
        return billIds;
    }


    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }


    /**
     * Keyed by the project id as a decimal string (String.valueOf of the Long), with each value
     * listing that project's supplier records. A null or empty map makes the reduce function emit
     * rows without splitting.
     */
    public Map<String, List<DynamicObject>> getProjectSupplierMap() {
        return projectSupplierMap;
    }


    public void setProjectSupplierMap(Map<String, List<DynamicObject>> projectSupplierMap) {
        this.projectSupplierMap = projectSupplierMap;
    }


    /**
     * Replaces a null map with an immutable empty one on first read, so the reduce function's
     * lookups return null instead of throwing. Keys take the form projectId_packageId_supplierId,
     * with packageId forced to 0 unless the record's managetype is "2", e.g. 10_0_7.
     */
    public Map<String, DynamicObject> getDecisionSupplierMap() {
        if (null == decisionSupplierMap) {
            decisionSupplierMap = Collections.emptyMap();
        }
        return decisionSupplierMap;
    }


    public void setDecisionSupplierMap(Map<String, DynamicObject> decisionSupplierMap) {
        this.decisionSupplierMap = decisionSupplierMap;
    }


}
