/*
 * Loads the client and admin de.js sources and uses the default plural rule.
 */
package com.dorrinia.workspace.translations;

public class Translation_de extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/de.js", "WEB-INF/translations/admin/de.js" };
	}
}
