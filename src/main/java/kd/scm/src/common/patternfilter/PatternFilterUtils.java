/*
 * Builds the filter for the schemes a component may choose and sets a default scheme.
 * getSchemeFilter starts from schemes bound to no project or to the parent bill's project. It then
 * ANDs in the filter returned by each registered IPatternFilter extension. setSchemeDefaultValue
 * queries with that filter in ORDER_BY order and takes the first row.
 */
package kd.scm.src.common.patternfilter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 方案（评审、竞价、中标排名等方案）的匹配过滤与默认值。方案可限定寻源项目，未限定项目的方案
 * 对所有项目适用；注册为 {@link IPatternFilter} 的扩展再按单据的其他匹配字段追加条件。
 * 方案按匹配字段多少（matchfield 降序）、优先级、最近修改排序，第一个即默认方案。
 */
public class PatternFilterUtils {

    /** 方案实体 */
    public static final String PATTERN_ENTITY = "src_pattern";

    /** 组件上的方案字段 */
    public static final String SCHEME_FIELD = "scheme";

    /** 方案排序 */
    public static final String ORDER_BY = "matchfield desc,priority,modifytime desc";

    /**
     * 组件所在单据可选方案的过滤条件；没有父页面时返回 null（不过滤）。
     */
    public static QFilter getSchemeFilter(IFormView view) {
        // The project comes from the bill in the parent view, so with no parent there is nothing
        // to match and null is returned.
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return null;
        }
        DynamicObject billObj = parentView.getModel().getDataEntity();
        DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(billObj);
        long projectId = projectObj == null ? 0L : PdsCommonUtils.object2Long(projectObj.getPkValue());

        // Project 0 marks a scheme for all projects; when the bill has no project, only those
        // schemes match.
        QFilter filter = new QFilter("project", "=", 0L);
        if (projectId != 0L) {
            filter.or("project", "=", projectId);
        }
        // The constant 1 = 1 condition is a root to which the project filter and the extension
        // filters are ANDed.
        QFilter result = new QFilter("1", "=", 1).and(filter);

        ExtFilterContext context = new ExtFilterContext();
        context.setNumber(PATTERN_ENTITY);
        context.setBillObj(billObj);
        context.setProjectObj(projectObj);
        context.getParamMap().put("number", PATTERN_ENTITY);
        context.getParamMap().put("view", view);
        List<IPatternFilter> filters = ExtPluginFactory.getInstance()
                .getExtPluginInstances(IPatternFilter.class.getSimpleName());
        for (IPatternFilter patternFilter : filters) {
            Map<String, Object> answer = patternFilter.getQFilter(context);
            // An extension's answer counts only if it holds a QFilter under the key qfilter; null
            // or other answers add nothing.
            if (answer != null && answer.get("qfilter") instanceof QFilter) {
                result.and((QFilter) answer.get("qfilter"));
            }
        }
        return result;
    }

    /**
     * 方案为空时，取第一个匹配的方案作为默认值；已选的方案不变。
     */
    public static void setSchemeDefaultValue(IFormView view) {
        // A scheme that is already chosen is kept, so repeated calls don't change it.
        if (view.getModel().getValue(SCHEME_FIELD) != null) {
            return;
        }
        QFilter filter = getSchemeFilter(view);
        QFilter[] filters = filter == null ? null : filter.toArray();
        DynamicObjectCollection rows = QueryServiceHelper.query(PATTERN_ENTITY, "id,matchfield,priority,modifytime",
                filters, ORDER_BY);
        if (!rows.isEmpty()) {
            view.getModel().setValue(SCHEME_FIELD, rows.get(0).get("id"));
        }
    }

}
