/* Stand-in of the host platform: deletes data entities from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.bos.standin.Queries;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Queries.load(entityName, filters, null)) {
            if (MemoryStore.delete(entityName, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.delete(type.getName(), pk);
        }
    }
}
