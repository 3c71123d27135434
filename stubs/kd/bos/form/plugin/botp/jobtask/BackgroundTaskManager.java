/* Stand-in of the host platform: runs a push as a background task; the stand-in runs it at once and keeps the result. */
package kd.bos.form.plugin.botp.jobtask;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class BackgroundTaskManager {

    private final IFormView view;
    private ConvertOperationResult result;

    private BackgroundTaskManager(IFormView view) {
        this.view = view;
    }

    public static BackgroundTaskManager newInstance(IFormView view) {
        return new BackgroundTaskManager(view);
    }

    public void dispatchBackgroundTask(PushArgs args) {
        args.setAutoSave(true);
        result = ConvertServiceHelper.push(args);
    }

    public ConvertOperationResult getResult() {
        return result;
    }

    public IFormView getView() {
        return view;
    }
}
