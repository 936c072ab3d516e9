/*
 * Immutable arguments of one search. The search text is lowercased here to match the lowercased
 * lines that Search compares it against. equals and hashCode cover all six fields, so
 * SearchService can recognise a live search with identical arguments and return its id.
 */
package com.dorrinia.workspace.logs.search;

import java.io.File;

public class SearchInputParams
{
	public final File logFile;
	public final String what;
	public final int fromLine;
	public final int fromChar;
	public final int toLine;
	public final boolean forward;

	public SearchInputParams(File logFile, String what, int fromLine, int fromChar, int toLine, boolean forward)
	{
		this.logFile = logFile;
		// A null search text stays null, and equals and hashCode treat null as a distinct value.
		this.what = what == null ? what : what.toLowerCase();
		this.fromLine = fromLine;
		this.fromChar = fromChar;
		this.toLine = toLine;
		this.forward = forward;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;

		if (o instanceof SearchInputParams)
		{
			SearchInputParams second = (SearchInputParams) o;
			if (second == this)
				return true;

			if (second.fromChar == fromChar && second.fromLine == fromLine &&
					second.toLine == toLine && second.forward == forward)
			{
				if ((second.logFile == null) ? logFile == null : second.logFile.equals(logFile))
					if ((second.what == null) ? what == null : second.what.equals(what))
						return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Combines the same fields that equals compares, with multiplier 71, so equal objects get
		// equal hashes.
		int hash = 7;
		hash = 71 * hash +
				(this.logFile != null ? this.logFile.hashCode() : 0);
		hash = 71 * hash +
				(this.what != null ? this.what.hashCode() : 0);
		hash = 71 * hash + this.fromLine;
		hash = 71 * hash + this.fromChar;
		hash = 71 * hash + this.toLine;
		hash = 71 * hash + (this.forward ? 1 : 0);
		return hash;
	}
}
