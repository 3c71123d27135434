/*
 * Stand-in of the host platform: a column of a report, the field it shows, the kind of its values (one of the
 * TYPE_ constants) and how it is shown (hidden, a hyperlink, frozen at the left).
 */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_COMBO = "combo";
    /** A reference to base data; the report holds its id. */
    public static final String TYPE_BASEDATA = "basedata";
    public static final String TYPE_LONG = "long";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_DECIMAL = "decimal";
    public static final String TYPE_DATE = "date";

    private String fieldType = TYPE_TEXT;
    private boolean hide;
    private boolean hyperlink;
    private boolean freeze;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
