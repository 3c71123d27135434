/*
 * Filters the procurement scheme list by the scheme type passed in the view's custom params,
 * defaulting to 1. It also splits the list by project link: the src_scheme entity shows only rows
 * with no project id, and any other entity shows only rows that have one. Two operations open the
 * index library list and the project scheme list in new tabs.
 */
package kd.scm.src.formplugin.list;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 采购方案列表插件。
 */
public class SrcSchemeList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 按方案类型过滤
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String schemeType = PdsCommonUtils.object2String(params.get("schemetype"), "1");
        // A non-blank type other than "1" becomes an exact equality filter. The default "1" goes
        // through getStringFilter instead.
        if (!StringUtils.isBlank(schemeType) && !schemeType.equals("1")) {
            e.getQFilters().add(new QFilter("schemetype", "=", schemeType));
        }else {
            e.getQFilters().add(ExtFilterUtils.getStringFilter("schemetype", schemeType));
        }

        BillList list = (BillList) this.getView().getControl("billlistap");
        String entityName = list.getEntityType().getName();
        if ("src_scheme".equals(entityName)) {
            // Rows with projectid equal to 0 or null both count as not tied to a project.
            e.getQFilters().add(new QFilter("projectid", "=", 0).or("projectid", "is null", 0L));
        } else {
            e.getQFilters().add(new QFilter("projectid", ">", 0));
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        final String op_key = evt.getOperateKey();
        switch (op_key) {
	        case "indexlib":
	            // Both list pages open with no params, filter or close callback.
	            OpenFormUtils.openListPage(this.getView(), "src_index", ShowType.MainNewTabPage, null, null, null);
	            break;
	        case "proscheme":
	            OpenFormUtils.openListPage(this.getView(), "src_scheme2", ShowType.MainNewTabPage, null, null, null);
	            break;
	        default:
	            break;
        }
    }
}
