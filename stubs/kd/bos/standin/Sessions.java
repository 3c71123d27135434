/* Part of the host stand-in: which users are signed in, and under which session ids, as the caller sets it. */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Sessions {

    private static final Map<String, List<String>> SESSIONS = new HashMap<>();

    private Sessions() {
    }

    public static void signIn(String userId, String sessionId) {
        SESSIONS.computeIfAbsent(userId, key -> new ArrayList<>()).add(sessionId);
    }

    public static List<String> of(String userId) {
        return new ArrayList<>(SESSIONS.getOrDefault(userId, new ArrayList<>()));
    }

    public static void clear() {
        SESSIONS.clear();
    }
}
