/*
 * Fills a score entry row from a rule picked in a selection list. Clicking the value control opens
 * the picker through SrcScoreUtil, passing this plugin's name and the control key. When the picker
 * closes with data under action id src_schemerulef7 or src_indexentryf7, setScoreValue queries
 * that same entity and copies the item text, the score bounds and the score into the current
 * score_entry row.
 */
package kd.scm.src.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.src.common.util.SrcScoreUtil;

public class SrcScoreAssistGetValue extends AbstractFormPlugin {
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"value"});
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("value", source.getKey())) {
            SrcScoreUtil.openSchemeRuleF7(this.getView(), this.getPluginName(), source.getKey());
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // With no returned data, or with any other action id, the row is left unchanged; the
        // action id is also the entity that setScoreValue queries.
        if (evt.getReturnData() != null && 
                (StringUtils.equals("src_schemerulef7", evt.getActionId()) ||
                        StringUtils.equals("src_indexentryf7", evt.getActionId()))) {
            setScoreValue(evt);
        }
    }
    
    private void setScoreValue(ClosedCallBackEvent evt) {
        ListSelectedRowCollection selectCollections =
                (ListSelectedRowCollection) evt.getReturnData();
        // Collects the ids of the selected rows, but queryOne returns a single record, so when
        // several rows are selected only one of them is applied.
        Set<Long> idSet = new HashSet<>(selectCollections.size());
        for (ListSelectedRow row : selectCollections) {
            idSet.add((Long)row.getPrimaryKeyValue());
        }
       // The target is the current row of score_entry; its index item's isopinion flag decides
       // whether the min and max score bounds are copied as well.
       int index = this.getModel().getEntryCurrentRowIndex("score_entry");
       boolean isopinion = this.getModel().getEntryRowEntity("score_entry", index).getBoolean("index.isopinion");
       QFilter idFilter = new QFilter("id","in",idSet);
       DynamicObject ruleObj = QueryServiceHelper.queryOne(evt.getActionId(), "item,itemscore,itemminscore,itemmaxscore", idFilter.toArray());
        // If no record matches the ids, the row is left as it was.
        if(null != ruleObj){
            // Writes between beginInit and endInit are made as initialization and do not fire
            // field-change handling, so the view is refreshed for the row explicitly afterwards.
            this.getModel().beginInit();
            this.getModel().setValue("note", ruleObj.get("item"), index);
            if(isopinion){
                this.getModel().setValue("itemminscore", ruleObj.get("itemminscore"),index);
                this.getModel().setValue("itemmaxscore", ruleObj.get("itemmaxscore"), index);
            }
            this.getModel().setValue("scorerscored",Boolean.valueOf(true),index);
            this.getModel().endInit();
            this.getView().updateView("score_entry",index);
            // value is set after endInit so that its change handling does run; the score is scaled
            // to two decimals, e.g. 5 becomes 5.00.
            this.getModel().setValue("value", ruleObj.getBigDecimal("itemscore").setScale(2), index);
        }
    }
    
}
