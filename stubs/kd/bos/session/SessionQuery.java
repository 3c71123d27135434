/* Stand-in of the host platform: SessionQuery (skeleton, to be written). */
package kd.bos.session;

public class SessionQuery {
}
