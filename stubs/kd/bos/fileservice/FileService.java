/* Stand-in of the host platform: the file server (kd.bos.standin.FileStore). */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.standin.FileStore;

public class FileService {

    /** Writes the requested files into one zip, each under its folder; a missing file is left out. */
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File file : dir.getFiles()) {
                    byte[] content = FileStore.get(file.getPath());
                    if (content == null) {
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(dir.getName() + "/" + file.getName()));
                    zip.write(content);
                    zip.closeEntry();
                }
            }
            zip.finish();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
