/*
 * Leaves out records whose systype is "3", passing that one condition to getQFilterMap with no
 * second argument.
 */
package kd.scm.src.formplugin.filter;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

public class SrcProjectFilterByExosys implements IExtFilterPlugin{
    private static final long serialVersionUID = 1L;

    @Override
    public Map<String,Object> getQFilter(ExtFilterContext context)
    {
        QFilter decisionFilter = new QFilter("systype", "!=", "3");
    	return getQFilterMap(decisionFilter, null);
    }

}
