/*
 * Extension point that fills a shared context with bidding operation states for list and edit
 * forms.
 */
package kd.scm.src.formplugin.vie;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 竞价操作状态控制
 *
 */
@SdkPublic
public interface ISrcVieOperateStatus extends IExtendPlugin{
	public void getListVieOperateStatus(SrcVieOperateStatusContext context);
	
	public void getEditVieOperateStatus(SrcVieOperateStatusContext context);

}
