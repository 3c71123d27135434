/* Stand-in of the host platform: BackgroundTaskManager (skeleton, to be written). */
package kd.bos.form.plugin.botp.jobtask;

public class BackgroundTaskManager {
}
