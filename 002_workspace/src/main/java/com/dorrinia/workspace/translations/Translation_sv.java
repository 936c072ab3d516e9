/*
 * Loads the client and admin sv.js sources and uses the default plural rule.
 */
package com.dorrinia.workspace.translations;

public class Translation_sv extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/sv.js", "WEB-INF/translations/admin/sv.js" };
	}
}
