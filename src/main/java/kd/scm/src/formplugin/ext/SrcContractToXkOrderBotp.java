/*
 * Opens the common conversion-rule dialog (pbd_common_botp) for pushing "request" to "order". It
 * runs only when ApiConfigUtil.hasXKScmConfig() is true. The dialog's caption depends on the
 * "source" value in the page cache. The dialog's "customParams" come from getBillIdInfo, which
 * gathers source bill and entry IDs from rows whose reqsource is "2". When there are none, it
 * supplies a default rule item instead. The dialog reports back to the calling plugin under the
 * callback key "botpList".
 */
package kd.scm.src.formplugin.ext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pds.common.util.ListSelectUtils;

public class SrcContractToXkOrderBotp {

    /**
     * XK需求来源
     */
    private static final String REQ_SOURCE_XK = "2";

    /**
     * 默认转单规则
     */
    private static final String DEFAULT_BOTP_RULE = "XH";

    /**
     * 查询字段
     */
    private static final String SELECT_FIELDS = "id,"
            + "entryentity.reqsource reqsource,"
            + "entryentity.sourcebillid sourcebillid,"
            + "entryentity.sourceentryid sourceentryid";

    public void openBotp(IFormPlugin plugin, IFormView view) {
        // Without that configuration the method does nothing, and no dialog opens.
        if (ApiConfigUtil.hasXKScmConfig()) {
            openBotpListPage("request", "order", plugin, view);
        }
    }

    protected void openBotpListPage(String sourceEntity, String targetEntity, IFormPlugin plugin, IFormView view) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("pbd_common_botp");
        // 源单与目标单标识
        formShowParameter.setCustomParam("sourceentity", sourceEntity);
        formShowParameter.setCustomParam("targetentity", targetEntity);
        //根据来源设置不同的名称
        String source = view.getPageCache().get("source");
        switch (source) {
            case "1":
                // 寻源申请
                formShowParameter.setCustomParam("sourceentityname", ResManager.loadKDString("寻源申请",
                        "SrcContractToXkOrderBotp_2", "scm-src-formplugin",
                        new Object[0]));
                break;
            case "3":
                // 项目立项
                formShowParameter.setCustomParam("sourceentityname", ResManager.loadKDString("项目立项",
                        "SrcContractToXkOrderBotp_3", "scm-src-formplugin",
                        new Object[0]));
                break;
            case "4":
                formShowParameter.setCustomParam("sourceentityname", ResManager.loadKDString("项目启动",
                        "SrcContractToXkOrderBotp_4", "scm-src-formplugin",
                        new Object[0]));
                break;
            // Any value other than "1", "3" or "4" gets the purchase request caption.
            default:
                // 采购申请
                formShowParameter.setCustomParam("sourceentityname", ResManager.loadKDString("采购申请",
                        "SrcContractToXkOrderBotp_5", "scm-src-formplugin",
                        new Object[0]));
                break;
        }

        formShowParameter.setCustomParam("targetentityname", ResManager.loadKDString("采购订单",
                "SrcContractToXkOrderBotp_0", "scm-src-formplugin",
                new Object[0]));

        // This passes the field name replenishtype under the "invisible" key of the dialog.
        formShowParameter.setCustomParam("invisible", Collections.singletonList("replenishtype"));
        formShowParameter.setCustomParam("customParams", getBillIdInfo(view));
        // The plugin is notified when the dialog closes, with "botpList" as the action key to
        // match on.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "botpList"));
        view.showForm(formShowParameter);
    }

    /**
     * 获取下推所需的源单及分录ID信息
     */
    public Map<String, Object> getBillIdInfo(IFormView view) {
        // This mode flag is the page cache string "1", not the Boolean "isList" parameter the
        // validators read.
        String isList = view.getPageCache().get("isList");
        DynamicObjectCollection rows = null;
        if ("1".equals(isList)) {
            // In list mode the selected entries are re-read from src_contract, so the rows carry
            // the reqsource, sourcebillid and sourceentryid aliases from SELECT_FIELDS.
            Set<Long> entryIdsSet = ListSelectUtils.getListSelectEntryPrimaryKeys(view);
            QFilter filter = new QFilter("entryentity.id", "in", entryIdsSet);
            rows = getSourceCols(filter);
        } else {
            rows = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        }
        Set<String> billIdSet = new HashSet<>();
        Set<String> sourceEntryIdSet = new HashSet<>();
        for (DynamicObject entry : rows) {
            // A null reqsource becomes the text "null" and is skipped like any value other than
            // "2".
            String reqsource = String.valueOf(entry.get("reqsource"));
            if (!REQ_SOURCE_XK.equals(reqsource)) {
                continue;
            }
            String srcBillId = String.valueOf(entry.get("sourcebillid"));
            String sourceEntryId = String.valueOf(entry.get("sourceentryid"));
            // Sets drop duplicates, so several contract entries from one source bill yield a
            // single billId.
            if (StringUtils.isNotEmpty(srcBillId)) {
                billIdSet.add(srcBillId);
            }
            if (StringUtils.isNotEmpty(sourceEntryId)) {
                sourceEntryIdSet.add(sourceEntryId);
            }
        }
        Map<String, Object> dataMap = new HashMap<>(4);
        // If no row has reqsource "2", only "botprule" is set, to a combo item with value "XH".
        // Otherwise only "billId" and "entryId" are set, never both kinds of key.
        if (billIdSet.isEmpty()) {
            ComboItem ruleItem = new ComboItem();
            ruleItem.setValue(DEFAULT_BOTP_RULE);
            ruleItem.setCaption(new LocaleString(ResManager.loadKDString("下推采购订单", "SrcContractToXkOrderBotp_1",
                    "scm-src-formplugin", new Object[0])));
            dataMap.put("botprule", ruleItem);
        } else {
            dataMap.put("billId", billIdSet);

            dataMap.put("entryId", sourceEntryIdSet);
        }
        return dataMap;
    }

    /**
     * 查询明细行，转单用
     */
    public DynamicObjectCollection getSourceCols(QFilter qFilter) {
        // The result holds plain query rows, not full entities, which is enough for reading the
        // three aliased entry fields.
        return QueryServiceHelper.query("src_contract",
                SELECT_FIELDS, qFilter.toArray());
    }

}
