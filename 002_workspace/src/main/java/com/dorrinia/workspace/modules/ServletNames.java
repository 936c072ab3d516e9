/*
 * Lists the keys of the servlet mapping table; EnumMap orders entries by this declaration order,
 * and ServletMap assigns a servlet class to most of these constants.
 */
package com.dorrinia.workspace.modules;

public enum ServletNames {
    JSP_SERVLET,
    REST_JSP_SERVLET,
    CLIENT_API,
    CLIENT_API_LOGIN,
    CLIENT_LOGIN,
    TRANSLATION_LIST,
    WATCHER,
    SERVER_STATUS,
    DOWNLOAD,
    CERTIFICATE,
    ADMIN_API,
    ADMIN_LOGIN,
    ADMIN_EXPORT_CERTIFICATE,
    ADMIN_FILE_UPLOAD,
    ADMIN_DOWNLOAD_LOG,
    ADMIN_REGISTRATION_IMAGE,
    CALENDAR,
    FILE,
    PREVIEW,
    IMAGE_PREVIEW,
    EXTERNAL_SHARING,
    EXTERNAL_SHARING_LOGIN,
    PRINT,
    MOBILE_PAGE,
    UPDATE,
    PDF_PREVIEW,
    USER_PICTURE,
    DATA_EXPORT,
    MIRILIO_CALLOUT,
    BILLING_CALLBACK,
    BILLING,
}
