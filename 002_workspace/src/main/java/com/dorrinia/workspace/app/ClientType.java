package com.dorrinia.workspace.app;

/**
 * Kind of client a request comes from (see HttpUtils.guessClient): a desktop browser, a phone or
 * tablet, or the desktop client application.
 */
public enum ClientType {
    PC,
    MOBILE,
    /**
     * The desktop client application, not a browser running on a desktop.
     */
    DESKTOP_CLIENT
}
