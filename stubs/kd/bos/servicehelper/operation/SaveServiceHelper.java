/* Stand-in of the host platform: saves data entities into the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            MemoryStore.save(obj);
        }
        return dataEntities;
    }
}
