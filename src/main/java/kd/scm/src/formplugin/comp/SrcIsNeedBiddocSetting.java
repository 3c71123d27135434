/*
 * Controls how bid documents are handled on a row grid opened from a parent bill. After data
 * binding it reads the need-bid-document flag from the parent bill. When that flag is set, it
 * hides the row-level flag. When it is not set, it shows the flag, makes it read-only under most
 * parents and drops the mandatory marks on the upload fields. On submit under a tender bill whose
 * own flag is off, it blocks the operation when any non-invalid row needs a bid document but has
 * no pack file name, and names those rows.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

@SuppressWarnings("unchecked")
public class SrcIsNeedBiddocSetting extends AbstractBillPlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 设置是否需要投标文件
		setIsNeedBiddoc();
	}

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
        case "submit":
        	// A true result means the cancel message is already set on the event, so the submit is
        	// cancelled and nothing else runs.
        	if (this.checkBidTndDoc(args)) { // 判断投标条目中投标文件是否按要求上传
        		args.setCancel(true);
        		return;
        	}
        	break;
        default:
        	break;
        }
    }
	
	/**
	 * 校验需要标书的行是否已上传标书
	 * @param evt
	 * @return 存在未上传标书的行时返回true
	 */
	@SuppressWarnings("unchecked")
	private boolean checkBidTndDoc(BeforeDoOperationEventArgs evt) {
		IFormView parentView = getView().getParentView();
		if (Objects.isNull(parentView)) {
			return false;
		}
		
		String parentkey = parentView.getEntityId();
		
		// 控制只适用招投标表单界面
		if (!StringUtils.equals("tnd_tenderbill", parentkey)) {
			return false;
		}
		
		DynamicObject billObj = (DynamicObject) parentView.getModel().getDataEntity();
		if (billObj == null) {
			return false;
		}
		
		Boolean isneedbiddoc = billObj.getBoolean("isneedbiddoc");
		// When the parent tender bill itself is flagged, the rows are not checked and submit goes
		// ahead.
		if (isneedbiddoc) {
			return false;
		}
		
		// 第几行
		DynamicObjectCollection rows = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		if (rows == null || rows.size() == 0) {
			return false;
		}
		
		// Index is the 1-based row number shown to the user. It is advanced for every row, skipped
		// invalid ones included, so numbers match grid positions. Example: row 2 and row 4 lack
		// files and row 3 is invalid, giving "2,4".
		int index = 1;
		StringBuilder sb = new StringBuilder();
		for (DynamicObject row : rows) {
			// 需要标书并且投标文件包名称长度为0的
			if (row.getBoolean("isneedbiddoc") && row.getString("packfilename").length() == 0) {
				String entryStatus = row.getString("entrystatus");
				if (Objects.equals(entryStatus, ProjectStatusEnums.INVALID.getValue())) {
					index ++; 
					continue;
				}
				if (sb.length() == 0){
					sb = sb.append(index);
				} else {
					sb = sb.append(',').append(index);
				}
			}
			index ++;
		}
		
		// The collected row list fills the %1$s slot of the localized message, e.g. rows "2,4".
		if (sb.length() > 0) {
			evt.setCancelMessage(String.format(ResManager.loadKDString("第%1$s行需要上传标书，请上传后操作。",
					"SrcIsNeedBiddocSetting_1", "scm-src-formplugin", new Object[0]), sb));
			return true;
		}
		
		return false;
	}
	
	/**
	 * 是否需要标书
	 */
	private void setIsNeedBiddoc() {
		// 找到管理管理设置标书功能的父界面，
		IFormView parentView = getView().getParentView();
		if (Objects.isNull(parentView)) {
			return;
		}
		
		// 投标文件查看界面暂时不需要此功能
		if ("src_bidassess_doc".equals(getView().getEntityId()) ||
				"src_biddoc_chg".equals(getView().getEntityId())) {
			return;
		}
		
		String parentkey = parentView.getEntityId();
		DynamicObject billObj = (DynamicObject) parentView.getModel().getDataEntity();
		if (billObj == null) {
			return;
		}
		// Bills listed by PdsCommonUtils.getNotProjectBill carry the flag directly; other bills
		// read it through their srctype. Any exception while reading the flag is treated as not
		// needed.
		boolean isneedbiddoc = true;
		try{
			if (PdsCommonUtils.getNotProjectBill().contains(parentkey)) {
				isneedbiddoc = billObj.getBoolean("isneedbiddoc");
			} else {
				isneedbiddoc = billObj.getBoolean("srctype.isneedbiddoc");
			}
		}catch(Exception e){
			isneedbiddoc = false;
		}
		
		if (isneedbiddoc) { // 不提供该功能
			
			// The hidden isneedbiddoc_p field is set to true so rows record that bid documents are
			// required.
			this.getView().setVisible(Boolean.FALSE, new String[]{"isneedbiddoc"});
			this.getView().getModel().setValue("isneedbiddoc_p", Boolean.TRUE);
		} else {
			
			this.getView().setVisible(Boolean.TRUE, new String[]{"isneedbiddoc"});
			if (!(StringUtils.equals("src_project", parentkey)) && !(StringUtils.equals("src_biddoc", parentkey)) && !(StringUtils.equals("src_bidpublish", parentkey))) { // 其他父界面下设置是否需要标书只读
				this.getView().setEnable(Boolean.FALSE, -1, new String[]{"isneedbiddoc"});
			}
			((ComboEdit)((Object) getControl("packfiletype"))).setMustInput(false);
			((TextEdit)(Object)getControl("packfilename")).setMustInput(false);
			((AttachmentEdit)((Object) getControl("bidattach"))).setMustInput(false);
		}
	}
}
