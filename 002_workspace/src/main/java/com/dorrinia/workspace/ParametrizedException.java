package com.dorrinia.workspace;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ParametrizedException extends Exception {

    /**
     * Matches "%" followed by one or more digits, e.g. "%1" or "%12".
     */
    private static final Pattern PARAMETER_PLACEHOLDER = Pattern.compile("\\%[0-9]+");

    public ParametrizedException(Throwable cause) {
        super(cause);
    }

    public ParametrizedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParametrizedException(String message) {
        super(message);
    }

    public ParametrizedException() {
        super();
    }

    /**
     * Element 0 fills placeholder %1.
     */
    public abstract Object[] getMessageParameters();

    /**
     * Returns a short description of this throwable.
     * The result is the concatenation of:
     * <ul>
     * <li> the {@linkplain Class#getName() name} of the class of this object
     * <li> ": " (a colon and a space)
     * <li> the message with its parameters filled in
     * </ul>
     * If there is no message, the return value is the
     * name of the class of this object.
     *
     * @return a description of this {@code Throwable}.
     */
    @Override
    public String toString() {
        // Uses the filled-in message, so the text matches getMessage.
        String s = this.getClass().getName();
        String message = getParametrizedMessage();
        StringBuilder sb = new StringBuilder();
        sb.append(s);
        if (message != null) {
            sb.append(": ").append(message);
        }
        return sb.toString();
    }

    private String getParametrizedMessage() {
        String original = super.getMessage();
        if (original == null) {
            return null;
        }
        Matcher matcher = PARAMETER_PLACEHOLDER.matcher(original);
        int index = 0;

        StringBuilder sb = new StringBuilder(original.length());
        Object[] parameters = getMessageParameters();

        // Example: "Item %1 not in %2" with {"a", "b"} becomes "Item a not in b". Digits are read
        // greedily, so %12 means parameter 12. %0, or an index past the array, throws
        // ArrayIndexOutOfBoundsException.
        while (matcher.find()) {
            sb.append(original.subSequence(index, matcher.start()));

            // placeholders are 1-based: %1 is the first parameter
            int indexInParams = Integer.parseInt(original.subSequence(matcher.start() + 1, matcher.end()).toString()) - 1;
            sb.append(parameters[indexInParams]);
            index = matcher.end();
        }
        sb.append(original.subSequence(index, original.length()));

        return sb.toString();
    }

    /**
     * Overrides base implementation to replace the %N placeholders in the message with the message parameters.
     *
     * @return the message with parameters filled in, or null if there is no message
     */
    @Override
    public String getMessage() {
        return getParametrizedMessage();
    }

    /**
     * Returns the raw template with its %N placeholders still in place.
     */
    public String getOriginalMessage() {
        return super.getMessage();
    }
}
