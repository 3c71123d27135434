/* Stand-in of the host platform: the state of a data entity (loaded from the database or new). */
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;
    private boolean removedItems;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(Boolean removedItems) {
        this.removedItems = Boolean.TRUE.equals(removedItems);
    }
}
