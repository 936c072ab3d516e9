package com.dorrinia.workspace;

import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * Creates StrSubstitutor instances using the same configuration.
 */
public class StrSubstitutorFactory
{

	/**
	 * Returns a new instance on each call. With '0' as the escape character, "0{{name}}" stays as
	 * the literal "{{name}}".
	 */
	public static StrSubstitutor createStrSubstitutor(Map valueMap)
	{
		
		StrSubstitutor strSubstitutor = new StrSubstitutor(valueMap);
		/*
		 * Replaces the default escape character.
		 */
		strSubstitutor.setEscapeChar('0');
		/*
		 * Variables are written as {{name}}.
		 */
		strSubstitutor.setVariablePrefix("{{");
		strSubstitutor.setVariableSuffix("}}");

		return strSubstitutor;
		
	}

}
