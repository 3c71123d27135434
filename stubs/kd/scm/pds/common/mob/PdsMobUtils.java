/*
 * Replacement of the shared sourcing library: shows rows on a mobile form. Each row read by a
 * handler becomes a row of the context's entry, its values put in the fields named after them plus
 * the context's suffix ("price" of a row goes to "price_purlist" when the suffix is "_purlist").
 */
package kd.scm.pds.common.mob;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class PdsMobUtils {

    /** Replaces the entry's rows with the context's rows (entries inside the rows are not copied). */
    public static void createEntry(PdsMobDataContext context) {
        IFormView view = context.getView();
        IDataModel model = view.getModel();
        String entryEntity = context.getEntryEntity();
        String suffix = context.getSuffix() == null ? "" : context.getSuffix();
        DynamicObject[] rows = context.getRows();
        model.beginInit();
        model.deleteEntryData(entryEntity);
        if (rows != null && rows.length > 0) {
            int[] indexes = model.batchCreateNewEntryRow(entryEntity, rows.length);
            for (int i = 0; i < rows.length; i++) {
                for (IDataEntityProperty property : rows[i].getDataEntityType().getProperties()) {
                    Object value = rows[i].get(property.getName());
                    if (value instanceof DynamicObjectCollection) {
                        continue;
                    }
                    model.setValue(property.getName() + suffix, value, indexes[i]);
                }
            }
        }
        model.endInit();
        view.updateView(entryEntity);
    }
}
