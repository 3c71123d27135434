/* Stand-in of the host platform: an operation of a form, the source of the operation events. */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private String operateKey;
    private OperateOption option = OperateOption.create();
    private IFormView view;
    private final Map<String, Object> parameter = new HashMap<>();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** Values that the plug-ins pass along with the operation. */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
