package kd.bos.script.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in of the host's mark of a method meant to be called from scripts. The stand-in lets
 * scripts call every public method (overloads and varargs resolved by the engine); a parameter of
 * type {@link kd.bos.script.ScriptFunction} takes a script function.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KSMethod {
}
