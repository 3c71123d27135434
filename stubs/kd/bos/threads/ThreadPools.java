/* Stand-in of the host platform: ThreadPools (skeleton, to be written). */
package kd.bos.threads;

public class ThreadPools {
}
