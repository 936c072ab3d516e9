/*
 * Russian sources with a last-digits rule: 21 is SINGULAR while 11 is PLURAL. A last digit of 2 to
 * 4 gives DUAL unless the last two digits lie between 10 and 20, so 23 is DUAL and 13 is PLURAL.
 */
package com.dorrinia.workspace.translations;

public class Translation_ru extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/ru.js", "WEB-INF/translations/admin/ru.js" };
	}
	
	@Override
	protected GrammarCategory getGrammarCategory(int amount)
	{
		int k_amountMod10 = amount % 10;
		int k_amountMod100 = amount % 100;

		if (k_amountMod10 == 1 && k_amountMod100 != 11)
			return GrammarCategory.SINGULAR;
		else if (k_amountMod10 > 1 && k_amountMod10 < 5 && (k_amountMod100 < 10 || k_amountMod100 > 20))
			return GrammarCategory.DUAL;
		else
			return GrammarCategory.PLURAL;
	}
}
