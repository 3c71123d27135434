/*
 * Plain stand-in of the purchase-management application's service IPmmSrcContactToProtocolAfterConvertService
 * (a whole application that is not here). The host stand-in (kd.bos.standin.Services) answers with it
 * when no caller has registered a service of its own under that name.
 */
package kd.scm.pmm.service;

import java.util.HashMap;
import java.util.Map;

public class PmmSrcContactToProtocolAfterConvertService {

    /** Each protocol id asked about gets an empty field map: the conversion's own values stay. */
    public Map<Long, Map<String, Object>> getUpdateFieldMap(Map<Long, Long> contractEntryToProtocol) {
        Map<Long, Map<String, Object>> fields = new HashMap<>();
        for (Long protocolId : contractEntryToProtocol.values()) {
            fields.put(protocolId, new HashMap<>());
        }
        return fields;
    }
}
