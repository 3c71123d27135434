/*
 * Replacement of the shared sourcing library: an extension filter. It answers a map whose "qfilter"
 * is the filter to apply (null: no restriction) and whose "orderby" is an optional sort.
 */
package kd.scm.pds.common.extfilter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.IExtendPlugin;

public interface IExtFilterPlugin extends IExtendPlugin {

    Map<String, Object> getQFilter(ExtFilterContext context);

    default Map<String, Object> getQFilterMap(QFilter qfilter, String orderBy) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("qfilter", qfilter);
        map.put("orderby", orderBy);
        return map;
    }
}
