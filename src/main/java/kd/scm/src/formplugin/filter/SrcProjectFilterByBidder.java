/*
 * Restricts records of the requested entity to those the current user created or is a project
 * member of, unless bidder auth is explicitly switched off.
 */
package kd.scm.src.formplugin.filter;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.archive.schemefilter.IFileSchemeFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.src.common.util.SrcProjectMemberUtil;

public class SrcProjectFilterByBidder implements IFileSchemeFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(ExtFilterContext context) {
		
		Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
		// A missing parameter counts as enabled.
		if(null == isbidderAuth || (Boolean) isbidderAuth) {
			String entityNumber = String.valueOf(context.getParamMap().get("number"));
			
			// For src_contract, or when auth is off, the empty map adds no condition.
			if(!"src_contract".equals(entityNumber)) {
				QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId())
						.or("id", "in", SrcProjectMemberUtil.getProjMemberIDListByBizObj(entityNumber));
				 return getQFilterMap(filter, null);
			}
		}
		
		return Collections.emptyMap();
	}

}
