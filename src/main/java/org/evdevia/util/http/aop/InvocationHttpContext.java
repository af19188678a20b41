package org.evdevia.util.http.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To configure the contextUrl for a method invocation.
 * The default Implementation only supports
 * simple arguments to be embedded into the value.
 * Of course, you can write your own HttpContextProvider.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface InvocationHttpContext {
    // Format string passed to String.format with Locale.US. When args is empty it is used
    // verbatim.
    String value();
    
    // Each entry is evaluated against the MethodInvocation, e.g. "arguments[0]" for the first
    // argument. Results fill the placeholders of value in order.
    String[] args() default {};
}
