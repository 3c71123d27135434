/* Stand-in of the host platform: names the plug-in and action to call back when a child form closes. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String pluginName, String actionId) {
        this.plugin = pluginName;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    /** The plug-in instance, or its class name, that the callback goes to. */
    public Object getPlugin() {
        return plugin;
    }
}
