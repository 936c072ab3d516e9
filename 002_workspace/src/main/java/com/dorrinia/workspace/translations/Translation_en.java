/*
 * Loads the client and admin en.js sources and uses the default plural rule.
 */
package com.dorrinia.workspace.translations;

public class Translation_en extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/en.js", "WEB-INF/translations/admin/en.js" };
	}
}
