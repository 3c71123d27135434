/* Replacement of the shared sourcing library: builds the grid of an entry of a form (its field mappings). */
package kd.scm.pds.common.spread;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;

/**
 * The grid of one entry of a view: its configuration is read from the fields of the entry's rows
 * (nested entries left out).
 */
public class PdsEntryGridBuilder {

    private final IFormView view;
    private final PdsSpreadFullConfig config;

    public PdsEntryGridBuilder(IFormView view, String entryKey) {
        this.view = view;
        this.config = new PdsSpreadFullConfig(entryKey);
        DynamicObjectType rowType = view.getModel().getEntryEntity(entryKey).getDynamicObjectType();
        for (IDataEntityProperty property : rowType.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                continue;
            }
            String entity = property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
            config.getFieldMappings().put(property.getName(),
                    new PdsSpreadFullConfig.FieldMapping(property.getName(), property.getPropertyType(), entity));
        }
    }

    public IFormView getView() {
        return view;
    }

    public PdsSpreadFullConfig getConfig() {
        return config;
    }

    /** How each field of the entry maps to its cells, by field key. */
    public Map<String, PdsSpreadFullConfig.FieldMapping> getFieldKeyMappingMap() {
        return config.getFieldMappings();
    }
}
