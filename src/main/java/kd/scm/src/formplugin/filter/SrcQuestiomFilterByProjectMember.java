/*
 * Restricts questions by project membership when the bidder-auth parameter is true, some source
 * types are member-filtered, and the user is not special for questions. Questions pass if their
 * project's source type is outside the filtered set, or if their project is one the user belongs
 * to. Every other case returns null, which adds no filter.
 */
package kd.scm.src.formplugin.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.src.common.util.SrcProjectMemberUtil;

public class SrcQuestiomFilterByProjectMember implements IExtFilterPlugin{

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		
		Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
		// Unlike SrcProjectFilterByBidder, a missing parameter here disables the filter.
		if(null != isbidderAuth && (Boolean) isbidderAuth) {
			
			QFilter questionFilter = null;
			Set<Long> sourceTypeSet = SrcProjectMemberUtil.getSourceTypeByFilterProjectMemb();
			if(sourceTypeSet.size()>0) {
				if(!SrcProjectMemberUtil.isSpecialUser("src_question")) {
					// questions of projects whose source type is not member-filtered, or of projects the user is a member of
					QFilter sourceFlowFilter = new QFilter("project.srctype", "not in", sourceTypeSet);
					List<Long> projectIdList = SrcProjectMemberUtil.getProjMemberIDListByBizObj("src_question");
					// Member projects are narrowed to member-filtered source types. Projects of
					// other types already pass through sourceFlowFilter.
					QFilter filter = new QFilter("id","in",projectIdList);
					filter.and("srctype", "in", sourceTypeSet);
					DynamicObjectCollection cols = QueryServiceHelper.query("src_project", "id", filter.toArray());
					Set<Long> filterProjectSet = new HashSet<>(8);
					for (DynamicObject col : cols) {
						filterProjectSet.add(col.getLong("id"));
					}
					questionFilter = new QFilter("project.id", "in", filterProjectSet);
					// Project 5 with an unfiltered type passes through the first clause, while
					// project 6 with a filtered type passes only if it is in filterProjectSet.
					questionFilter = sourceFlowFilter.or(questionFilter);
					return getQFilterMap(questionFilter, null);
				}
				else
				{
					return null;
				}
			}
			else {
				return null;
			}
			
		}
		else {
			return null;
		}
		
	}

}
