/* Part of the host stand-in: the file server of one run, in memory (path -> bytes). */
package kd.bos.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileStore {

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    private FileStore() {
    }

    public static void put(String path, byte[] content) {
        FILES.put(path, content);
    }

    /** The file's bytes, or null when no file is stored under the path. */
    public static byte[] get(String path) {
        return FILES.get(path);
    }

    public static void clear() {
        FILES.clear();
    }
}
