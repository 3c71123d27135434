/*
 * Supplies the extension filter for a demand card: it builds the list-permission filter for
 * src_demand and passes it to getQFilterMap with a null second argument, so only that permission
 * limits the rows.
 */
package kd.scm.src.formplugin.card;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcDemandCardFilter implements IExtFilterPlugin {

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {

        //列表权限过滤
        QFilter permFilter = PdsCommonUtils.setListPermissionFilter("src_demand", "0DUM2+6E41IA");
        return getQFilterMap(permFilter, null);
    }

}
