/*
 * Loads the client and admin hu.js sources and uses the default plural rule.
 */
package com.dorrinia.workspace.translations;

public class Translation_hu extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/hu.js", "WEB-INF/translations/admin/hu.js" };
	}
}
