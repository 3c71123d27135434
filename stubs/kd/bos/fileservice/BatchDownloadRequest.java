/* Stand-in of the host platform: BatchDownloadRequest (skeleton, to be written). */
package kd.bos.fileservice;

public class BatchDownloadRequest {
}
