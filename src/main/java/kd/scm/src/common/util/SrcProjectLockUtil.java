package kd.scm.src.common.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locks that keep two runs of the same automatic task on one project apart (for example the
 * automatic start of an e-auction): a run takes the lock before it starts and gives it back when it
 * ends, and a second run that finds the lock taken skips the project.
 */
public class SrcProjectLockUtil {

    /** The keys of the locks taken and not yet given back. */
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /** The lock key of a task on a project: the task's name and the project id, e.g. "vieAutoStartLock_1001". */
    public static String getAutoTaskLockKey(String taskKey, long projectId) {
        return taskKey + '_' + projectId;
    }

    /** Takes the lock; false when it is already taken (then the caller must not go on). */
    public static boolean tryLockProject(String lockKey) {
        if (null == lockKey) {
            return false;
        }
        return LOCKS.add(lockKey);
    }

    /** Gives the lock back. */
    public static void unLockProject(String lockKey) {
        if (null == lockKey) {
            return;
        }
        LOCKS.remove(lockKey);
    }
}
