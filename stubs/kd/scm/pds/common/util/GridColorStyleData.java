/*
 * Replacement of the shared sourcing library: what GridColorStyleUtils colours: the rows of an
 * entry of a view whose field value is one of the condition values, in a background colour.
 */
package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IFormView;

public class GridColorStyleData {

    private IFormView view;
    private String entryName;
    private String fieldName;
    private Set<String> condition = new HashSet<>();
    private String backColor;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The field values (ids as text for references) whose rows get the colour. */
    public Set<String> getCondition() {
        return condition;
    }

    public void setCondition(Set<String> condition) {
        this.condition = condition == null ? new HashSet<>() : condition;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
