/*
 * Expands each sourcing project row of the report into one row per supplier of that project,
 * filling the supplier and decision columns. The constructor indexes the input RowMeta by position
 * and by column name. reduce reads billIds, projectSupplierMap and decisionSupplierMap from the
 * shared SrcProjectRptParam and writes through setVal, which converts values by column type. Rows
 * outside billIds are dropped, rows without an id column or without suppliers pass through, and
 * the output keeps the input row structure.
 */
package kd.scm.src.formplugin.report.process;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.scm.src.common.util.SrcProjectRptUtil;

/**
 * 按项目的供应商拆分报表行，并填充供应商及决策数据
 *
 */
public class SrcProjectSumGroupReduceFunction extends GroupReduceFunction {


    private static final long serialVersionUID = -436779427041538019L;
    // 列元数据
    private RowMeta rowMeta;

    // 字段序号映射表
    private Map<Integer, Field> indexMap;

    /**
     * Maps column name to position for setVal and clearData; indexMap gives the Field at that
     * position, so values can be converted by data type.
     */
    private Map<String, Integer> fieldMap;

    // 查询参数
    private SrcProjectRptParam rptParam;

    public SrcProjectSumGroupReduceFunction(SrcProjectRptParam rptParam, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.rptParam = rptParam;

        Field[] fields = rowMeta.getFields();
        // 初始化字段序号映射
        if (null != this.rptParam && indexMap == null) {
            indexMap = new HashMap<>(fields.length);
        }
        if (fieldMap == null) {
            fieldMap = new HashMap<>(fields.length);
        }

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            indexMap.putIfAbsent(i, field);
            // putIfAbsent keeps the first position if two columns share a name.
            fieldMap.putIfAbsent(field.getName(), i);
        }

    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 供应商组合
        Set<String> supplierGroupSet = SrcProjectRptUtil.getSupplierGroupFields();

        Map<String, List<DynamicObject>> supMap = rptParam.getProjectSupplierMap();

        Set<Long> ids = rptParam.getBillIds();

        // 决策抽取数据
        Map<String, DynamicObject> decisionSupMap = rptParam.getDecisionSupplierMap();
        for (RowX rowX : iterable) {
            // Rows lacking an id column are emitted unchanged.
            Integer index = fieldMap.get("id");
            if (null != index){
               // 列数据为null时，行数据会出现不同的情况
                // 有的为null，有的根本没有此列
                Long projectId = rowX.getLong(index);
                // Rows whose project id is not in billIds are dropped, so billIds must be set
                // before reduce runs.
                if (!ids.contains(projectId)){
                    continue;
                }
                // Without supplier data, every kept row is emitted as is.
                if (null == supMap || supMap.size() == 0) {
                    collector.collect(rowX);
                    continue;
                }
                List<DynamicObject> supObjs = supMap.get(String.valueOf(projectId));
                if (null != supObjs && supObjs.size() > 0) {
                    for (int i = 0; i < supObjs.size(); i++) {

                        DynamicObject supObj = supObjs.get(i);

                        // 供应商数据可能来自不同单据，按是否有billid属性取分包方式
                        String manageproKey = "project";
                        // Supplier records with a billid property read managetype through billid,
                        // and the others read it through project.
                        DynamicProperty type = supObj.getDynamicObjectType().getProperty("billid");
                        if (null != type){
                            manageproKey = "billid";
                        }
                        String managetype = supObj.getString(manageproKey + ".managetype");
                        Long packageId = supObj.getLong("package.id");
                        // Only managetype "2" keeps the package id; any other value sets it to 0
                        // to match the decision map keys. Project 10, package 55, supplier 7 gives
                        // 10_55_7 or 10_0_7.
                        if (!"2".equals(managetype)){
                            packageId = 0L;
                        }
                        StringBuilder groupKey = new StringBuilder();
                        groupKey.append(projectId).append("_").append(packageId).append("_").append(supObj.get("supplier.id"));

                        DynamicObject decisionSup = decisionSupMap.get(groupKey.toString());
                        // The first supplier is written into the incoming row. Each later supplier
                        // gets a copy of that same row, which already holds the first supplier's
                        // data. clearData must empty the supplier columns first, or the first
                        // supplier's values would remain wherever the new records have none. Three
                        // suppliers yield three rows.
                        if (i == 0) {
                            // 第一行直接利用
                            setSupData(rowX, supObj);
                            // A missing decision record leaves the decision columns as they are.
                            setDecisionSupData(rowX, decisionSup);
                            collector.collect(rowX);
                        } else {
                            // 生成新行
                            RowX newRow = rowX.copy();
                            clearData(newRow, supplierGroupSet);
                            setSupData(newRow, supObj);
                            setDecisionSupData(newRow, decisionSup);
                            collector.collect(newRow);
                        }
                    }
                } else {
                    // A project with no supplier list is emitted once, unchanged.
                    collector.collect(rowX);
                }

            }else {
                collector.collect(rowX);
            }
        }

    }



    /**
     * 供应商
     *
     */
    private void setSupData(RowX rowX, DynamicObject supObj) {
        // Sets only package, suppliertype and supplier; a null record changes nothing.
        if (null == supObj) {
            return;
        }
        setVal(rowX, "package", supObj.get("package"));
        setVal(rowX, "suppliertype", supObj.get("suppliertype"));
        setVal(rowX, "supplier", supObj.get("supplier"));

    }


    private void setDecisionSupData(RowX rowX, DynamicObject supObj) {
        if (null == supObj) {
            return;
        }
        // The three supplier columns are removed so only decision columns are copied. Each column
        // is skipped when the decision record's type lacks that property.
        Set<String> supplierGroupSet = SrcProjectRptUtil.getSupplierGroupFields();
        supplierGroupSet.remove("package");
        supplierGroupSet.remove("suppliertype");
        supplierGroupSet.remove("supplier");

        for (String pro : supplierGroupSet) {
            DynamicProperty property = supObj.getDynamicObjectType().getProperty(pro);
            if (null == property){
                continue;
            }
            setVal(rowX, pro, supObj.get(pro));
        }
    }


    /**
     * 设置值
     */

    private void setVal(RowX rowX, String pro, Object val) {
        // Does nothing when the column is absent. String columns get String.valueOf, so null
        // becomes "null". Long columns accept a Long or a DynamicObject's id and ignore other
        // values. Numeric columns take the value as is, and other column types are never written.
        Integer index = fieldMap.get(pro);
        if (null != index) {
            Field field = indexMap.get(index);
            if (null != field){
                DataType dType = field.getDataType();
                if (dType instanceof StringType) {
                    rowX.set(index, String.valueOf(val));
                } else if (dType instanceof LongType) {

                    if (val instanceof Long){
                        rowX.set(index, val);
                    }else if (val instanceof DynamicObject){
                        rowX.set(index, ((DynamicObject)val).getLong("id"));
                    }

                } else if (dType instanceof BigDecimalType ||
                        dType instanceof IntegerType || dType instanceof NumericType) {
                    rowX.set(index, val);
                }
            }

        }
    }

    // 清空复制行的供应商列
    private void clearData(RowX rowX, Set<String> supplierGroupSet) {
        // Sets every supplier group column that exists in this row structure to null.
        for (String pro : supplierGroupSet) {
            Integer index = fieldMap.get(pro);
            if (null != index) {
                rowX.set(index, null);
            }
        }
    }


    /**
     * 结果的行结构
     *
     */
    @Override
    public RowMeta getResultRowMeta() {
        // Rows are only duplicated and refilled, so the output uses the input structure.
        return rowMeta;
    }


}
