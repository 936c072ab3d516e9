/*
 * Lucene analyzer that splits text with a tokenizer recognizing URLs and e-mail addresses, applies
 * StandardFilter, then NFKC normalization with case folding, then folds accented characters to
 * ASCII. Tokens longer than 255 characters are handled by the tokenizer's limit, and separate
 * values of one field are kept 10 positions apart.
 */
package com.dorrinia.workspace.search;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.icu.ICUNormalizer2Filter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.UAX29URLEmailTokenizer;
import org.apache.lucene.util.Version;

public class TextAnalyzer extends ReusableAnalyzerBase {

	private static final Version matchVersion = Version.LUCENE_34; // Match version of core Lucene

	public static final int MAX_TOKEN_LENGTH = 255;

	public static final int GAP_INCREMENT = 10;

	public static final String GAP_STRING = " \u00b7 ";


	@Override
	public int getPositionIncrementGap( String fieldName ) {
		// The gap of 10 positions between values of a multi-valued field keeps phrase queries from
		// matching across two values.
		return GAP_INCREMENT;
	}


	@Override
	protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {

		UAX29URLEmailTokenizer src = new UAX29URLEmailTokenizer( matchVersion, reader );
		src.setMaxTokenLength( MAX_TOKEN_LENGTH );

		TokenStream tok = new StandardFilter( matchVersion, src );

		// NFKC Unicode normalization and case folding
		tok = new ICUNormalizer2Filter( tok );

		// erases the accents from the characters
		tok = new ASCIIFoldingFilter( tok );

		return new TokenStreamComponents( src, tok ) {

			@Override
			protected boolean reset( final Reader reader ) throws IOException {
				// Components are reused across texts, so the length limit is applied again before
				// each reset.
				src.setMaxTokenLength( MAX_TOKEN_LENGTH );
				return super.reset( reader );
			}

		};
	}

}
