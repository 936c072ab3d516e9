/*
 * An error with code ALREADY_EXISTS whose message parameters are the ids of the conflicting items.
 * Only the two list-taking constructors are public; the private ones pass their arguments straight
 * to WorkspaceServerException.
 */
package com.dorrinia.workspace;

import java.util.List;

import org.json.JSONObject;

public class AlreadyExistsException extends WorkspaceServerException {

    private AlreadyExistsException(ErrorCode code) {
        super(code);
    }

    private AlreadyExistsException(ErrorCode code, String message, Object... messageParams) {
        super(code, message, messageParams);
    }

    private AlreadyExistsException(ErrorCode code, String message, JSONObject details, Object... messageParams) {
        super(code, message, details, messageParams);
    }

    private AlreadyExistsException(ErrorCode code, String message, Throwable cause, Object... messageParams) {
        super(code, message, cause, messageParams);
    }



    public AlreadyExistsException(String message, List<Item> existingItems) {
        super(ErrorCode.ALREADY_EXISTS, message, transformParams(existingItems));
    }

    public AlreadyExistsException(List<Item> existingItems) {
        // Uses the fixed message "id list", with the ids as its parameters.
        super(ErrorCode.ALREADY_EXISTS, "id list", transformParams(existingItems));
    }



    /**
     * A null list gives an empty array. Items with ids 3 and 9 give {3L, 9L}. Because a Long[] is
     * an Object[], the array is passed as the varargs array itself and not as a single parameter.
     */
    private static Object[] transformParams(List<Item> existingItems) {
        Long[] ids = new Long[] {};
        if (existingItems != null) {
            ids = new Long[existingItems.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = existingItems.get(i).getId();
            }
        }

        return ids;
    }
}
