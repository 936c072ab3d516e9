/*
 * Static ENGINE_TRANSLATE returns the message unchanged and ignores the context.
 */
package com.dorrinia.workspace.translations;

public class NoopTranslator
{
	public static String ENGINE_TRANSLATE(String message, String context)
	{
		return message;
	}
}
