/*
 * Writes the latest desktop client download URL for the platform named by the tag's platform
 * attribute.
 */
package com.dorrinia.workspace.tags;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.toolsUpdate.Platform;
import com.dorrinia.workspace.toolsUpdate.ToolsUpdaterService;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class DesktopClientURLTag extends SimpleTagSupport {

    private final static ToolsUpdaterService updater =
        ApplicationServiceProvider.getInstance(ToolsUpdaterService.class);

    private String platform;

    @Override
    public void doTag() throws JspException, IOException {
        final JspWriter out = getJspContext().getOut();
        // The attribute is lower-cased before Platform.valueOf; a name without a matching constant
        // throws IllegalArgumentException, and an unset attribute throws NullPointerException.
        out.write(updater.getLatestDownloadUrl(Platform.valueOf(platform.toLowerCase())));
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
