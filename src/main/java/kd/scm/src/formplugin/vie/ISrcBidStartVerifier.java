/*
 * Contract for a check on whether bidding may start for a project.
 */
package kd.scm.src.formplugin.vie;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 用来判断项目是否能开启竞价
 *
 */

@SdkPublic
public interface ISrcBidStartVerifier extends Serializable {

	public String verify(long projectId);
}
