/*
 * Loads the client and admin it.js sources and uses the default plural rule.
 */
package com.dorrinia.workspace.translations;

public class Translation_it extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/it.js", "WEB-INF/translations/admin/it.js" };
	}
}
