/* Stand-in of the host platform: an operation column of a list. */
package kd.bos.list.column;

public class ListOperationColumnDesc {

    private String key;

    public ListOperationColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
