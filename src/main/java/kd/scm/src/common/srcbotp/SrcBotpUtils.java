/*
 * Builds the push arguments for converting one sourcing bill into another. They carry the source
 * and target entity and the selected rows, skip the push-right check, save the target
 * automatically and request a conversion report.
 */
package kd.scm.src.common.srcbotp;

import java.util.List;

import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 寻源单据下推（单据转换）的公共参数。
 */
public class SrcBotpUtils {

    /**
     * 下推参数：源单、目标单、所选行，不校验下推权限，自动保存目标单（调用方随后按 id 加载、提交、审核），生成转换报告。
     *
     * @param selectedRows 所选源单行（单据或分录）
     * @param sourceEntity 源单实体
     * @param targetEntity 目标单实体
     */
    public static PushArgs getPushArg(List<ListSelectedRow> selectedRows, String sourceEntity, String targetEntity) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setHasRight(false);
        pushArgs.setAutoSave(true);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        return pushArgs;
    }
}
