// Stand-in for the host platform's open-API annotations: the parameter takes the whole JSON body.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ApiRequestBody {
    String value() default "";
    boolean required() default true;
}
