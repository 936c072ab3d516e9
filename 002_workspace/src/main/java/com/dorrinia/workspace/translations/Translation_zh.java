/*
 * Loads the client and admin zh.js sources and uses the default plural rule.
 */
package com.dorrinia.workspace.translations;

public class Translation_zh extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/zh.js", "WEB-INF/translations/admin/zh.js" };
	}
}
