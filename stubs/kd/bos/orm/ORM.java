/* Stand-in of the host platform: the ORM; gives new ids from the store. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Gives the object (and its entry rows) new ids where they have none. */
    public void setPrimaryKey(DynamicObject obj) {
        if ((obj.getPkValue() instanceof Number) && ((Number) obj.getPkValue()).longValue() == 0L) {
            obj.set("id", MemoryStore.newId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                    setPrimaryKey(row);
                }
            }
        }
    }
}
