/* Stand-in of the host platform: a text with one value per language; the stand-in keeps one. */
package kd.bos.dataentity.entity;

public class LocaleString {

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
