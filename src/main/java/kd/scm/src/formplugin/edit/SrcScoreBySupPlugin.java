/*
 * Builds a whole-form scoring grid whose columns depend on the suppliers passed in the supplier
 * custom parameter. Each supplier gets a checkbox, a text column and a note column. These are
 * registered as non-persisted properties on a cloned entity type and as fields in the grid's
 * layout, and onGetControl supplies edit controls for them. Data loading, property changes and
 * operation results go to extension plugins through SrcScoreBySupUtil.excuteExtPlugin with an
 * ExtPluginContext. The supplier map is read from the show parameter, which loadCustomControlMetas
 * caches from its event source.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.util.SrcScoreBySupUtil;

/**
 * 整单评分插件
 */
public class SrcScoreBySupPlugin extends AbstractFormPlugin implements ClickListener{
    
    /**
     * The key of the grid in src_scorebysupplier that receives the per-supplier columns.
     */
    private static final String KEY_ENTRYENTITY = "score_entry";
    
    /**
     * Guards propertyChanged against re-entry: if an extension plugin sets a value that fires
     * propertyChanged again, the nested call returns at once.
     */
    private volatile boolean isChanging;
    
    /**
     * The show parameter used by getSupMap. It is set from the event source in
     * loadCustomControlMetas, or taken from the view on first use.
     */
    private FormShowParameter param;
    
    /**
     * 加载动态字段
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // It is stored so that getSupMap can read the supplier parameter from this event source.
        param = (FormShowParameter)e.getSource();
        EntryAp entryAp = createDynamicEntryAp();
        Map<String,Object> mapEntry = new HashMap<String,Object>(2);
        mapEntry.put("id", KEY_ENTRYENTITY);
        // Only the columns of the built grid control are sent, under the grid key, so the client
        // grid gains the per-supplier columns.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }
    
    /**
     * 注册动态属性
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // 克隆实体
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // The dynamic properties are registered on the clone, which then replaces the form's
            // original type, and a failed clone ends loading with a KDException.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        // 注册动态属性方法
        registerDynamicProps(newMainType);

        // 引用新的mainType
        e.setNewEntityType(newMainType);
    }
    
    /**
     * 创建新的数据包
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // scoretype and project are set from the custom parameters before any extension plugin
        // runs.
        getModel().setValue("scoretype", PdsCommonUtils.getCustomParamValue(this.getView(), "scoretype"));
        getModel().setValue("project", PdsCommonUtils.getCustomParamValue(this.getView(), "projectid"));
        
        ExtPluginContext context=new ExtPluginContext();
        context.setView(this.getView());
        context.setEventObj(e);
        // Load-data plugins run before the supplier-init plugins, and both use the same context.
        SrcScoreBySupUtil.excuteExtPlugin(context, "ISrcScoreBySupLoadData");
        SrcScoreBySupUtil.excuteExtPlugin(context, "ISrcScoreInitSupData");
    }
    
    /**
     * 添加动态字段控件
     */
    @Override
    public void beforeBindData(EventObject e) {
        
        // 创建动态控件，并添加
        EntryAp dynamicEntryAp = createDynamicEntryAp();
        // 获取创建的原始列表
        EntryGrid entryGrid = (EntryGrid) getView().getControl(KEY_ENTRYENTITY);
        // 从entryAp构建控件属性
        Container container = (Container) dynamicEntryAp.buildRuntimeControl();
        // Each control built from the layout is bound to this view and appended to the grid's
        // items, so the dynamic columns exist at runtime as well as in the metadata.
        List<Control> fieldEdits = container.getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(getView());
            entryGrid.getItems().add(fieldEdit);
        }
        
