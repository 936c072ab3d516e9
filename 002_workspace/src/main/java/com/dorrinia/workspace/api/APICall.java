package com.dorrinia.workspace.api;

import com.dorrinia.workspace.login.AdminRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for API method - attach this to any method that should be exposed as an action in the JSON API
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface APICall {
    /**
     * Defines the method name - must correspond to <i>method</i> parameter in JSON call construction
     *
     * @return method name
     */
    public String method();

    /**
     * Whether the Authorization header is required for the call.
     * If set to false, the call will succeed regardless of whether the Authorization header is set or not.
     * If the Authorization header is not sent, access rights are considered as for anonymous user
     * @return true if required
     */
    public boolean authRequired() default true;

    /**
     * True for methods that are executed asynchronously and therefore need to send a response explicitly
     *
     * @return true if asynchronous response is needed
     */
    public boolean asyncResponse() default false;


    /**
     * True for methods that can be called from external share - methods with configured externalShares
     */
    public boolean externalShare() default false;

    /**
     * Annotation for filtering API calls for admin.
     */
    public AdminRole adminRole() default AdminRole.NONE;
}
