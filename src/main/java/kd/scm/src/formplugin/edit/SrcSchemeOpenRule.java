/*
 * When the indexrule operation runs and SrcScoreUtil.verifyValueType accepts the view, the first
 * selected row of entryentity is opened in the src_schemerule page as a modal dialog, with its row
 * index, entry id and index library id. When that page closes, the callback tagged indexrule
 * writes the returned rule text and maximum score back into this form, or clears them when no rule
 * text comes back.
 */
package kd.scm.src.formplugin.edit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcScoreUtil;

/**
 * 评审方案指标规则触发类
 */
public class SrcSchemeOpenRule extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // verifyValueType is only evaluated for the indexrule operation, because && short-circuits
        // on the operation key check.
        if ("indexrule".equals(opKey) && SrcScoreUtil.verifyValueType(getView())) {//判断值类型是否为空
            openSchemeRuleEdit();
        }
    }

    private void openSchemeRuleEdit() {
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        // With no selected row nothing opens, and when several rows are selected only the first
        // one is used.
        if (selectRows.length > 0) {
            DynamicObject entryObj = getModel().getEntryRowEntity("entryentity", selectRows[0]);
            // An unsaved row has id 0, so a primary key is assigned here and the child page
            // receives a real entryid to store its rule rows under.
            if (entryObj.getLong("id") == 0) {
                ORM.create().setPrimaryKey(entryObj);
            }

            // The child page reads the parent row at this index from entryentity, so the index
            // must still match the row order when that page opens.
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put("index", selectRows[0]);
            paramMap.put("entryid", entryObj.getPkValue());
            paramMap.put("indexlib", entryObj.getLong("indexlib.id"));
            OpenFormUtils.openDynamicPage(getView(), "src_schemerule", ShowType.Modal, paramMap,
                new CloseCallBack(this, "indexrule"));
        }
    }

    /**
     * 监听返回代码
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id must match the CloseCallBack created in openSchemeRuleEdit, and when the
        // child page returns no data the fields stay unchanged.
        if ((null != evt.getReturnData()) && StringUtils.equals("indexrule", evt.getActionId())) {
            // 设置指标规则描述
            setIndexRuleText(evt);
        }
    }

    private void setIndexRuleText(ClosedCallBackEvent evt) {
        // The indexrule and maxvalue keys are the keys that SrcSchemeRuleEdit.saveIndexRule puts
        // into its return map.
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        String indexRule = PdsCommonUtils.object2String(returnData.get("indexrule"), null);
        // Returned rule text marks the row as opinion scored and takes the highest item score.
        // With no text, the rule text and score are cleared and the flag is set to "0".
        if (null != indexRule) {
            getModel().setValue("indexrule", indexRule);
            getModel().setValue("isopinion", "1");
            getModel().setValue("score", returnData.get("maxvalue"));
        } else {
            getModel().setValue("indexrule", null);
            getModel().setValue("isopinion", "0");
            getModel().setValue("score", null);
        }
    }

}
