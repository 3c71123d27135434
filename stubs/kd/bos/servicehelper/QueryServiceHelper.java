/* Stand-in of the host platform: queries flat rows from the in-memory store (kd.bos.standin.Queries). */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.bos.standin.Queries;
import kd.bos.standin.Reports;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Queries.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return Queries.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return Queries.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Queries.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Queries.load(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.exists(entityName, pk);
    }

    /** The flat rows of query(...) as a data set; algoKey names the caller and changes nothing here. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        DynamicObjectCollection rows = Queries.query(entityName, selectFields, filters, orderBys, -1);
        return Reports.toDataSet(rows, Queries.parseFields(selectFields).keySet());
    }
}
