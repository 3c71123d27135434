/*
 * Stand-in of the host platform: the base of report form plug-ins. Besides the form events, the host asks it
 * to check a query before it runs (verifyQuery) and hands it the query parameter of the current query
 * (kd.bos.standin.Reports runs a report).
 */
package kd.bos.report.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    private ReportQueryParam queryParam = new ReportQueryParam();
    private List<String> mergeColums = new ArrayList<>();

    /** The parameter of the current query: its filter values and custom parameters. */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** Whether the query may run; a plug-in that refuses tells the user why. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    /** The columns whose equal neighbouring cells the grid shows merged. */
    public void setMergeColums(List<String> columns) {
        this.mergeColums = columns == null ? new ArrayList<>() : new ArrayList<>(columns);
    }

    public List<String> getMergeColums() {
        return mergeColums;
    }
}
