package com.dorrinia.workspace.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The annotated element is allowed to be null.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME) 
public @interface Nullable {
}
