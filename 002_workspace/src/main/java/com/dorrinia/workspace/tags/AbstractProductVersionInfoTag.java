/*
 * Base for tags that print one value taken from the ProductVersionInfo service. Subclasses supply
 * only the text through getDataToPrint, and doTag writes it to the page output.
 */
package com.dorrinia.workspace.tags;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public abstract class AbstractProductVersionInfoTag extends SimpleTagSupport {

    /**
     * Resolved from the service provider each time a tag instance is created.
     */
    protected final ProductVersionInfo productVersionInfo = ApplicationServiceProvider
            .getInstance(ProductVersionInfo.class);

    protected abstract String getDataToPrint();

    @Override
    public void doTag() throws JspException, IOException {
        super.doTag();
        try {
            final PageContext pageContext = (PageContext) getJspContext();
            final JspWriter jspWriter = pageContext.getOut();
            jspWriter.print(getDataToPrint());
        } catch (final Exception e) {
            LogService.mainLogger().error("Error", e);
        }
    }

}
