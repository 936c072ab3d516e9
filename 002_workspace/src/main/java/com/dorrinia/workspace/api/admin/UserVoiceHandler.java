package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.api.APIHandler;

/**
 * Admin API handler for UserVoice, the user feedback service. It is registered with the admin
 * handlers but has no API calls of its own.
 */
public class UserVoiceHandler extends APIHandler {
}
