/* Replacement of the shared SCM library: reads JSON text into objects. */
package kd.scm.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JacksonJsonUtil {

    /** The JSON text read as the class; null for blank text. Text that is not such JSON throws IOException. */
    public static <T> T fromJSON(String json, Class<T> clazz) throws IOException {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            throw new IOException("not JSON of " + clazz.getName() + ": " + json, e);
        }
    }
}
