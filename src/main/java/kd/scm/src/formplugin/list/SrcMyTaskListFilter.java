/*
 * Limits the "my tasks" list to rows linked to the current user, and optionally to a single
 * project. The user filter is built as one OR chain and appended to the list's filters.
 */
package kd.scm.src.formplugin.list;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 我的待办设置列表过滤参数
 */
public class SrcMyTaskListFilter extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        long userId = RequestContext.get().getCurrUserId();
        // A row matches when the user is its bidder, the project creator, the row creator, the
        // agent, or any of bidder1 to bidder5.
        QFilter qFilter = new QFilter("bidder", "=", userId);
        qFilter.or("project.creator", "=", userId);
        qFilter.or("creator", "=", userId);
        qFilter.or("agent", "=", userId);
        qFilter.or("bidder1", "=", userId);
        qFilter.or("bidder2", "=", userId);
        qFilter.or("bidder3", "=", userId);
        qFilter.or("bidder4", "=", userId);
        qFilter.or("bidder5", "=", userId);
	    String pkId = (String)this.getView().getFormShowParameter().getCustomParam("pkId");
		// A pkId custom parameter narrows the list to that project. Long.parseLong throws on a
		// non-numeric value.
		if (StringUtils.isNotEmpty(pkId)) {
        	qFilter.and("project", "=", Long.parseLong(pkId));
        }
        qFilters.add(qFilter);

	}

}
