/*
 * A bill plugin for the material-end form that connects UI events to extension handlers. Before
 * binding it fills in a default scheme. It registers itself as the F7 listener on scheme, supplier
 * and purlist and as the hyperlink listener on the entry grid. Property changes, F7 openings and
 * the getpurlist operation are forwarded through ExtPluginFactory to SrcMaterialEndPropertyChange,
 * SrcMaterialEndBeforeF7Select and SrcMaterialEndCreateEntry, each with a fresh ExtPluginContext
 * holding this view and the event. Project ids are read from the parent view's model, so the form
 * expects a parent that has a project field.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 物料流标单
 */
public class SrcMaterialEndEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {
    
    @Override
    public void beforeBindData(EventObject e) {
        // Runs before data is bound, so the default scheme is already in place when the form
        // shows.
        super.beforeBindData(e);
        // 设置默认方案
        setDefaultScheme();
    }
    
    /**
     * 设置默认方案
     */
    public void setDefaultScheme() {
        // A scheme already on the model is kept; only an empty scheme is filled from projectf7 and
        // src_materialend_scheme.
        if (null == this.getModel().getValue("scheme")) {
            DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("projectf7");
            SchemeFilterUtils.setSchemeDefaultValue(this.getView(), projectObj, "src_materialend_scheme", "scheme", null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        // Only these four fields reach the extension handler, and other changes do nothing here.
        switch (key) {
        case "type":
        case "supplier":
        case "purlist":
        case "issource":
            // 属性变化
            propertyChangeProcess(args);
            break;
        default:
            break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定过滤事件
        BasedataEdit schemeControl = (BasedataEdit) this.getView().getControl("scheme");
        if (null != schemeControl) {
            schemeControl.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplierControl = (BasedataEdit) this.getView().getControl("supplier");
        if (null != supplierControl) {
            supplierControl.addBeforeF7SelectListener(this);
        }
        BasedataEdit purlistControl = (BasedataEdit) this.getView().getControl("purlist");
        if (null != purlistControl) {
            purlistControl.addBeforeF7SelectListener(this);
        }
        // 绑定超链接
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // hyperLinkClick depends on this registration to receive clicks in entryentity.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        // 所属项目的id
        long projectId = SrmCommonUtil
                .getPkValue(
                        this.getView().getParentView().getModel().getDataEntity().getDynamicObject("project")
                );
        // When the parent project id is 0, the handler is not run and this plugin adds no filter
        // to the lookup.
        if (projectId == 0L) {
            return;
        }
        switch (propertyName) {
            case "scheme":
            case "supplier":
            case "purlist":
                // f7查询
                beforeF7SelectProcess(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read its key. Only getpurlist is handled, and
        // the operation is not cancelled here.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "getpurlist":
                // 获取流标
                createEntryProcess(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // Only a click on the project column opens a page: src_project, in edit status, in a new
        // main tab, for that row's project id.
        if (args.getFieldName().equals("project")) {
            // 打开项目单据
            DynamicObject entryObj = this.getModel().getEntryRowEntity("entryentity", args.getRowIndex());
            long billId = SrmCommonUtil.getPkValue(entryObj.getDynamicObject("project"));
            OpenFormUtils.openBillPage(this.getView(), "src_project", billId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
        }
    }
    
    /**
     * 属性变化
     */
    public void propertyChangeProcess(PropertyChangedArgs propertyChangedArgs) {
        // Each forwarding method builds a new context, so events share nothing except the view.
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setPropertyChangeArgs(propertyChangedArgs);
        // The extension is named by the handler's simple class name, and the full class name is
        // passed as well; resolving them is left to ExtPluginFactory.
        ExtPluginFactory.executeExtplugin(SrcMaterialEndPropertyChange.class.getSimpleName(), context,
                true, SrcMaterialEndPropertyChange.class.getName());
    }
    
    /**
     * f7查询
     */
    public void beforeF7SelectProcess(BeforeF7SelectEvent beforeF7SelectEvent) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setBeforeF7SelectEvent(beforeF7SelectEvent);
        // The handler appends its filters to the event's custom filter list, which this plugin
        // passes on unchanged.
        ExtPluginFactory.executeExtplugin(SrcMaterialEndBeforeF7Select.class.getSimpleName(), context,
                true, SrcMaterialEndBeforeF7Select.class.getName());
    }
    
    /**
     * 获取流标
     */
    public void createEntryProcess(BeforeDoOperationEventArgs args) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        // The operation args are stored in the context, although SrcMaterialEndCreateEntry reads
        // only the view from it.
        context.setBeforeDoOperationEventArgs(args);
        ExtPluginFactory.executeExtplugin(SrcMaterialEndCreateEntry.class.getSimpleName(), context, true,
                SrcMaterialEndCreateEntry.class.getName());
    }

}
