package com.dorrinia.workspace.validation;

import com.dorrinia.workspace.UserBase;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;
import javax.validation.ReportAsSingleViolation;
import javax.validation.constraints.Pattern;

/**
 * A user name: dot separated parts of letters, digits, '-' and '_' (UserBase.USER_NAME_REGEXP), or an e-mail
 * address (UserBase.USER_EMAIL_REGEXP), which cloud users log in with. Null is valid.
 */
@Pattern(regexp = UserBase.USER_NAME_REGEXP + "|" + UserBase.USER_EMAIL_REGEXP)
@ReportAsSingleViolation
@Constraint(validatedBy = {})
@Documented
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidUsername {

    // @ReportAsSingleViolation replaces the @Pattern violation with this one message, so it has to
    // fit both the name form and the e-mail form. validatedBy is empty because the @Pattern does
    // all the checking.
    String message() default "is not a valid user name";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