        // For evaluation scoring, the package and indextype controls are hidden.
        if (SrcScoreFacade.isEvaluateScore(this.getView().getEntityId())) {
            this.getView().setVisible(false, new String[] {"package", "indextype"});
        }
        
    }
    
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Dynamic keys have the form prefix_supplierKey; for example "prefixtext_S1" splits into
        // "prefixtext" and "S1". A key with any other number of parts gets no control here.
        String[] keys = e.getKey().split("_");
        if (keys.length==2) {
            LinkedHashMap<String, String> supMap = getSupMap();
            // A control is only built when the second part is a key in the supplier map.
            if (null!=supMap.get(keys[1])) {
                FieldEdit fieldEdit = new FieldEdit(); // 构造一个新的字段编辑控件，用来创建动态字段
                // prefixtext columns get a TextEdit, and any other matched prefix gets a plain
                // FieldEdit.
                if ("prefixtext".equals(keys[0])) {
                    fieldEdit = new TextEdit();
                }
                fieldEdit.setKey(e.getKey());
                fieldEdit.setEntryKey(KEY_ENTRYENTITY);
                fieldEdit.setEntryControlKey(KEY_ENTRYENTITY);
                fieldEdit.setView(getView());
                fieldEdit.setModel(getModel());
                e.setControl(fieldEdit);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        if (isChanging) {
            return;
        } 
        isChanging = true;
        try {
            ExtPluginContext context=new ExtPluginContext();
            context.setView(this.getView());
            context.setPropertyChangeArgs(evt);
            // The context starts with verifyOk set to false before the property-change plugins
            // run.
            context.setVerifyOk(false);
            SrcScoreBySupUtil.excuteExtPlugin(context, "ISrcScoreBySupProChange");
        } finally {
            // The flag is reset in finally, so after a plugin throws, later changes are still
            // handled.
            isChanging = false;
        }
    }

    /**
     * 创建动态列表Ap
     */
    private EntryAp createDynamicEntryAp() {
        FormMetadata meta = PdsMetadataUtil.getFormMetaData("src_scorebysupplier");
        EntryAp entryAp = new EntryAp();
        // The first EntryAp in the src_scorebysupplier layout is used. If the layout has none, the
        // columns go into a new, empty EntryAp.
        for (ControlAp<?> ap : meta.getItems()) {
            if (ap instanceof EntryAp) {
                entryAp = (EntryAp) ap;
                break;
            }
        }

        // 构造属性
        CheckBoxField cbField;
        EntryFieldAp cbFieldAp;
        TextField field;
        EntryFieldAp textFieldAp;
        TextField noteField;
        EntryFieldAp noteFieldAp;
        // Columns are added in the map's iteration order, three per supplier: checkbox, text,
        // note.
        LinkedHashMap<String, String> supMap = getSupMap();
        for(Map.Entry<String, String> sup:supMap.entrySet()) {
            String cbFiledText = SrcScoreBySupUtil.getCheckBoxKey(sup.getKey());
            cbField = new CheckBoxField();
            cbField.setId(cbFiledText);
            cbField.setKey(cbFiledText);
            cbField.setDefValue(false);
            cbFieldAp = new EntryFieldAp();
            cbFieldAp.setId(cbFiledText);
            cbFieldAp.setKey(cbFiledText);
            // The checkbox and text column headers show the supplier map's value for that
            // supplier.
            cbFieldAp.setName(new LocaleString(getFiledName(cbField,sup.getValue())));
            cbFieldAp.setFireUpdEvt(true);
            cbFieldAp.setField(cbField);
            entryAp.getItems().add(cbFieldAp);
            
            String filedText = SrcScoreBySupUtil.getTextKey(sup.getKey());
            field = new TextField();
            field.setId(filedText);
            field.setKey(filedText);
            field.setEditStyle(2);
            textFieldAp = new EntryFieldAp();
            textFieldAp.setId(filedText);
            textFieldAp.setKey(filedText);
            textFieldAp.setName(new LocaleString(getFiledName(field,sup.getValue())));
            textFieldAp.setFireUpdEvt(true);
            textFieldAp.setField(field);
            entryAp.getItems().add(textFieldAp);
            
            String filedNoteText = SrcScoreBySupUtil.getTextNoteKey(sup.getKey());
            noteField = new TextField();
            noteField.setId(filedNoteText);
            noteField.setKey(filedNoteText);
            noteField.setEditStyle(2);
            // The second call overrides the first, so the note field ends with edit style 0, while
            // the text column keeps edit style 2.
            noteField.setEditStyle(0);
            noteFieldAp = new EntryFieldAp();
            noteFieldAp.setId(filedNoteText);
            noteFieldAp.setKey(filedNoteText);
            // The note column header is a localized resource string rather than the supplier
            // value.
            noteFieldAp.setName(new LocaleString(ResManager.loadKDString("备注", "SrcScoreBySupPlugin_0", "scm-src-formplugin", new Object[0])));
            noteFieldAp.setFireUpdEvt(true);
            noteFieldAp.setField(noteField);
            entryAp.getItems().add(noteFieldAp);
        }
        
        return entryAp;
    }

    /**
     * 新建实体,设置关联属性
     * @param newMainType 新实体
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        // Property names come from the same SrcScoreBySupUtil key builders as the layout fields in
        // createDynamicEntryAp, so each column binds to a property of the same name.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(KEY_ENTRYENTITY);
        
        LinkedHashMap<String, String> supMap = getSupMap();
        for(Map.Entry<String, String> sup:supMap.entrySet()) {
            String cbFiledText = SrcScoreBySupUtil.getCheckBoxKey(sup.getKey());
            BooleanProp checkbox = new BooleanProp();
            checkbox.setName(cbFiledText);
            checkbox.setDisplayName(new LocaleString());
            // setDbIgnore(true) with an empty alias gives the property no stored column, so its
            // values live only in the form model.
            checkbox.setDbIgnore(true);
            checkbox.setAlias("");
            entryType.registerSimpleProperty(checkbox);
            
            String filedText = SrcScoreBySupUtil.getTextKey(sup.getKey());
            TextProp textProp = new TextProp();
            textProp.setName(filedText);
            textProp.setDisplayName(new LocaleString());
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            entryType.registerSimpleProperty(textProp);
            
            String filedNoteText = SrcScoreBySupUtil.getTextNoteKey(sup.getKey());
            TextProp noteProp = new TextProp();
            noteProp.setName(filedNoteText);
            noteProp.setDisplayName(new LocaleString());
            noteProp.setDbIgnore(true);
            noteProp.setAlias("");
            entryType.registerSimpleProperty(noteProp);
        }
    }
    
    /**
     * Every branch returns the given name unchanged, whatever the field type.
     */
    private String getFiledName(Field<?> prop,String name) {
        //根据属性类型取不同的name
        if (prop instanceof CheckBoxField) {
            return name;
        } else if (prop instanceof TextField) {
            return name;
        } else {
            return name;
        }
    }
    
    /**
     * 获取供应商信息
     */
    private LinkedHashMap<String, String> getSupMap() {
        LinkedHashMap<String, String> supMap = new LinkedHashMap<>(32);
        IFormView view = this.getView();
        // During loadCustomControlMetas param already holds the event source. Otherwise it is read
        // from the view on first use and kept.
        if (null == param && null != view) {
            param = view.getFormShowParameter();
        }
        // Without a show parameter the map is empty, so no dynamic columns or properties are
        // created.
        if (null == param) {
            return new LinkedHashMap<>();
        }
        Object supObject = param.getCustomParam("supplier");// 供应商
        // A LinkedHashMap parameter is used as it is, keeping its order. Any other value is cast
        // to Map and copied into the new map in that map's iteration order.
        if (supObject instanceof LinkedHashMap) {
            supMap = (LinkedHashMap) supObject;
        }else {
            supMap.putAll((Map)supObject);
        }
        return supMap;
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Every operation result, successful or not, is passed to the ISrcScoreBySupOpHandle
        // plugins.
        ExtPluginContext context=new ExtPluginContext();
        context.setView(this.getView());
        context.setAfterDoOperationEventArgs(afterDoOperationEventArgs);
        SrcScoreBySupUtil.excuteExtPlugin(context, "ISrcScoreBySupOpHandle");
    }
}
