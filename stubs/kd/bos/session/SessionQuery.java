/* Stand-in of the host platform: the online sessions of a user (kd.bos.standin.Sessions). */
package kd.bos.session;

import java.util.List;

import kd.bos.standin.Sessions;

public class SessionQuery {

    public static List<String> getUserSessions(String accountId, String userId) {
        return Sessions.of(userId);
    }
}
