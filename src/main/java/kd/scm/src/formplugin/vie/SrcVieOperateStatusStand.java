/*
 * Works out whether three bidding actions may run for a negotiation bill or a compete bill: bid
 * setting (the "vie again" flag), bid start, and entering the bidding hall. Each action gets a
 * flag and a message, written into the shared SrcVieOperateStatusContext. getListVieOperateStatus
 * first loads the statuses from the database into the context, then hands off to
 * getEditVieOperateStatus. That method runs its checks in a fixed order: source and negotiate
 * type, negotiation bill state, open status, and finally bid status. The first check that applies
 * sets all three flags and ends the evaluation.
 */
package kd.scm.src.formplugin.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.enums.SrcVieStatusEnums;

public class SrcVieOperateStatusStand implements ISrcVieOperateStatus {

    private static final long serialVersionUID = 1L;

    @Override
    public void getListVieOperateStatus(SrcVieOperateStatusContext context) {
        // On a negotiation bill the row is found by the form's own primary key, and the
        // project-level fields are reached through the "project." prefix in the selected field
        // list.
        if ("src_negotiatebill".equals(context.getView().getEntityId())) {
            QFilter qfilter = new QFilter("id", "=", context.getView().getModel().getDataEntity().getPkValue());
            DynamicObject negotiateBillObj = QueryServiceHelper.queryOne("src_negotiatebill",
                    "project.isviepublish,project.bidstatus,project.sourcetype.number,negotiatetype,billstatus,bizstatus,project.openstatus",
                    qfilter.toArray());
            context.setBillStatus(negotiateBillObj.getString("billstatus"));
            context.setBizStatus(negotiateBillObj.getString("bizstatus"));
            context.setBidStatus(negotiateBillObj.getString("project.bidstatus"));
            context.setOpenStatus(negotiateBillObj.getString("project.openstatus"));
            context.setSourceType(negotiateBillObj.getString("project.sourcetype.number"));
            context.setNegotiateType(negotiateBillObj.getString("negotiatetype"));
            context.setViePublish(negotiateBillObj.getBoolean("project.isviepublish"));
        } else {
            // On a compete bill the row is found by the context's project id, not by the view's
            // key, so the caller must have set that id before calling.
            QFilter qfilter = new QFilter("id", "=", context.getProjectId());
            DynamicObject competeBillObj = QueryServiceHelper.queryOne("src_competebill",
                    "isviepublish,bidstatus,sourcetype.number,billstatus,bizstatus,openstatus",
                    qfilter.toArray());
            context.setBillStatus(competeBillObj.getString("billstatus"));
            context.setBizStatus(competeBillObj.getString("bizstatus"));
            context.setBidStatus(competeBillObj.getString("bidstatus"));
            context.setOpenStatus(competeBillObj.getString("openstatus"));
            context.setSourceType(competeBillObj.getString("sourcetype.number"));
            // The compete bill query selects no negotiatetype, so the online-vie value is filled
            // in. This makes the negotiate-type condition of the first check false, so a compete
            // bill can never fail that check.
            context.setNegotiateType(SrcNegotiatetypeEnums.ONLINE_VIE.getValue());
            context.setViePublish(competeBillObj.getBoolean("isviepublish"));
        }
        getEditVieOperateStatus(context);
    }

