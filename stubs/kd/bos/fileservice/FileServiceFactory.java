/* Stand-in of the host platform: FileServiceFactory (skeleton, to be written). */
package kd.bos.fileservice;

public class FileServiceFactory {
}
