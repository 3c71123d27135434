/*
 * Drives the sourcing project report form: it sets default filter values, limits lookup lists,
 * checks the filter before a query, and opens related bills from hyperlinks in the result grid.
 * registerListener wires the report list's hyperlink clicks and the multi-select F7 lookups to
 * this plugin. beforeBindData fills the date range and a default purchase organization, and shares
 * the list of permitted organizations with beforeF7Select through the page cache. verifyQuery
 * rejects a query that has no organizations or dates, then buildReportParms copies the form's
 * values into a SrcProjectRptParam stored in the query's custom parameters.
 */
package kd.scm.src.formplugin.report.process;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 寻源项目报表插件
 *
 */
public class SrcProjectRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener,
        BeforeF7SelectListener {

    /**
     * Page-cache key for the JSON list of purchase org ids the user may use in src_project. It is
     * written on first bind and on every mulorg lookup, and later binds read it to skip the
     * service call.
     */
    private static final String HAS_PERMISSION_PUR_ORG = "hasPermissionPurOrg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The report list control is cast without a null check, while each lookup field is
        // optional and gets a listener only when present on the form.
        ReportList reportlist = (ReportList) getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
        BasedataEdit org= (BasedataEdit)this.getView().getControl("mulorg");
        // Listeners go on all four lookups, but beforeF7Select acts only on mulorg and mulsrctype;
        // the other two open unfiltered.
        if(org!=null)
            org.addBeforeF7SelectListener(this);
        BasedataEdit sourcetype= (BasedataEdit)this.getView().getControl("mulsourcetype");
        if(sourcetype!=null)
            sourcetype.addBeforeF7SelectListener(this);
        BasedataEdit srctype= (BasedataEdit)this.getView().getControl("mulsrctype");
        if(srctype!=null)
            srctype.addBeforeF7SelectListener(this);
        BasedataEdit biztype= (BasedataEdit)this.getView().getControl("mulbiztype");
        if(biztype!=null)
            biztype.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 默认日期
        Object startdate = getModel().getValue("startdate");
        Object enddate = getModel().getValue("enddate");
        // Defaults apply only when both dates are empty, so a single date the user kept is never
        // overwritten.
        if (startdate == null && enddate == null) {
            setdefaultDate();
        }
        // 默认采购组织为当前登录用户所在组织
        IDataModel model = this.getModel();
        DynamicObject rptObj = model.getDataEntity();

        String cachedPurOrgIds = this.getPageCache().get(HAS_PERMISSION_PUR_ORG);

        long orgId = RequestContext.get().getOrgId();
        DynamicObjectCollection orgs = rptObj.getDynamicObjectCollection("mulorg");
        // The organization is defaulted only when none is chosen. The login org wins if permitted,
        // else the first permitted one: with permitted [101, 205], login 205 gives 205 and login
        // 999 gives 101. A null or empty list leaves mulorg empty.
        if (orgs == null || orgs.size() == 0) {
            if (cachedPurOrgIds == null || cachedPurOrgIds.length() < 1) {
                // 采购组织 默认选择用户所在组织
                List<Long> orgList = getHasPermissionOrg( "src_project",OrgViewTypeEnum.IS_PURCHASE.getViewType());
                this.getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(orgList));
                if (orgList != null && !orgList.isEmpty()) {
                    if (orgList.contains(orgId)) {
                        model.setValue("mulorg", new Object[]{orgId});
                    } else {
                        model.setValue("mulorg", new Object[]{orgList.get(0)});
                    }
                }
            } else {
                // JSON numbers may come back as Integer or Long, so each is converted through its
                // text to Long. Otherwise contains(orgId), which compares by equals against a
                // boxed Long, could miss a matching id.
                List<Object> cachedList = SerializationUtils.fromJsonString(cachedPurOrgIds, List.class);
                List<Long> orgList = cachedList == null ? null : cachedList.stream()
                        .map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());
                if (orgList != null && !orgList.isEmpty()) {
                    if (orgList.contains(orgId)) {
                        model.setValue("mulorg", new Object[]{orgId});
                    } else {
                        model.setValue("mulorg", new Object[]{orgList.get(0)});
                    }
                }
            }
        }
    }


    private void setdefaultDate() {
        IDataModel model = this.getModel();
        // 结束日期为当天
        Calendar cal = Calendar.getInstance();
        // HOUR is the 12-hour field, so AM_PM is kept and an afternoon call yields 12:00 rather
        // than midnight. buildReportParms later resets the query bounds to whole days, so the
        // range is unaffected.
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0); // 秒
        cal.set(Calendar.MILLISECOND, 0); // 毫秒
        model.setValue("enddate", cal.getTime());

        // 开始日期为当月第一天
        cal.set(Calendar.DAY_OF_MONTH, 1);
        model.setValue("startdate", cal.getTime());
    }

    /**
     * Widens a date to the start or end of its day in the default time zone: 14:30 becomes
     * 00:00:00 or 23:59:59, with milliseconds left as they were.
     */
    public Date getStartOrEndDate(Date date, boolean isEnd) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (isEnd) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        }
        return cal.getTime();
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Only these two fields are handled; other lookups pass through unchanged.
        switch (fieldKey) {
            case "mulorg":
                // The permitted list is queried again on every open and refreshes the cache, and
                // the id filter is appended to any existing list filters.
                List<Long> orgList = getHasPermissionOrg( "src_project",OrgViewTypeEnum.IS_PURCHASE.getViewType());
                this.getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(orgList));
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
                break;
            case "mulsrctype":
            	// Limits project types to those whose sourcetype is among the chosen mulsourcetype
            	// entries.
            	setSourceTypeFilter(showParameter, "mulsourcetype", "sourcetype");
                break;
        }
    }


    /**
     * Turns each org record's "id" text into a Long, keeping the service's order. It returns null
     * when the service returns null, and a non-numeric id throws NumberFormatException.
     */
    public List<Long> getHasPermissionOrg(String entityName,String orgViewType) {
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        if (null == hasPermissionOrgs) {
            return null;
        }
        List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            Long tempOrgId = Long.valueOf(tempOrg.get("id"));
            orgs.add(tempOrgId);
        }
        return orgs;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(event.getRowIndex());
        // The billno and currentnodename links use the row's id column as the src_project id;
        // demandbillno instead looks up the demand bill by its number.
        Long projectId = rowData.getLong("id");
        String fieldName = event.getFieldName();
        if ("billno".equals(fieldName)) {

            OpenFormUtils.openBillPage(this.getView(), "src_project", projectId, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null,
                    null, null);
        } else if ("currentnodename".equals(fieldName)) {
            SrcProjectUtil.showCurrentNodeForm(this.getView(),projectId);
        } else if ("demandbillno".equals(fieldName)){
            String billno = rowData.getString(fieldName);
            QFilter filter = new QFilter("billno", "=", billno);
            // Fetches only the id of one src_demand with that number; if none matches, the click
            // does nothing.
            DynamicObject obj = QueryServiceHelper.queryOne("src_demand", "id", filter.toArray());
            if (null != obj){
                OpenFormUtils.openBillPage(this.getView(), "src_demand", obj.get("id"), BillOperationStatus.VIEW, ShowType.MainNewTabPage, null,
                        null, null);
            }

        }



    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        // The parent's verdict is ignored; the result depends only on the checks below.
        super.verifyQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();

        // These checks read the submitted FilterInfo, whereas buildReportParms reads the same
        // fields from the form's data model.
        DynamicObjectCollection orgs = filter.getDynamicObjectCollection("mulorg");
        if (orgs == null || orgs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“采购组织”。",
                    "SrcProjectRptPlugin_0", "scm-src-formplugin", new Object[0]));
            return false;
        }
        Date startdate = filter.getDate("startdate");
        Date enddate = filter.getDate("enddate");
        if (startdate == null || enddate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择日期。",
                    "SrcProjectRptPlugin_1", "scm-src-formplugin", new Object[0]));
            return false;
        }

        // 存入查询参数
        ReportQueryParam param = this.getQueryParam();
        SrcProjectRptParam orderParam = buildReportParms();
        param.getCustomParam()
                .put(SrcProjectRptParam.class.getName(), orderParam);
        return true;
    }


    private SrcProjectRptParam buildReportParms() {
        SrcProjectRptParam param = new SrcProjectRptParam();
        IDataModel model = this.getModel();
        DynamicObject rptObj = model.getDataEntity();
        // 开始日期
        Date startDate = rptObj.getDate("startdate");
        // Start and end are widened to whole days, so choosing the same day for both still covers
        // that full day.
        param.setStartdate(getStartOrEndDate(startDate, false));
        // 结束日期
        Date endDate = rptObj.getDate("enddate");
        param.setEnddate(getStartOrEndDate(endDate, true));
        param.setPurOrgs(getMulBaseDataId("mulorg"));
        param.setSourcetypes(getMulBaseDataId("mulsourcetype"));
        param.setSrctypes(getMulBaseDataId("mulsrctype"));
        param.setBiztypes(getMulBaseDataId("mulbiztype"));
        // 显示方式
        param.setShowType(rptObj.getString("showtype"));
        // 项目单号
        param.setBillno(rptObj.getString("projectbillno"));
        // 多选状态
        String mulOpenStatus = rptObj.getString("mulopenstatus");
        // mulopenstatus holds the chosen values joined by commas. ",A,B," splits to "", "A", "B"
        // (split drops trailing empties), and the blank part is skipped, giving [A, B]. A blank
        // string leaves the default empty list.
        if (StringUtils.isNotBlank(mulOpenStatus)) {
            String[] openStatusArr = mulOpenStatus.split("\\,");
            List<String> openStatusList = new ArrayList<>();
            for (String openStatus : openStatusArr) {
                if (StringUtils.isNotBlank(openStatus)) {
                    openStatusList.add(openStatus);
                }

            }
            param.setOpenStatus(openStatusList);
        }

        return param;
    }


    /**
     * Collects the ids of the entries selected in a multi-select field through PdsCommonUtils.
     */
    private Set<Long> getMulBaseDataId(String pro) {
        DynamicObjectCollection colls = getModel().getDataEntity().getDynamicObjectCollection(pro);
        return PdsCommonUtils.getMultiBaseDataIdSet(colls);
    }

    @Override
    public void setMergeColums(List<String> columns) {
        super.setMergeColums(columns);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataModel model = this.getView().getModel();
        String key = args.getProperty().getName();
        // Changing the source type clears the chosen project types, because the mulsrctype lookup
        // is filtered by source type and earlier picks may no longer fit.
        switch (key) {
            case "mulsourcetype":
            	model.setValue("mulsrctype",null);
        }
    }
    
	/**
	 * Unlike the org lookup, setFilter replaces the list's main filter rather than appending to
	 * it. No selection, or a value that is not a DynamicObjectCollection, leaves the lookup
	 * unfiltered.
	 */
	public void setSourceTypeFilter(ListShowParameter showParameter,String property,String filterField){
		Object obj = this.getModel().getValue(property);
		if (null == obj) {
			return;
		}
		Set<Long> sourceTypeSet = new HashSet<>(8);
		if (obj instanceof DynamicObjectCollection) {
			sourceTypeSet = MultiBasedataUtils.getMultiBasedataObjs((DynamicObjectCollection) obj).stream()
					.map(e -> e.getLong("id")).collect(Collectors.toSet());
		}
		if (null != sourceTypeSet && sourceTypeSet.size() > 0) {
			QFilter qfilter = new QFilter(filterField, "in", sourceTypeSet);
			showParameter.getListFilterParameter().setFilter(qfilter);
		}
	}
}
