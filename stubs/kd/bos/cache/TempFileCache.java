/* Stand-in of the host platform: temporary files, kept on the file server under a url. */
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.UUID;

import kd.bos.standin.FileStore;

public class TempFileCache {

    /** Stores the stream's bytes and answers the url they can be read under. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            String url = "tempfile/" + UUID.randomUUID() + "/" + name;
            FileStore.put(url, bytes.toByteArray());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The content stored under the url, or null when nothing is stored there. */
    public InputStream getInputStream(String url) {
        byte[] content = FileStore.get(url);
        return content == null ? null : new java.io.ByteArrayInputStream(content);
    }
}
