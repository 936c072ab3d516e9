/*
 * Croatian sources with a last-digits rule. Counts ending in 1 but not 11 are SINGULAR (21).
 * Counts ending in 2 to 4 are DUAL unless the last two digits are 12 to 14 (22 is DUAL, 13 is
 * not). Everything else, such as 5, 11 or 15, is PLURAL.
 */
package com.dorrinia.workspace.translations;

public class Translation_hr extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/hr.js", "WEB-INF/translations/admin/hr.js" };
	}
	
	@Override
	protected GrammarCategory getGrammarCategory(int amount)
	{
		int k_amountMod10 = amount % 10;
		int k_amountMod100 = amount % 100;

       if ((1 == k_amountMod10) && (11 != k_amountMod100))
            return GrammarCategory.SINGULAR;
        else if (k_amountMod10 > 1 && k_amountMod10 < 5 && (k_amountMod100 < 12 || k_amountMod100 > 14))
            return GrammarCategory.DUAL;
        else
            return GrammarCategory.PLURAL;
	}
}
