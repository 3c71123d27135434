/* Stand-in of the host platform: CacheFactory (skeleton, to be written). */
package kd.bos.cache;

public class CacheFactory {
}
