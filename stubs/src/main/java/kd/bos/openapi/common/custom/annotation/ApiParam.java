// Stand-in for the host platform's open-API annotations: the parameter takes the body field of its name.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ApiParam {
    String value() default "";
    String example() default "";
    String message() default "";
    boolean required() default false;
}
