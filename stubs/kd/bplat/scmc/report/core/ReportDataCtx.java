/*
 * Stand-in of the host platform (report template): the context of one report query that the data handle
 * works with: the query's custom parameters, the shown column keys, the fixed filters of the source data and
 * whether the template groups the rows and adds a sum row itself (both on unless the handle switches them off).
 */
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class ReportDataCtx {

    private final Map<String, Object> params;
    private final Set<String> showKeyCols;
    private List<QFilter> fixedFs = new ArrayList<>();
    private boolean useDefGroup = true;
    private boolean useDefSum = true;

    public ReportDataCtx(Map<String, Object> params, Set<String> showKeyCols) {
        this.params = params;
        this.showKeyCols = showKeyCols;
    }

    /** The custom parameters of the query (ReportQueryParam.getCustomParam). */
    public Map<String, Object> getParams() {
        return params;
    }

    /** The field keys of the report's shown columns. */
    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    /** The filters every block's source data must meet. */
    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs == null ? new ArrayList<>() : fixedFs;
    }

    public boolean isUseDefGroup() {
        return useDefGroup;
    }

    public void setUseDefGroup(boolean useDefGroup) {
        this.useDefGroup = useDefGroup;
    }

    public boolean isUseDefSum() {
        return useDefSum;
    }

    public void setUseDefSum(boolean useDefSum) {
        this.useDefSum = useDefSum;
    }
}
