/*
 * Part of the host stand-in: the host's part of running a report query. The report's template (its data
 * handle, columns and source blocks) is read from src/main/resources/reports.properties. The filter panel's values (the
 * report form's data) go into a ReportQueryParam and the form's report plug-ins check the query
 * (verifyQuery; a refusal stops it). The data handle then sets up the context (setupCtx), changes the
 * blocks (modifyBlocks) and builds the shown columns (buildShowColumn). The report's data keeps the
 * declared columns plus those that handleBigtableCols adds. Each block reads its source entity from the
 * in-memory store under the context's fixed filters: per report column the source field that its maps
 * name (after handleBlockDataSelectCols); a column that no block maps stays null. The union of the blocks
 * goes through the transFormAfterUnion transforms, is grouped by the non-numeric columns (numbers summed) and
 * gets a sum row when the context still asks for it, then goes through the transFormAfterAddSumRow
 * transforms. The resulting rows are given to the grid "reportlistap" (ReportList.getReportModel), so a caller
 * can click its hyperlinks, and returned.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public final class Reports {

    /** The key of a report form's grid. */
    public static final String REPORT_LIST = "reportlistap";

    private static final Properties TEMPLATES = Declarations.load("reports.properties");

    private Reports() {
    }

    /** What a query gave: whether it ran, the shown columns and the rows (values by column field key). */
    public static final class Result {

        private final boolean queried;
        private final List<AbstractReportColumn> columns;
        private final List<DynamicObject> rows;

        Result(boolean queried, List<AbstractReportColumn> columns, List<DynamicObject> rows) {
            this.queried = queried;
            this.columns = columns;
            this.rows = rows;
        }

        /** False when a report plug-in refused the query (its message is on the view). */
        public boolean isQueried() {
            return queried;
        }

        public List<AbstractReportColumn> getColumns() {
            return columns;
        }

        public List<DynamicObject> getRows() {
            return rows;
        }
    }

    /** Opens a report form (its filter panel) with these plug-ins, as Host opens any form. */
    public static FormView open(String reportFormId, IFormPlugin... plugins) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(reportFormId);
        return Host.open(parameter, null, plugins);
    }

    /** Runs a query of the report form open in the view with its template, as the user's query button does. */
    public static Result query(FormView view) {
        String report = view.getEntityId();
        List<ReportColumn> columns = new ArrayList<>();
        for (String declared : TEMPLATES.getProperty(report + ".columns").split(",")) {
            String[] fieldAndKind = declared.trim().split(":");
            ReportColumn column = new ReportColumn();
            column.setFieldKey(fieldAndKind[0]);
            column.setFieldType(fieldAndKind[1]);
            columns.add(column);
        }
        List<SrcBlockConf> blocks = new ArrayList<>();
        for (String declared : TEMPLATES.getProperty(report + ".blocks").split(";")) {
            String[] entityAndMap = declared.split(":");
            SrcBlockConf block = new SrcBlockConf(entityAndMap[0].trim());
            for (String pair : entityAndMap[1].split(",")) {
                String[] repoAndSrc = pair.trim().split("=");
                block.getRepoColSrcColMap().put(repoAndSrc[0], repoAndSrc[1]);
            }
            blocks.add(block);
        }
        return query(view, Declarations.newInstance(TEMPLATES.getProperty(report + ".handle")), columns, blocks);
    }

    private static Result query(FormView view, IReportDataHandle handle, List<ReportColumn> columns,
            List<SrcBlockConf> blocks) {
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        for (Map.Entry<String, Object> value : view.getModel().getDataEntity().getValues().entrySet()) {
            filter.addFilterItem(value.getKey(), value.getValue());
        }
        queryParam.setFilter(filter);
        List<AbstractReportFormPlugin> reportPlugins = new ArrayList<>();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                reportPlugins.add((AbstractReportFormPlugin) plugin);
                ((AbstractReportFormPlugin) plugin).setQueryParam(queryParam);
            }
        }
        for (AbstractReportFormPlugin plugin : reportPlugins) {
            if (!plugin.verifyQuery(queryParam)) {
                return new Result(false, Collections.emptyList(), Collections.emptyList());
            }
        }

        Map<String, DataType> declaredTypes = new LinkedHashMap<>();
        for (ReportColumn column : columns) {
            declaredTypes.put(column.getFieldKey(), typeOfColumn(column.getFieldType()));
        }
        ReportDataCtx ctx = new ReportDataCtx(queryParam.getCustomParam(), new LinkedHashSet<>(declaredTypes.keySet()));
        handle.setupCtx(ctx);
        List<SrcBlockConf> blockList = new ArrayList<>(blocks);
        handle.modifyBlocks(blockList, ctx);
        List<AbstractReportColumn> shown = handle.buildShowColumn(new ArrayList<>(columns), ctx);
        Set<String> tableCols = new LinkedHashSet<>(declaredTypes.keySet());
        handle.handleBigtableCols(tableCols, ctx);

        DataSetX data = readBlocks(blockList, tableCols, declaredTypes, handle, ctx);
        List<IDataXTransform> afterUnion = new ArrayList<>();
        handle.transFormAfterUnion(afterUnion, ctx);
        data = transform(data, afterUnion);
        if (ctx.isUseDefGroup()) {
            data = groupByKeys(data);
        }
        if (ctx.isUseDefSum()) {
            data = addSumRow(data);
        }
        List<IDataXTransform> afterSum = new ArrayList<>();
        handle.transFormAfterAddSumRow(afterSum, ctx);
        data = transform(data, afterSum);

        List<DynamicObject> rows = toRows(view.getEntityId(), data);
        ReportList grid = view.getControl(REPORT_LIST);
        grid.setReportModel(new RowsModel(rows));
        return new Result(true, shown, rows);
    }

    /** Flat query rows (values under the given field names) as a DataSet. */
    public static DataSet toDataSet(DynamicObjectCollection rows, Collection<String> fieldNames) {
        List<String> names = new ArrayList<>(fieldNames);
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType type = null;
            for (DynamicObject row : rows) {
                type = typeOfValue(row.get(names.get(i)));
                if (type != null) {
                    break;
                }
            }
            fields[i] = new Field(names.get(i), type == null ? new StringType() : type);
        }
        RowMeta meta = new RowMeta(fields);
        List<Row> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = convert(row.get(names.get(i)), fields[i].getDataType());
            }
            result.add(new Row(meta, values));
        }
        return new DataSet(result);
    }

    private static DataSetX readBlocks(List<SrcBlockConf> blocks, Set<String> tableCols,
            Map<String, DataType> declaredTypes, IReportDataHandle handle, ReportDataCtx ctx) {
        List<String> names = new ArrayList<>(tableCols);
        List<Map<String, Object>> read = new ArrayList<>();
        QFilter[] fixed = ctx.getFixedFs().toArray(new QFilter[0]);
        for (SrcBlockConf block : blocks) {
            Set<String> selectCols = new LinkedHashSet<>(tableCols);
            handle.handleBlockDataSelectCols(selectCols, block, ctx);
            StringBuilder select = new StringBuilder();
            List<String> selected = new ArrayList<>();
            for (String col : selectCols) {
                String path = block.getRepoColFullSrcColMap().get(col);
                if (path == null) {
                    path = block.getRepoColSrcColMap().get(col);
                }
                if (path == null || !tableCols.contains(col)) {
                    continue;
                }
                select.append(select.length() == 0 ? "" : ",").append(path).append(" as ").append(col);
                selected.add(col);
            }
            for (DynamicObject row : Queries.query(block.getSrcEntity(), select.toString(), fixed, null, -1)) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String col : selected) {
                    values.put(col, row.get(col));
                }
                read.add(values);
            }
        }
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType type = declaredTypes.get(names.get(i));
            for (int r = 0; type == null && r < read.size(); r++) {
                type = typeOfValue(read.get(r).get(names.get(i)));
            }
            fields[i] = new Field(names.get(i), type == null ? new StringType() : type);
        }
        List<RowX> rows = new ArrayList<>(read.size());
        for (Map<String, Object> values : read) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = convert(values.get(names.get(i)), fields[i].getDataType());
            }
            rows.add(new RowX(row));
        }
        return new DataSetX(new RowMeta(fields), rows);
    }

    private static DataSetX transform(DataSetX data, List<IDataXTransform> transforms) {
        for (IDataXTransform transform : transforms) {
            data = transform.doTransform(data);
        }
        return data;
    }

    /** One row per distinct combination of the non-numeric columns, the numeric columns summed. */
    private static DataSetX groupByKeys(DataSetX data) {
        Field[] fields = data.getRowMeta().getFields();
        Map<List<Object>, RowX> groups = new LinkedHashMap<>();
        for (RowX row : data.getRows()) {
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < fields.length; i++) {
                if (!isNumeric(fields[i].getDataType())) {
                    key.add(row.get(i));
                }
            }
            RowX group = groups.get(key);
            if (group == null) {
                groups.put(key, row.copy());
                continue;
            }
            for (int i = 0; i < fields.length; i++) {
                if (isNumeric(fields[i].getDataType())) {
                    group.set(i, add(group.get(i), row.get(i), fields[i].getDataType()));
                }
            }
        }
        return new DataSetX(data.getRowMeta(), new ArrayList<>(groups.values()));
    }

    /** The rows and, last, a row with the sum of each numeric column (other columns empty). */
    private static DataSetX addSumRow(DataSetX data) {
        Field[] fields = data.getRowMeta().getFields();
        List<RowX> rows = new ArrayList<>(data.getRows());
        if (rows.isEmpty()) {
            return data;
        }
        RowX sum = new RowX(new Object[fields.length]);
        for (RowX row : data.getRows()) {
            for (int i = 0; i < fields.length; i++) {
                if (isNumeric(fields[i].getDataType())) {
                    sum.set(i, add(sum.get(i), row.get(i), fields[i].getDataType()));
                }
            }
        }
        rows.add(sum);
        return new DataSetX(data.getRowMeta(), rows);
    }

    private static boolean isNumeric(DataType type) {
        return type instanceof BigDecimalType || type instanceof IntegerType || type instanceof NumericType;
    }

    private static Object add(Object left, Object right, DataType type) {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        return convert(Values.toBigDecimal(left).add(Values.toBigDecimal(right)), type);
    }

    private static List<DynamicObject> toRows(String entity, DataSetX data) {
        Field[] fields = data.getRowMeta().getFields();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (RowX rowX : data.getRows()) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i].getName(), rowX.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The data type of a report column kind (ReportColumn.TYPE_...). */
    static DataType typeOfColumn(String fieldType) {
        String kind = fieldType == null ? ReportColumn.TYPE_TEXT : fieldType;
        switch (kind) {
            case ReportColumn.TYPE_TEXT:
            case ReportColumn.TYPE_COMBO:
                return new StringType();
            case ReportColumn.TYPE_BASEDATA:
            case ReportColumn.TYPE_LONG:
                return new LongType();
            case ReportColumn.TYPE_INTEGER:
                return new IntegerType();
            case ReportColumn.TYPE_DECIMAL:
                return new BigDecimalType();
            case ReportColumn.TYPE_DATE:
                return new DateType();
            default:
                throw new IllegalArgumentException("unknown report column type: " + fieldType);
        }
    }

    /** The data type a value suggests, or null for null. */
    static DataType typeOfValue(Object value) {
        Object plain = Values.normalize(value);
        if (plain == null) {
            return null;
        }
        if (plain instanceof Long) {
            return new LongType();
        }
        if (plain instanceof Integer || plain instanceof Short || plain instanceof Byte) {
            return new IntegerType();
        }
        if (plain instanceof BigDecimal) {
            return new BigDecimalType();
        }
        if (plain instanceof Number) {
            return new NumericType();
        }
        if (plain instanceof java.util.Date) {
            return new DateType();
        }
        return new StringType();
    }

    /** The value as the Java class of the type (a reference as its id); null stays null. */
    static Object convert(Object value, DataType type) {
        Object plain = Values.normalize(value);
        if (plain == null) {
            return null;
        }
        if (type instanceof LongType) {
            return Values.toLong(plain);
        }
        if (type instanceof IntegerType) {
            return (int) Values.toLong(plain);
        }
        if (type instanceof BigDecimalType) {
            return Values.toBigDecimal(plain);
        }
        if (type instanceof NumericType) {
            return plain instanceof Number ? plain : Values.toBigDecimal(plain);
        }
        if (type instanceof DateType) {
            return Values.toDate(plain);
        }
        return Values.toText(plain);
    }

    private static final class RowsModel implements IReportListModel {

        private final List<DynamicObject> rows;

        RowsModel(List<DynamicObject> rows) {
            this.rows = rows;
        }

        @Override
        public DynamicObject getRowData(int row) {
            return rows.get(row);
        }
    }
}
