package com.dorrinia.workspace.modules;

import com.google.inject.servlet.ServletModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public abstract class AbstractMapModule extends ServletModule {

    /**
     * Each entry's ServletMapping lists URLs that are either plain paths or, for PatternMapping,
     * regexes.
     */
    public abstract Map getMap();

    /**
     * Filter setting should be in method which should be overridden in subclasses.
     */
    protected abstract void configureFilters();

    @Override
    protected void configureServlets() {
        Set<java.util.Map.Entry<ServletNames, Map.ServletMapping>> set = getMap().entrySet();

        for (java.util.Map.Entry<ServletNames, Map.ServletMapping> entry : set) {
            // Servlets are bound before filters are configured.
            this.serve(entry.getValue());
        }

        configureFilters();
    }

    /**
     * Serves a servlet described in servletMapping
     *
     * @param mapping describing servlet mapping
     */
    public void serve(Map.ServletMapping mapping) {
        String[] urls = mapping.getUrls();
        boolean hasRegex = (mapping instanceof Map.PatternMapping);
        ServletModule.ServletKeyBindingBuilder builder;

        // Guice takes the first URL separately and the rest as varargs, so the array is split
        // here.
        if (urls.length == 1) {
            builder = hasRegex
                    ? serveRegex(urls[0], new String[0])
                    : serve(urls[0], new String[0]);
        } else {
            builder = hasRegex
                    ? serveRegex(urls[0], Arrays.copyOfRange(urls, 1, urls.length))
                    : serve(urls[0], Arrays.copyOfRange(urls, 1, urls.length));
        }
        builder.with(mapping.getClazz());
    }

    /**
     * Filters servlets specified dependently on their type either regex or normal
     * using rules specified in their map descriptive object (ServletMapping).
     * <br/> The type of the last parsed key decides whether all urls patterns are
     * considered to be regex patterns.
     *
     * @param keys referenced to servlets
     * @return FilterKeyBindingBuilder
     */
    public FilterKeyBindingBuilder filter(ServletNames... keys) {
        // All keys' URLs are joined into one binding; at least one key with at least one URL is
        // required, or urls.get(0) fails.
        List<String> urls = new ArrayList<String>();
        boolean isRegex = false;

        for (ServletNames key : keys) {
            Map.ServletMapping mapping = getMapping(key);
            // Overwritten on each pass, so only the last key decides regex versus plain matching;
            // mixing kinds treats all URLs alike.
            isRegex = mapping instanceof Map.PatternMapping;
            urls.addAll(Arrays.asList(mapping.getUrls()));
        }
        List<String> restUrls = urls.subList(1, urls.size());
        String[] restUrlArray = new String[restUrls.size()];

        restUrls.toArray(restUrlArray);

        return isRegex ? filterRegex(urls.get(0), restUrlArray)
                : filter(urls.get(0), restUrlArray);
    }

    /**
     * Gets ServletMapping specified with key.
     *
     * @param key name
     * @return object describing servlet mapping
     */
    public Map.ServletMapping getMapping(ServletNames key) {
        return getMap().get(key);
    }

    /**
     * Builds simple regex negate pattern suitable for urls.
     *
     * @param urlsToExclude url prefixes which the pattern must not match
     * @return the negated pattern
     */
    protected String buildExcludePattern(String... urlsToExclude) {
        // Builds a negative lookahead; for example "/a/" and "/b" give "^(?!/a/|/b).*".
        StringBuilder sb = new StringBuilder();

        sb.append("^(?!");

        for (String url : urlsToExclude) {
            sb.append(url);
            sb.append("|");
        }
        // Removes the trailing "|"; with no arguments the result is "^(?!).*", which matches
        // nothing.
        if (urlsToExclude.length != 0) {
            sb.setLength(sb.length() - 1);
        }
        sb.append(").*");
        return sb.toString();
    }
}
