/*
 * Stand-in of the host platform (report template): the report's own part in computing its data. The template
 * calls it in this order (kd.bos.standin.Reports): setupCtx, modifyBlocks, buildShowColumn,
 * handleBigtableCols, handleBlockDataSelectCols for each block, then runs the transforms added by
 * transFormAfterUnion on the union of the blocks, groups and adds the sum row if the context says so, and
 * runs the transforms added by transFormAfterAddSumRow. A handle overrides only what it needs.
 */
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {

    /** Reads the query's parameters and sets up the context. */
    default void setupCtx(ReportDataCtx ctx) {
    }

    /** May change the blocks: their column maps, and the context's fixed filters. */
    default void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
    }

    /** The columns the report shows, made from the report's columns. */
    default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        return cols;
    }

    /** May add report columns to those that the report's data keeps. */
    default void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
    }

    /** May add report columns (and their mappings) to those that the block selects. */
    default void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
    }

    /** Adds transforms to run on the union of the blocks' data. */
    default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    /** Adds transforms to run last, after grouping and the sum row. */
    default void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }
}
