/*
 * Returns the Translator bundle for a language code or a Locale, resolved by ResourceBundle from
 * the Translation class family. A null or empty input uses the JVM default locale.
 */
package com.dorrinia.workspace.translations;

import com.google.common.base.Strings;

import java.util.Locale;
import java.util.ResourceBundle;

public final class TranslatorFactory
{
	private TranslatorFactory()
	{
	}
	
	public static Translator get(String language)
	{
		return get(Strings.isNullOrEmpty(language) ? Locale.getDefault() : new Locale(language));
	}
	
	public static Translator get(Locale locale)
	{
		if (locale == null)
			locale = Locale.getDefault();
		// The cast holds because Translation and each Translation_xx class shown extend
		// Translator.
		return (Translator) ResourceBundle.getBundle("com.dorrinia.workspace.translations.Translation", locale);
	}
}
