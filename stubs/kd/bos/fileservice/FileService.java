/* Stand-in of the host platform: FileService (skeleton, to be written). */
package kd.bos.fileservice;

public class FileService {
}
