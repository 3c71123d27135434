/*
 * Builds the default bid document filter and leaves it in the context's qfilters for the caller to
 * take.
 */
package kd.scm.src.formplugin.compext;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcSupplierBidDocFilterHandler implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		setBidDocFilter(context);
	}

	private void setBidDocFilter(ExtPluginContext context) {
		QFilter projectFilter = new QFilter("project", "=", context.getProjectId());
		QFilter statusFilter = new QFilter("entrystatus", "=", "C");
		QFilter status2Filter = new QFilter("project.openstatus", ">=", "2");
		status2Filter.and("entrystatus", "in", PdsCommonUtils
				.buildSet(new String[] { "H", "I" }));
		status2Filter.and("compkey","!=","src_biddoc_src");
		QFilter status3Filter = new QFilter("project.bizstatus", "in",
				PdsCommonUtils.buildSet(new String[] { "D", "E" }));
		status3Filter.and("entrystatus", "in",
				PdsCommonUtils.buildSet(new String[] { "B", "D", "J" }));
		QFilter status4Filter = new QFilter("billtype", "=", "3");
		status4Filter.and("packfiletype","=", "6");
		// A row passes if it belongs to the project and meets one of four conditions. It has
		// status C. Or it has status H or I, project.openstatus is at least "2" as text, and it is
		// not the src_biddoc_src component. Or it has status B, D or J while project.bizstatus is
		// D or E. Or it has billtype "3" with packfiletype "6".
		context.setQfilters(projectFilter.and(
				statusFilter.or(status2Filter).or(status3Filter).or(status4Filter)));
	}

}
