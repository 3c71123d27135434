/* Stand-in of the host platform: TempFileCache (skeleton, to be written). */
package kd.bos.cache;

public class TempFileCache {
}
