/* Stand-in of the host platform: the base of print plug-ins. */
package kd.bos.print.core.plugin;

import java.util.Map;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;

public abstract class AbstractPrintPlugin {

    private Map<String, Object> extParam;

    public Map<String, Object> getExtParam() {
        return extParam;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam;
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
    }
}
