/*
 * Extension point that lets plug-ins post-process a newly built re-bid bill.
 */
package kd.scm.src.formplugin.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 竞价再次确价处理
 *
 */

@SdkPublic
public interface ISrcVieAgainConfirmHandler extends IExtendPlugin {
	public void process(DynamicObject billObj);
}
