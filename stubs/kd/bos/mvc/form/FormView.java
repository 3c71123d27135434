/*
 * Stand-in of the host platform: an opened form. It fires the plug-ins' events (kd.bos.standin.Host
 * opens it), keeps what a user would see (messages, confirmations, shown forms, visible and enabled
 * states) so that a caller can read it, and lets the caller answer a confirmation or close the form.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.standin.Controls;
import kd.bos.standin.Operations;

public class FormView implements IFormView {

    /** The form's main toolbar, whose item clicks reach all plug-ins without registration. */
    public static final String MAIN_TOOLBAR = "tbmain";

    private final FormShowParameter parameter;
    private final AbstractFormDataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> messageDetails = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    /**
     * Only one confirmation is held: a second showConfirm replaces the first without ever firing
     * its callback.
     */
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private String downloadUrl;
    private boolean closed;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.model = new FormDataModel(EntityMetadataCache.getDataEntityType(parameter.getFormId()));
    }

    /** Adds a plug-in: it gets this view and, as a model listener, the model's events. */
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (plugin instanceof kd.bos.entity.datamodel.IDataModelChangeListener) {
            model.addDataModelChangeListener((kd.bos.entity.datamodel.IDataModelChangeListener) plugin);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
            for (IFormPlugin plugin : getPlugins()) {
                plugin.onGetControl(args);
            }
            control = args.getControl() != null ? args.getControl() : Controls.create(key, this);
            controls.put(key, control);
            if (MAIN_TOOLBAR.equals(key)) {
                // the host hands the main toolbar's item clicks to every plug-in of the form
                for (IFormPlugin plugin : getPlugins()) {
                    if (plugin instanceof kd.bos.form.control.events.ItemClickListener) {
                        control.addItemClickListener((kd.bos.form.control.events.ItemClickListener) plugin);
                    }
                }
            }
        }
        return (T) control;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            // Visible and enabled states are only recorded here for a caller to read; nothing is
            // drawn.
            visible.put(key, value);
        }
    }

    /** Whether a control is shown (true unless a plug-in hid it). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    /** Whether a control is enabled (true unless a plug-in disabled it). */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key, int row) {
        // Lookup order is key#row, then key#-1, then the control-wide value, else true; after
        // setEnable(false, -1, "qty"), isEnabled("qty", 3) is false unless row 3 was set on its
        // own.
        Boolean forRow = enabled.get(key + "#" + row);
        if (forRow != null) {
            return forRow;
        }
        return enabled.getOrDefault(key + "#-1", isEnabled(key));
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedKeys.add(key);
    }

    /** The keys redrawn so far ("" for the whole form). */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    @Override
    public void showMessage(String message) {
        // Messages and notifications of every kind go into this one list; message types and delays
        // are ignored.
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(message);
        addDetail(detail);
    }

    @Override
    public void showErrMessage(String message, String detail) {
        messages.add(message);
        addDetail(detail);
    }

    private void addDetail(String detail) {
        if (detail != null && !detail.isEmpty()) {
            messageDetails.add(detail);
        }
    }

    /** The details shown under messages (showMessage and showErrMessage with a detail), in order. */
    public List<String> getMessageDetails() {
        return messageDetails;
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    /** Shows the operation's errors, one message each. */
    @Override
    public void showOperationResult(OperationResult result) {
        result.getAllErrorOrValidateInfo().forEach(info -> messages.add(info.getMessage()));
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(message);
        pendingConfirm = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttons) {
        // Confirmation types, buttons and details are ignored here; only the message and the
        // listener are kept.
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** The messages and notifications shown so far, in order. */
    public List<String> getMessages() {
        return messages;
    }

    public String getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Answers the open confirmation as the user would: fires confirmCallBack on the plug-ins. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        // Cleared before the check and the callbacks, so a plug-in may open a new confirmation
        // from its own callback.
        pendingConfirm = null;
        if (listener == null) {
            throw new IllegalStateException("no confirmation is open");
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (IFormPlugin plugin : getPlugins()) {
            // A listener with no plug-in reaches every plug-in of the form.
            if (listener.getPlugin() == null || listener.getPlugin() == plugin) {
                plugin.confirmCallBack(event);
            }
        }
    }

    @Override
    public void showForm(FormShowParameter shown) {
        if (shown.getParentPageId() == null) {
            // Forms are only recorded here, not opened; an unset parent page id defaults to this
            // page's id.
            shown.setParentPageId(getPageId());
        }
        shownForms.add(shown);
    }

    /** The forms that plug-ins asked to show, in order (a caller may open one with Host). */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Fires beforeDoOperation (a cancel stops it), performs the operation, fires afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setOption(option);
        operate.setView(this);
        BeforeDoOperationEventArgs before = newBeforeOperationArgs(operate);
        for (IFormPlugin plugin : getPlugins()) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            if (before.getCancelMessage() != null) {
                messages.add(before.getCancelMessage());
            }
            return result;
        }
        OperationResult result = perform(operateKey, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : getPlugins()) {
            plugin.afterDoOperation(after);
        }
        if ("close".equals(operateKey) && result.isSuccess()) {
            close();
        }
        return result;
    }

    protected BeforeDoOperationEventArgs newBeforeOperationArgs(FormOperate operate) {
        return new BeforeDoOperationEventArgs(operate);
    }

    /**
     * Performs an operation on the form's data and returns its result: a dynamic form stores nothing,
     * but the operation-service plug-ins bound to its operation (opplugins.properties) run on its data.
     */
    protected OperationResult perform(String operateKey, OperateOption option) {
        // With no operation plug-in bound, the operation succeeds at once with an empty result.
        if (Operations.plugins(getEntityId(), operateKey).isEmpty()) {
            return new OperationResult();
        }
        return Operations.execute(operateKey, getEntityId(), new DynamicObject[] {getModel().getDataEntity()}, option);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Fires beforeClosed (a cancel keeps it open), then closedCallBack on the parent's plug-ins. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : getPlugins()) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        IFormView parent = getParentView();
        // No callback fires when none was set or when the parent is not open in this session.
        if (callBack == null || !(parent instanceof FormView)) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        for (IFormPlugin plugin : ((FormView) parent).getPlugins()) {
            Object target = callBack.getPlugin();
            // The callback's target matches a plug-in either as that very instance or by its class
            // name.
            if (target == plugin || plugin.getClass().getName().equals(target)) {
                plugin.closedCallBack(event);
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Does nothing here; no client actions are sent.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void download(String url) {
        // The URL is only recorded; no download starts.
        this.downloadUrl = url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Does nothing here; the parameter stays in memory with this view.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    /** The page cache: string values by key. */
    private static class PageCache implements IPageCache {

        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void put(Map<String, String> all) {
            values.putAll(all);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return values;
        }
    }
}
