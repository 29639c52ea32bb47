package kd.bos.script.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in of the host's mark of a class whose objects are handed to scripts. In the stand-in
 * every object reaches scripts the same way (public methods and bean properties; the lookups of
 * {@link kd.bos.script.ScriptObject} for script objects); the mark documents the intent.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KSObject {
}
