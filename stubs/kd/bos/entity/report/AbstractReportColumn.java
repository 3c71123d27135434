/* Stand-in of the host platform: a column of a report, a single column (ReportColumn) or a group of columns. */
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private LocaleString caption;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return fieldKey;
    }
}
