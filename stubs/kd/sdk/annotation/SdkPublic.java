/* Stand-in of the host platform: marks a type as part of the public SDK (no effect here). */
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkPublic {
}
