/* Stand-in of the host platform: the editor of a field; keeps caption, must-input and field key. */
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

public class FieldEdit extends Container {

    private String fieldKey;
    private String entryKey;
    private LocaleString caption;
    private boolean mustInput;
    private final Map<String, Boolean> visibility = new HashMap<>();

    public String getFieldKey() {
        return fieldKey == null ? getKey() : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setEntryControlKey(String entryControlKey) {
        this.entryKey = entryControlKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Shows or hides the editor in one place ("edit", "new", "view" ...). */
    public void setVisible(String place, boolean visible) {
        visibility.put(place, visible);
    }

    public boolean isVisible(String place) {
        return visibility.getOrDefault(place, Boolean.TRUE);
    }
}
