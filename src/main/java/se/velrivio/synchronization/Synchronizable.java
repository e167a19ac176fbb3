/*
 * Marker annotation for fields, kept at runtime so the fields it marks can be found through
 * reflection.
 */
package se.velrivio.synchronization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Synchronizable {
}
