/*
 * Defines an EnumMap from ServletNames keys to a servlet class plus URL patterns; entries iterate
 * in enum declaration order, not in insertion order.
 */
package com.dorrinia.workspace.modules;

import java.util.EnumMap;

import javax.servlet.http.HttpServlet;

public class Map extends EnumMap<ServletNames, Map.ServletMapping> {

    public Map() {
        super(ServletNames.class);
    }

    public static class ServletMapping {

        private final String urls[];
        private final Class<? extends HttpServlet> clazz;

        public ServletMapping(Class<? extends HttpServlet> clazz, String... urls) {
            this.urls = urls;
            this.clazz = clazz;
        }

        public String[] getUrls() {
            return urls;
        }

        public Class<? extends HttpServlet> getClazz() {
            return clazz;
        }
    }

    /**
     * Adds no state and marks mappings whose strings are regular expressions, as with the sharing
     * entry in ServletMap.
     */
    public static class PatternMapping extends ServletMapping {

        public PatternMapping(Class<? extends HttpServlet> clazz, String... urls) {
            super(clazz, urls);
        }
    }
}
