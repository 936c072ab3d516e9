/*
 * Assisted-injection factory that builds an AntivirNotificator from the uploaded file, its name,
 * the uploading user and the check failure.
 */
package com.dorrinia.workspace.antivir;

import com.dorrinia.workspace.User;
import com.dorrinia.workspace.antivir.exception.AntivirCheckFailedException;

import java.io.File;

public interface AntivirNotificatorFactory
{
	AntivirNotificator createAntivirNotificator(File file, String filename, User currentUser, AntivirCheckFailedException ae);
}
