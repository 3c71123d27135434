/*
 * Declares the one hook that builds a project's bidding context, resolved through
 * SrcVieFactory.getSrcVieInitContext.
 */
package kd.scm.src.common.vie;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.vie.PdsVieContext;

/**
 * 竞价上下文初始化：按寻源项目建立竞价上下文，供竞价启动后的倒计时等使用。
 * 以本接口简单类名注册扩展，未注册时用 {@link SrcVieFactory} 的标准实现。
 */
public interface ISrcVieInitContext extends IExtendPlugin {

    PdsVieContext createVieContext(long projectId);
}
