package kd.scm.src.common.patternfilter;

import kd.scm.pds.common.extfilter.IExtFilterPlugin;

/**
 * 方案匹配扩展过滤：按单据的匹配字段（见方案的 matchfield）给出方案的过滤条件，
 * 以本接口简单类名注册。
 */
public interface IPatternFilter extends IExtFilterPlugin {
}
