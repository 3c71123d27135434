/* Stand-in of the host platform: background work; the stand-in runs it at once, in the calling thread. */
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
