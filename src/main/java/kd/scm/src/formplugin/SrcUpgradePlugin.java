/*
 * After every form operation except close, builds an extension id from "dataupgrade" and the
 * operation key, then runs the matching extension with the current view.
 */
package kd.scm.src.formplugin;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

//用于扩展升级处理插件接入
public class SrcUpgradePlugin  extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (!"close".equals(operateKey)) {
            executeUpgrade(operateKey);
        }
    }
    /**
     * For operation key save, the id is dataupgrade_save; the final false is passed unchanged to
     * executeExtplugin.
     */
    public void executeUpgrade(String opKey) {
        //构造通用扩展自类
        ExtPluginContext context = new ExtPluginContext();
        //传递当前View，需要时可以传递更多参数
        context.setView(this.getView());
        //构造扩展插件ID，约定"dataupgrade"开头的升级扩展类
        String number = PdsCommonUtils.buildString("dataupgrade", "_", opKey);
        ExtPluginFactory.executeExtplugin(number, context, false);
    }
}
