/*
 * Supplies the extension filter for a project card by combining an optional ownership filter with
 * the src_project list-permission filter, then passing the AND of both to getQFilterMap.
 */
package kd.scm.src.formplugin.card;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcProjectMemberUtil;

public class SrcProjectCardFilter implements IExtFilterPlugin {

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {
        QFilter qfilter = null;
        Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
        // A missing isbidderauth parameter counts as enabled; then a row passes only if the
        // current user created it or its id is in the project-member list for src_project.
        if (null == isbidderAuth || (boolean) isbidderAuth) {
            qfilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId())
                    .or("id", "in", SrcProjectMemberUtil.getProjMemberIDListByBizObj("src_project"));
        }
        QFilter permFilter = PdsCommonUtils.setListPermissionFilter("src_project", "0DUM2+6E41IA");
        return getQFilterMap(PdsCommonUtils.joinFilterByAnd(new QFilter[]{qfilter, permFilter}), null);
    }

}
