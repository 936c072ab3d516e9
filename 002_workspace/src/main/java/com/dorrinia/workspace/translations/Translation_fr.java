/*
 * Loads the French client and admin sources. Any count below 2, including 0 and negatives, is
 * SINGULAR; all others are PLURAL.
 */
package com.dorrinia.workspace.translations;

public class Translation_fr extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/fr.js", "WEB-INF/translations/admin/fr.js" };
	}
	
	@Override
	protected GrammarCategory getGrammarCategory(int amount)
	{
		if (amount < 2)
			return GrammarCategory.SINGULAR;
		else
			return GrammarCategory.PLURAL;
	}
}
