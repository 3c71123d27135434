/*
 * Builds and maintains the entry grid of a scheme-change child form from the bid-open or aptitude
 * configuration of the project held by its parent view. The parent's template number selects which
 * configuration component is read. createEntryEntity copies that component's rows into entryentity
 * and records the template number in schtemplate, so beforeBindData can rebuild the grid when the
 * parent's template has changed since. beforeF7Select narrows the newscheme and newscorer pickers
 * using the same project and template and the currently selected row, so nothing here acts without
 * a parent view holding a project.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.expertfilter.expertfilter.ExpertFilterUtils;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;
import kd.scm.src.common.util.SrcSchemeChgUtils;

/**
 * 报价方案变更
 */
public class SrcBidSchemeChgEdit extends AbstractBillPlugIn implements BeforeF7SelectListener  {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill always gets its grid filled straight away. createEntryEntity itself returns
        // quietly when there is no parent view or no project.
        createEntryEntity();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = SrcBidChangeUtil.getParentView(this.getView());
        if(null == parentView){
            return;
        }

        Object templateObj = this.getView().getParentView().getModel().getValue("template");
        String templateNumber = SrcSchemeChgUtils.getTemplateNumber(templateObj);
        String schtemplateNumber = this.getModel().getDataEntity().getString("schtemplate");
        // schtemplate holds the template number used when the grid was last built. A mismatch
        // means the parent's template was changed since then, so the rows are rebuilt from the new
        // template's configuration; when the numbers match, the saved rows are kept as they are.
        if(!templateNumber.equals(schtemplateNumber)){
            createEntryEntity();
        }
    }

    /**
     * Replaces every row of entryentity with rows taken from the project's configuration
     * component. Each new row keeps the source row id in srcentryid and gets its scorer value
     * through PdsCommonUtils.cloneCols.
     */
    private void createEntryEntity(){
        IFormView parentView = SrcBidChangeUtil.getParentView(this.getView());
        if(null == parentView){
            return;
        }

        DynamicObject projectObj = parentView.getModel().getDataEntity().getDynamicObject("project");
        if(null == projectObj){
            return;
        }

        DynamicObject schemeConfigObj = null;
        Object templateObj = parentView.getModel().getValue("template");
        String templateNumber = SrcSchemeChgUtils.getTemplateNumber(templateObj);
        // Written before the configuration lookup, so schtemplate reflects the parent's template
        // even when no configuration is found and the grid is left untouched.
        this.getModel().setValue("schtemplate", templateNumber);

        String config = null;
        // Each known template number maps to one configuration component. A number matching none
        // of them leaves config null.
        if ("SYS099".equals(templateNumber)) {
            config = "src_aptitudeconfig";
        }
        if ("SYS100".equals(templateNumber)) {
            config = "src_aptitudeconfig2";
        }
        if ("SYS101".equals(templateNumber)) {
            config = "src_bidopen_config";
        }
        schemeConfigObj = TemplateUtil.getComponentData(String.valueOf(projectObj.getLong("id")), config);
        if(null == schemeConfigObj){
            return;
        }

        //是否允许唱标打分
        String isBizScore = null;
        // Only the SYS101 configuration is read for isbizscore. For the other templates isBizScore
        // stays null, which keeps every B row in the loop below.
        if ("SYS101".equals(templateNumber)) {
            isBizScore = schemeConfigObj.getString("isbizscore");
        }


        DynamicObjectCollection entryentity = schemeConfigObj.getDynamicObjectCollection("entryentity");

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Old rows are deleted first, so a rebuild never appends to the previous grid.
        model.deleteEntryData("entryentity");

        // i counts kept rows only, so row indexes and seq stay contiguous even when rows are
        // skipped.
        int i = 0;//索引
        TableValueSetter ts = new TableValueSetter(new String[0]);
        for(DynamicObject entry : entryentity){
            Object entrystatus = entry.get("entrystatus");
            Object indexType =entry.get("indextype.number");
            boolean flag = true;
            if("B".equals(entrystatus)){//唱标打分
                // Rows are kept unless isBizScore is exactly "false". In that case only B rows
                // whose index type number is SYS002 are dropped, and rows of any other status are
                // always kept. Example: source rows X (status A), Y (status B, SYS002) and Z
                // (status B, another type) with isbizscore "false" give two rows: X at index 0
                // with seq 1 and Z at index 1 with seq 2.
                if (!Objects.nonNull(isBizScore) || !"false".equals(isBizScore)){
                    flag = true;
                }else{
                    // 不允许唱标打分时跳过 SYS002 指标
                    flag = !"SYS002".equals(indexType);
                }
            }
            if (flag){
                ts.set("package", entry.get("package.id"), i);
                ts.set("indextype", entry.get("indextype.id"), i);
                ts.set("weight", entry.get("weight"), i);
                ts.set("scheme", entry.get("scheme.id"), i);
                ts.set("srcentryid", entry.get("id"), i);
                ts.set("scorer", PdsCommonUtils.cloneCols(entry,"scorer"), i);
                // seq is 1-based, while the setter index is 0-based.
                ts.set("seq", i+1, i);
                i++;
            }
        }

        // All kept rows are created in a single batch call after the loop.
        model.batchCreateNewEntryRow("entryentity",ts);

    }

    @Override
    public void registerListener(EventObject e) {
        // The same listener is attached to three base-data fields, but beforeF7Select only acts on
        // newscheme and newscorer, so an indextype selection goes through the default case
        // unchanged. Each control is null-checked before the listener is attached.
        BasedataEdit indexType = this.getView().getControl("indextype");
        if(null != indexType){
            indexType.addBeforeF7SelectListener(this);
        }
        BasedataEdit newScheme = this.getView().getControl("newscheme");
        if(null != newScheme){
            newScheme.addBeforeF7SelectListener(this);
        }
        BasedataEdit scorer = this.getView().getControl("newscorer");
        if (scorer != null){
            scorer.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IFormView parentView = this.getView().getParentView();
        if(null == parentView){
            return;
        }
        String key = evt.getProperty().getName();
        // The picker is opened from a field in the current entryentity row, so this index
        // identifies the row whose index type and scheme drive the newscheme filter.
        int currIndex = this.getModel().getEntryCurrentRowIndex("entryentity");

        DynamicObject chgObj = parentView.getModel().getDataEntity();
        DynamicObject project = chgObj.getDynamicObject("project");
        if(null == project){
            return;
        }

        switch (key){
            case "newscheme":
                Map<String,Object> paramMap = new HashMap<>(1);

                Object templateObj = parentView.getModel().getValue("template");
                String templateNumber = SrcSchemeChgUtils.getTemplateNumber(templateObj);

                String config = null;
                String schemeType = null;
                // Scheme type "2" goes with both aptitude templates and "1" goes with SYS101. For
                // SYS101 the bid-open configuration also supplies scoretype and scoremethod for
                // the filter.
                if ("SYS099".equals(templateNumber)) {
                    schemeType = "2";
                    config = "src_aptitudeconfig";
                }
                if ("SYS100".equals(templateNumber)) {
                    schemeType = "2";
                    config = "src_aptitudeconfig2";
                }
                if ("SYS101".equals(templateNumber)) {
                    schemeType = "1";
                    config = "src_bidopen_config";
                    DynamicObject bidopenConfigObj = TemplateUtil.getComponentData(String.valueOf(project.getLong("id")), "src_bidopen_config");
                    if(null != bidopenConfigObj){
                        paramMap.put("scoretype",bidopenConfigObj.getString("scoretype"));
                        paramMap.put("scoremethod",bidopenConfigObj.getString("scoremethod"));
                    }
                }

                long indexTypeId = this.getModel().getEntryRowEntity("entryentity", currIndex).getLong("indextype.id");
                paramMap.put("indextypeid",indexTypeId);
                long schemeId = this.getModel().getEntryRowEntity("entryentity", currIndex).getLong("scheme.id");
                ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
                // Excludes the row's current scheme, so the picker offers only a different one.
                // This list filter is set before SchemeFilterUtils receives the event together
                // with the project, config and parameters.
                QFilter qFilter = new QFilter("id", "not in", schemeId);
                showParameter.getListFilterParameter().setFilter(qFilter);
                paramMap.put("schemetype",schemeType);

                SchemeFilterUtils.setSchemeF7Filter(evt,project,config,paramMap);

                break;
            case "newscorer"://专家
                // Expert filtering is done by ExpertFilterUtils from the view and event alone,
                // without the project or row data read above.
                ExpertFilterUtils.setExpertF7Filter(this.getView(), evt);
                break;
            default:
                break;
        }
    }
}
