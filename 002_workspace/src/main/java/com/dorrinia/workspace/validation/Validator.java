/*
 * Validates objects against their Bean Validation constraints and turns any violations into a
 * single InvalidParametersException. One validator is built at class load from the default
 * provider, with XML configuration ignored. validate runs it for the given groups and, when there
 * are violations, joins them one per line as "property path - message".
 */
package com.dorrinia.workspace.validation;

import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.WorkspaceServerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.Configuration;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang.StringUtils;

public class Validator {

    private static final javax.validation.Validator validator;

    static {
        Configuration<?> config = Validation.byDefaultProvider().configure();
        config.ignoreXmlConfiguration();
        ValidatorFactory factory = config.buildValidatorFactory();
        validator = factory.getValidator();
    }

    /**
     * Returns normally when there are no violations; with no groups given, the validator checks
     * the Default group.
     */
    public static <T> void validate(T t, Class<?>... types) throws WorkspaceServerException {
        String validationMessage = getViolationMessage(t, types);

        if (validationMessage != null) {
            throw new InvalidParametersException(validationMessage);
        }
    }

    private static <T> String getViolationMessage(T t, Class<?>... types) {
        return getConstraintViolationMessage(validator.validate(t, types));
    }

    private static <T> String getConstraintViolationMessage(Set<ConstraintViolation<T>> constraintViolations) {
        String message = null;

        // A null or empty set gives null, which validate treats as success; line order follows the
        // set's iteration order.
        if ((constraintViolations != null && !constraintViolations.isEmpty())) {
            List<String> messages = new ArrayList<String>();
            for (ConstraintViolation<T> constraintViolation : constraintViolations) {
                messages.add(constraintViolation.getPropertyPath() + " - " + constraintViolation.getMessage());
            }

            message = StringUtils.join(messages, "\n");
        }

        return message;
    }

}
