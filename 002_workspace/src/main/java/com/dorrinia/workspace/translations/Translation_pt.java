/*
 * Loads the client and admin pt.js sources and uses the default plural rule.
 */
package com.dorrinia.workspace.translations;

public class Translation_pt extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/pt.js", "WEB-INF/translations/admin/pt.js" };
	}
}
