package com.dorrinia.workspace.utils;

import java.text.Normalizer;

public class StringUtils {

    /**
     * Convert any string into a dashed variant thereof.<br/>
     * It means, all the diacritics are converted to their latin equivalents, slimming the alphabet down to just A-Za-z0-9 (ASCII) and separators consisting of a single hyphen.<br/>
     * No hyphen-joinable hyphen-separated words or any number of following hyphens is recognized.<br/>
     * <br/>
     * Examples:<br/>
     * "podzemní a nadzemní dráha" -> "podzemni-a-nadzemni-draha"<br/>
     * "challenge -new --old challenge" -> "challenge-new-old-challenge"<br/>
     * "the &lt;-&gt; val" -> "the-val"<br/>
     * 
     * @param what
     *            the string to be processed
     * @return converted string or null on null input.
     */
    public static String dashify(String what) {
        if (what == null)
            return null;
        
        // NFD splits accented letters into a base letter plus combining marks, so stripping the
        // marks leaves the plain letter.
        String dname = Normalizer.normalize(what, Normalizer.Form.NFD);
        if (dname == null)
            return null;
        
        // strip all combining diacritical marks from the result, e.g. the
        // following of the s in the koření
        dname = dname.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // remove all non alphanumerical characters, alphabet is: slim [a-z] +
        // digits [0-9]
        dname = dname.replaceAll("[^a-zA-Z0-9]", " ").trim();
        // replace all substrings of spaces by a single hyphen
        dname = dname.replaceAll("[\\s]+", "-");
        
        // An input with no letters or digits returns an empty string.
        return dname.toLowerCase();
    }
    
}
