/*
 * Fallback bundle for the base name; it inherits the English sources and the default plural rule.
 */
package com.dorrinia.workspace.translations;

public class Translation extends Translation_en
{
}
