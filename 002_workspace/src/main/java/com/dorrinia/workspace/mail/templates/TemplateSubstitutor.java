package com.dorrinia.workspace.mail.templates;

import com.dorrinia.workspace.StrSubstitutorFactory;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.text.StrSubstitutor;

/**
 * Builds HTML e-mail body and supports parametrized messages
 *
 */
public class TemplateSubstitutor {

    /**
     * Loaded lazily on the first build and then kept, so later builds reuse it.
     */
    private String template;
    private final String templateLocation;
    private Map<String, String> valuesMap = new HashMap<String, String>();

    public TemplateSubstitutor(String templateLocation) {
        this.templateLocation = templateLocation;
    }

    /**
     * Builds message
     *
     * @return message
     */
    public String build() {
        // If loading fails the error is only logged and the template stays null, so loading is
        // retried on the next build.
        if (template == null) {
            try {
                loadTemplate();
            } catch (Exception e) {
                LogService.mainLogger().error("Couldn't load a template {}", templateLocation, e);
            }
        }

        return replacePlaceholders();
    }

    String replacePlaceholders() {
        StrSubstitutor strSubstitutor = StrSubstitutorFactory.createStrSubstitutor(valuesMap);
        // Placeholders with no entry in the map are left as they are in the result.
        return strSubstitutor.replace(template);
    }

    /**
     * Add value for placeholder which was founded in template
     *
     * @param placeholderName name of the placeholder without prefix and suffix
     * @param value value for placeholder
     * @return returns this builder to chain variable setting
     */
    public TemplateSubstitutor setPlaceholderValue(String placeholderName, String value) {
        // Setting the same name again replaces the earlier value.
        valuesMap.put(placeholderName, value);
        return this;
    }

    private void loadTemplate() throws IOException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The template is looked up on the context class loader's classpath; a missing resource
        // gives a null URL and makes toString throw.
        URL templateUrl = classLoader.getResource(templateLocation);
        template = IOUtils.toString(templateUrl);
    }

}
