/* Stand-in of the host platform: SdkPublic (skeleton, to be written). */
package kd.sdk.annotation;

public @interface SdkPublic {
}