    @Override
    public void getEditVieOperateStatus(SrcVieOperateStatusContext context) {
        // Rejection needs all three conditions at once: the source type is neither vie nor
        // electronic auction, the negotiate type is not online vie, and the project is not
        // vie-published. For example, a source type outside the two with vie-published set to true
        // passes on to the next checks.
        if (!SourceTypeEnums.getValues(new String[] {SourceTypeEnums.VIE.getValue(), SourceTypeEnums.ELECTRONIC_AUCTION.getValue()} )
                .contains(context.getSourceType())
                && !SrcNegotiatetypeEnums.ONLINE_VIE.getValue().equals(context.getNegotiateType())
                && !context.isViePublish()) {
            // 非电子竞价或电子拍卖，不允许进行竞价
            setContextVieAgain(context, false, ResManager.loadKDString("该寻源方式非电子竞价或电子拍卖，不允许进行此操作。", "SrcVieOperateStatusStand_0", "scm-src-formplugin", new Object[0]));
            setContextBidStart(context, false, ResManager.loadKDString("该寻源方式非电子竞价或电子拍卖，不允许进行此操作。", "SrcVieOperateStatusStand_0", "scm-src-formplugin", new Object[0]));
            setContextVieHall(context, false, ResManager.loadKDString("该寻源方式非电子竞价或电子拍卖，不允许进行此操作。", "SrcVieOperateStatusStand_0", "scm-src-formplugin", new Object[0]));
            return;
        } else if ("src_negotiatebill".equals(context.getView().getEntityId())
                && (!ProcessStatusEnums.PROCESSED.getValue().equals(context.getBizStatus())
                        || !"4".equals(context.getNegotiateType()))) {
            // 该议价单未发送供应商
            setContextVieAgain(context, false, ResManager.loadKDString("该议价单未发送供应商，不允许进行竞价设置。", "SrcVieOperateStatusStand_1", "scm-src-formplugin", new Object[0]));
            // This branch applies only to a negotiation bill whose bizstatus is not processed or
            // whose negotiatetype is not "4". All three actions are denied here.
            setContextBidStart(context, false, ResManager.loadKDString("该议价单未发送供应商，不允许进行竞价启动。", "SrcVieOperateStatusStand_2", "scm-src-formplugin", new Object[0]));
            setContextVieHall(context, false, ResManager.loadKDString("该议价单未发送供应商，不允许进入竞价大厅。", "SrcVieOperateStatusStand_3", "scm-src-formplugin", new Object[0]));
            // With negotiatetype "4", the branch can only have been entered because bizstatus was
            // not processed. In that case hall entry is switched back on with a null message,
            // while bid setting and bid start stay denied.
            if ("4".equals(context.getNegotiateType())) {
                setContextVieHall(context, true, null);
            }
            return;
        } else if (StringUtils.isBlank(context.getOpenStatus())) {
            // 获取开标状态
            if ("src_negotiatebill".equals(context.getView().getEntityId())) {
                // The open status can be blank when the list path read none or the caller never
                // set one. It then falls back to the form's data entity, and a negotiation bill
                // reads it through its project.
                context.setOpenStatus(context.getView().getModel().getDataEntity().getString("project.openstatus"));
            } else {
                context.setOpenStatus(context.getView().getModel().getDataEntity().getString("openstatus"));
            }
        }
        // This check runs whether or not the fallback above filled the open status. Decision,
        // archived and terminated deny bid setting and bid start but still allow the hall, and the
        // return skips the bid-status switch.
        if (BidOpenStatusEnums.DECISION.getValue().equals(context.getOpenStatus())
                || BidOpenStatusEnums.ARCHIVED.getValue().equals(context.getOpenStatus())
                || BidOpenStatusEnums.TERMINATED.getValue().equals(context.getOpenStatus())
                ) {
            //已定标、已归档、已终止
            // 该项目已定标/已归档/已终止,不允许进行竞价设置。
            setContextVieAgain(context, false, ResManager.loadKDString("该项目已定标/已归档/已终止，不允许进行竞价设置。", "SrcVieOperateStatusStand_23", "scm-src-formplugin", new Object[0]));
            setContextBidStart(context, false, ResManager.loadKDString("该项目已定标/已归档/已终止，不允许进行竞价启动。", "SrcVieOperateStatusStand_24", "scm-src-formplugin", new Object[0]));
            setContextVieHall(context, true, null);
            return;
        }
        String bidStatus = context.getBidStatus();
        // A blank bid status is replaced by the BEENEXAMINED value, so the String switch never
        // receives null, which would throw a NullPointerException.
        if (StringUtils.isBlank(context.getBidStatus())) {
            bidStatus = SrcVieStatusEnums.BEENEXAMINED.getValue();
        }
        switch (bidStatus) {
        case "A":// 报名中
            setContextVieAgain(context, false, ResManager.loadKDString("该寻源项目处于报名中，不允许进行竞价设置。", "SrcVieOperateStatusStand_4", "scm-src-formplugin", new Object[0]));
            setContextBidStart(context, false, ResManager.loadKDString("该寻源项目处于报名中，不允许进行竞价启动。", "SrcVieOperateStatusStand_5", "scm-src-formplugin", new Object[0]));
            setContextVieHall(context, false, ResManager.loadKDString("该寻源项目处于报名中，不允许进入竞价大厅。", "SrcVieOperateStatusStand_6", "scm-src-formplugin", new Object[0]));
            break;
        case "B":// 竞价准备中
            // While bidding is being prepared, bid setting and bid start are first allowed without
            // conditions.
            setContextVieAgain(context, true, null);
            setContextBidStart(context, true, null);
            // The project-level check runs only for these three operation keys. The result
            // "succed" keeps bid start allowed; any other result becomes the denial message. Other
            // operation keys keep the unconditional allowance set just above.
            if ("bidstart".equals(context.getOpKey()) || "bar_bidstart".equals(context.getOpKey()) || "tblbidstart".equals(context.getOpKey())) {
                String result = SrcVieUtils.verifyBidStart(context.getProjectId());
                if ("succed".equals(result)) {
                    setContextBidStart(context, true, null);
                } else {
                    setContextBidStart(context, false, result);
                }
            }
            setContextVieHall(context, false, ResManager.loadKDString("该寻源项目处于竞价准备中，不允许进入竞价大厅。", "SrcVieOperateStatusStand_7", "scm-src-formplugin", new Object[0]));
            break;
        case "C":// 竞价中
            setContextVieAgain(context, false, ResManager.loadKDString("该寻源项目正在竞价，不允许进行竞价设置。", "SrcVieOperateStatusStand_8", "scm-src-formplugin", new Object[0]));
            setContextBidStart(context, false, ResManager.loadKDString("该寻源项目正在竞价，不允许进行竞价启动。", "SrcVieOperateStatusStand_9", "scm-src-formplugin", new Object[0]));
            setContextVieHall(context, true, null);
            break;
        case "D":// 评标中
            // During evaluation, bid setting and the hall stay open, while bid start is refused.
            setContextVieAgain(context, true, null);
            setContextBidStart(context, false, ResManager.loadKDString("该寻源项目正在评标，不允许进行竞价启动。", "SrcVieOperateStatusStand_10", "scm-src-formplugin", new Object[0]));
            setContextVieHall(context, true, null);
            break;
        case "E":// 已定标
            setContextVieAgain(context, false, ResManager.loadKDString("该寻源项目已定标，不允许进行竞价设置。", "SrcVieOperateStatusStand_11", "scm-src-formplugin", new Object[0]));
            setContextBidStart(context, false, ResManager.loadKDString("该寻源项目已定标，不允许进行竞价启动。", "SrcVieOperateStatusStand_12", "scm-src-formplugin", new Object[0]));
            setContextVieHall(context, true, null);
            break;
        case "F":// 已执行
            setContextVieAgain(context, false, ResManager.loadKDString("该寻源项目已执行，不允许进行竞价设置。", "SrcVieOperateStatusStand_13", "scm-src-formplugin", new Object[0]));
            setContextBidStart(context, false, ResManager.loadKDString("该寻源项目已执行，不允许进行竞价启动。", "SrcVieOperateStatusStand_14", "scm-src-formplugin", new Object[0]));
            setContextVieHall(context, true, null);
            break;
        case "G":// 已终止
            setContextVieAgain(context, false, ResManager.loadKDString("该寻源项目已终止，不允许进行竞价设置。", "SrcVieOperateStatusStand_15", "scm-src-formplugin", new Object[0]));
            setContextBidStart(context, false, ResManager.loadKDString("该寻源项目已终止，不允许进行竞价启动。", "SrcVieOperateStatusStand_16", "scm-src-formplugin", new Object[0]));
            setContextVieHall(context, true, null);
            break;
        case "H":// 暂停
            setContextVieAgain(context, false, ResManager.loadKDString("该寻源项目处于暂停状态，不允许进行竞价设置。", "SrcVieOperateStatusStand_18", "scm-src-formplugin", new Object[0]));
            setContextBidStart(context, false, ResManager.loadKDString("该寻源项目处于暂停状态，不允许进行竞价启动。", "SrcVieOperateStatusStand_19", "scm-src-formplugin", new Object[0]));
            setContextVieHall(context, true, null);
            break;
        // An unrecognised status code denies bid setting and bid start but leaves hall entry
        // allowed, as most of the closed states do.
        default:
            setContextVieAgain(context, false, ResManager.loadKDString("不符合操作条件，不允许进行竞价设置。", "SrcVieOperateStatusStand_20", "scm-src-formplugin", new Object[0]));
            setContextBidStart(context, false, ResManager.loadKDString("不符合操作条件，不允许进行竞价启动。", "SrcVieOperateStatusStand_21", "scm-src-formplugin", new Object[0]));
            setContextVieHall(context, true, null);
            break;
        }
    }

