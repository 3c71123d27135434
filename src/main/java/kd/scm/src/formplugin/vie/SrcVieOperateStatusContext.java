package kd.scm.src.formplugin.vie;

import java.io.Serializable;

import kd.bos.form.IFormView;

/**
 * 竞价操作状态上下文
 * <p>
 * Carries the state of a bidding bill (a negotiation bill, or the project's compete bill) to the
 * {@link ISrcVieOperateStatus} rules, and their answers back: for each of the three bidding
 * operations (bid settings, bid start, bid hall) whether it is allowed, with the message to show
 * when it is not. {@link SrcVieUtils#getContextInstance()} makes it through the extension factory,
 * so an extension may hand out a subclass.
 */
public class SrcVieOperateStatusContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient IFormView view;

    /** The operation (toolbar item) being checked; null when only visibility is worked out. */
    private String opKey;

    private long billId;

    private long projectId;

    private String billStatus;

    private String bizStatus;

    /** The project's bidding status (报名中, 竞价准备中, 竞价中 ...). */
    private String bidStatus;

    /** The project's bid-opening status. */
    private String openStatus;

    /** Number of the project's sourcing type. */
    private String sourceType;

    private long srctypeId;

    private String negotiateType;

    /** Whether the project publishes bidding (isviepublish). */
    private boolean viePublish;

    private boolean vieAgain;

    private String vieAgainMsg;

    private boolean bidStart;

    private String bidStartMsg;

    private boolean vieHall;

    private String vieHallMsg;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public String getBidStatus() {
        return bidStatus;
    }

    public void setBidStatus(String bidStatus) {
        this.bidStatus = bidStatus;
    }

    public String getOpenStatus() {
        return openStatus;
    }

    public void setOpenStatus(String openStatus) {
        this.openStatus = openStatus;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public long getSrctypeId() {
        return srctypeId;
    }

    public void setSrctypeId(long srctypeId) {
        this.srctypeId = srctypeId;
    }

    public String getNegotiateType() {
        return negotiateType;
    }

    public void setNegotiateType(String negotiateType) {
        this.negotiateType = negotiateType;
    }

    public boolean isViePublish() {
        return viePublish;
    }

    public void setViePublish(boolean viePublish) {
        this.viePublish = viePublish;
    }

    /** Whether bid settings (竞价设置) are allowed. */
    public boolean isVieAgain() {
        return vieAgain;
    }

    public void setVieAgain(boolean vieAgain) {
        this.vieAgain = vieAgain;
    }

    /** Why bid settings are refused; null when they are allowed. */
    public String getVieAgainMsg() {
        return vieAgainMsg;
    }

    public void setVieAgainMsg(String vieAgainMsg) {
        this.vieAgainMsg = vieAgainMsg;
    }

    /** Whether the bid may be started (竞价启动). */
    public boolean isBidStart() {
        return bidStart;
    }

    public void setBidStart(boolean bidStart) {
        this.bidStart = bidStart;
    }

    /** Why the bid start is refused; null when it is allowed. */
    public String getBidStartMsg() {
        return bidStartMsg;
    }

    public void setBidStartMsg(String bidStartMsg) {
        this.bidStartMsg = bidStartMsg;
    }

    /** Whether the bid hall (竞价大厅) may be entered. */
    public boolean isVieHall() {
        return vieHall;
    }

    public void setVieHall(boolean vieHall) {
        this.vieHall = vieHall;
    }

    /** Why the bid hall is refused; null when it is allowed. */
    public String getVieHallMsg() {
        return vieHallMsg;
    }

    public void setVieHallMsg(String vieHallMsg) {
        this.vieHallMsg = vieHallMsg;
    }
}
