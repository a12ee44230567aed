package crawler.common.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that coverage reports leave out.
 */
@Retention(RetentionPolicy.CLASS)
@Target(value = ElementType.METHOD)
public @interface CoverageIgnore {
}
