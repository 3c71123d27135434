/* Stand-in of the host platform: the rows of an entry, each a DynamicObject of the row type. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(), null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Appends a new row of the row type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        link(row, size());
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        link(row, index);
        super.add(index, row);
    }

    private void link(DynamicObject row, int index) {
        if (row == null || parent == null) {
            return;
        }
        if (row.getParent() == null) {
            row.setParent(parent);
        }
        if (!row.getValues().containsKey("seq")) {
            row.set("seq", index + 1);
        }
    }
}
