/*
 * Japanese sources; every amount maps to SINGULAR, so plural entries need only a k_singular form.
 */
package com.dorrinia.workspace.translations;

public class Translation_ja extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/ja.js", "WEB-INF/translations/admin/ja.js" };
	}
	
	@Override
	protected GrammarCategory getGrammarCategory(int amount)
	{
		return GrammarCategory.SINGULAR;
	}
}