    /**
     * 设置上下文竞价再次操作标识 & 提示信息
     * @param context
     * @param isSucced 是否成功
     * @param message 提示信息
     */
    private void setContextVieAgain(SrcVieOperateStatusContext context, Boolean isSucced, String message) {
        // The flag and the message are written together. A later call therefore overwrites both,
        // and passing null with true clears any message left by an earlier denial.
        context.setVieAgain(isSucced);
        context.setVieAgainMsg(message);
    }

    /**
     * 设置上下文竞价启动标识 & 提示信息
     * @param context
     * @param isSucced 是否成功
     * @param message 提示信息
     */
    private void setContextBidStart(SrcVieOperateStatusContext context, Boolean isSucced, String message) {
        // Called twice in the preparing state, so the verification result replaces the earlier
        // unconditional allowance.
        context.setBidStart(isSucced);
        context.setBidStartMsg(message);
    }

    /**
     * 设置上下文竞价大厅标识 & 提示信息
     * @param context
     * @param isSucced 是否成功
     * @param message 提示信息
     */
    private void setContextVieHall(SrcVieOperateStatusContext context, Boolean isSucced, String message) {
        // In the negotiation-bill branch this is called twice, and the second call with null
        // overrides the denial message.
        context.setVieHall(isSucced);
        context.setVieHallMsg(message);
    }
}
