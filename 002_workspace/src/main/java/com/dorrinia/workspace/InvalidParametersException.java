/*
 * An exception fixed to ErrorCode.INVALID_PARAMETERS; its constructors pass an optional message
 * with format arguments, a cause, or a JSON details object on to CommonActionException.
 */
package com.dorrinia.workspace;

import org.json.JSONObject;

public class InvalidParametersException extends CommonActionException
{
    public InvalidParametersException()
    {
        super(ErrorCode.INVALID_PARAMETERS);
    }

    public InvalidParametersException(String message, Object... messageParams)
    {
        super(ErrorCode.INVALID_PARAMETERS, message, messageParams);
    }

    public InvalidParametersException(String message, Throwable cause, Object... messageParams)
    {
        super(ErrorCode.INVALID_PARAMETERS, message, cause, messageParams);
    }

    public InvalidParametersException(String message, JSONObject details, Object... messageParams)
    {
        super(ErrorCode.INVALID_PARAMETERS, message, details, messageParams);
    }
}
