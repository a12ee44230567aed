package crawler.common.config.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention is required, since PropertyUtil reads these annotations by reflection.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface Property {

    /**
     * "Magic" value for use in Property.defaultValue() and Property.allowedValues() to explicitly lift the "null-restriction". This distinguishes
     * between values set to null and intentionally not set (so null is allowed as a value (defaultValue) and as an allowed value (allowedValues)).
     */
    public static final String EMPTY = "__EMPTY__";

    public static enum Type {
        OBJECT, BOOLEAN, FLOAT, INTEGER, LONG, SECRET, SCRIPT, STRING, STRING_ARRAY
    }

    public Type type();

    /**
     * String-array since all values are stored as strings internally.
     *
     * @return the default value, empty (not set) by default.
     */
    public String[] defaultValue() default {};

    public String[] allowedValues() default {};

    public String title() default "";

    public String desc() default "";

}
