/*
 * Numeric codes attached to failures: the 1000s cover generic entity and permission outcomes, the
 * negative codes follow the JSON-RPC 2.0 error scheme, and the 6000s cover workspace-specific
 * conditions.
 */
package com.dorrinia.workspace;

public enum ErrorCode {
    OPERATION_FAILED(1000),
    ALREADY_EXISTS(1001),
    NO_SUCH_ENTITY(1002),
    NOT_PERMITTED(1003),
    ACCESS_DENIED(1004),
    
    /**
     * Falls in the JSON-RPC implementation-defined server error range, -32000 to -32099.
     */
    SESSION_EXPIRED(-32001),
    
    /**
     * These four are the standard JSON-RPC 2.0 codes for invalid request, unknown method, invalid
     * params and internal error.
     */
    INVALID_CALL(-32600),
    METHOD_NOT_FOUND(-32601),
    INVALID_PARAMETERS(-32602),
    INTERNAL_ERROR(-32603),
    
    FILE_NOT_FOUND(6000),
    FILE_TOO_BIG(6001),
    ITEM_NOT_FOUND(6002),
    USER_NOT_FOUND(6003),
    AUTH_FAILED(6004),
    VERSION_MISMATCH(6005),
    ITEM_LOCKED(6006),
    LICENSE_EXPIRED(6007),
    SERVER_NOT_INITIALIZED(6008),
    SERVER_ALREADY_INITIALIZED(6009),
    CANNOT_MOVE_TO_ITSELF(6010),
    STORE_NOT_FOUND(6011),
    HIERARCHY_CHANGE(6012),
    MERGE_REQUIRED(6013),
    HTTPS_REQUIRED(6014),
    ANTIVIRUS_ALERT(6015),
    QUOTA_EXCEEDED(6016),
    BACKUP_NAME_REQUIRED(6017),
    KEY_ALREADY_USED(6018),
    FILESTORE_LIMIT_REACHED(6019),
    ;

    private final int code;
    
    private ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }    
}
