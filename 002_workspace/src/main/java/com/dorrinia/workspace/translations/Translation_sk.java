/*
 * Slovak sources; 1 is SINGULAR, 2 to 4 are DUAL, and everything else, including 0 and negatives,
 * is PLURAL.
 */
package com.dorrinia.workspace.translations;

public class Translation_sk extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/sk.js", "WEB-INF/translations/admin/sk.js" };
	}
	
	@Override
	protected GrammarCategory getGrammarCategory(int amount)
	{
		if (amount == 1)
            return GrammarCategory.SINGULAR;
        if (amount > 1 && amount<5)
            return GrammarCategory.DUAL;
        return GrammarCategory.PLURAL;
	}
}
