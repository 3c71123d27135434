/*
 * Replacement of the shared sourcing library: the items (value -> name) of a combo field of an
 * entity. There is no form metadata here: the items are read from the declaration
 * comboitems.properties on the class path ("<entity>.<entry>.<field>" or, for all entities,
 * "<field>" = "value:name,value:name"), and a value that the stored rows hold but no declaration
 * names is named by itself.
 */
package kd.scm.pds.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Declarations;

public class ComboEditUtils {

    private static final String DECLARATION = "comboitems.properties";

    /** Combo value -> its name (a LocaleString) for the field of the entity's entry. */
    public static Map<String, Object> getComboKeyValueMapFromEntry(String entityId, String entryKey, String fieldKey) {
        Map<String, Object> items = new LinkedHashMap<>();
        Properties declaration = Declarations.load(DECLARATION);
        String declared = declaration.getProperty(entityId + '.' + entryKey + '.' + fieldKey);
        if (declared == null) {
            declared = declaration.getProperty(fieldKey);
        }
        if (declared != null) {
            for (String item : declared.split(",")) {
                int colon = item.indexOf(':');
                if (colon > 0) {
                    items.put(item.substring(0, colon).trim(), new LocaleString(item.substring(colon + 1).trim()));
                }
            }
        }
        String path = entryKey == null || entryKey.isEmpty() ? fieldKey : entryKey + '.' + fieldKey;
        for (DynamicObject row : QueryServiceHelper.query(entityId, path + " as value", null)) {
            String value = row.getString("value");
            if (!value.isEmpty() && !items.containsKey(value)) {
                items.put(value, new LocaleString(value));
            }
        }
        return items;
    }
}
