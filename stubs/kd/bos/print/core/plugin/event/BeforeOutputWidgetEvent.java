/* Stand-in of the host platform: fired before a widget is printed; a plug-in may bind it to a data source field. */
package kd.bos.print.core.plugin.event;

public class BeforeOutputWidgetEvent {

    private final String widgetKey;
    private String boundDataSource;
    private String boundField;

    public BeforeOutputWidgetEvent(String widgetKey) {
        this.widgetKey = widgetKey;
    }

    public String getWidgetKey() {
        return widgetKey;
    }

    public void bindField(String dataSource, String field) {
        this.boundDataSource = dataSource;
        this.boundField = field;
    }

    public String getBoundDataSource() {
        return boundDataSource;
    }

    public String getBoundField() {
        return boundField;
    }
}
