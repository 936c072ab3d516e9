/*
 * Writes a stylesheet link for a css path and a script tag for any other path. The build hash is
 * appended as a v query parameter, so the URL changes whenever the build hash does.
 */
package com.dorrinia.workspace.tags;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.io.FilenameUtils;

public class ScriptWithHash extends SimpleTagSupport {

	private String path;
	private boolean debug = false;

	@Override
	public void doTag() throws JspException {
		final JspWriter out = getJspContext().getOut();
		try {
			// The extension is read from the whole path, so a css path followed by a query string
			// is written as a script tag.
			final String fileExtension = FilenameUtils.getExtension(path);
			final String hash = ApplicationServiceProvider.getInstance(ProductVersionInfo.class).getBuildHash();
			// Example: app.js becomes app.js?v=<hash>, while app.js?x=1 becomes
			// app.js?x=1&v=<hash>.
			final String sign = (path.contains("?")) ? "&" : "?";

			if (fileExtension.equals("css")) {
				out.write(String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s%sv=%s\"/>", path, sign,
						hash));
			} else if (debug) {
				out.write(String.format(
						"<script type=\"text/javascript\" src=\"%s%sv=%s&k_debug=1\"></script>", path,
						sign, hash));
			} else {
				out.write(String.format(
						"<script type=\"text/javascript\" src=\"%s%sv=%s\"></script>", path,
						sign, hash));
			}

		} catch (IOException e) {
			throw new JspException("Error in ScriptWithTimestamp tag", e);
		}
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
