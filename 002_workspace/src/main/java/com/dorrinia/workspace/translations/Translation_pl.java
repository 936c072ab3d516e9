/*
 * Polish sources. Only exactly 1 is SINGULAR, so 21 is not. A last digit of 2 to 4 gives DUAL
 * unless the last two digits fall between 10 and 20: 22 is DUAL, 12 is PLURAL, and 21 is PLURAL.
 */
package com.dorrinia.workspace.translations;

public class Translation_pl extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/pl.js", "WEB-INF/translations/admin/pl.js" };
	}
	
	@Override
	protected GrammarCategory getGrammarCategory(int amount)
	{
		int k_amountMod10 = amount % 10;
		int k_amountMod100 = amount % 100;

		if (amount == 1)
			return GrammarCategory.SINGULAR;
		else if (k_amountMod10 > 1 && k_amountMod10 < 5 && (k_amountMod100 < 10 || k_amountMod100 > 20))
			return GrammarCategory.DUAL;
		else
			return GrammarCategory.PLURAL;
	}
}
