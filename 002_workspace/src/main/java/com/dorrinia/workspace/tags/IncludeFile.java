/*
 * Copies a file from the web application to the page output, replacing placeholder variables in
 * it. doTag builds a fixed set of login page variables from the request, session and product
 * information, and the caller's variables override them. The path is then resolved to a file on
 * disk and the stream is handed to StreamReplacer. The type attribute selects the supported
 * languages and fills APPLICATION_TYPE.
 */
package com.dorrinia.workspace.tags;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.workspace.utils.StreamReplacer;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class IncludeFile extends SimpleTagSupport {

	private Map<String, String> variables;
	private String path;
	private ApplicationType type;

	private final ProductVersionInfo productVersionInfo = ApplicationServiceProvider.getInstance(ProductVersionInfo.class);

	@Override
	public void doTag() throws JspException, IOException {
		final HttpServletRequest request = (HttpServletRequest) ((PageContext) getJspContext()).getRequest();
		// Defaults are built first, so caller variables given through setVariables replace any
		// default with the same name.
		final Map<String, String> m = buildLoginPageVariables(request, type);
		if (variables != null) {
			m.putAll(variables);
		}

		// getRealPath maps the web path to a file system path and returns null when it cannot make
		// that translation.
		final String realPath = request.getServletContext().getRealPath(path);
		final StreamReplacer sr = new StreamReplacer(new FileInputStream(realPath), getJspContext().getOut());
		sr.replace(m);
	}

	public void setVariables(Map<String, String> variables) {
		this.variables = variables;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setType(ApplicationType type) {
		this.type = type;
	}

	private Map<String, String> buildLoginPageVariables(HttpServletRequest request, ApplicationType type) {
		// Passing false avoids creating a session just to render the page; without a session both
		// flags are false.
		final HttpSession session = request.getSession(false);

		Boolean debug;
		Boolean expired;
		if (session == null) {
			debug = expired = Boolean.FALSE;
		} else {
			debug = (Boolean) session.getAttribute("debug");
			expired = (Boolean) session.getAttribute("expired");
			// Missing attributes count as false, so DEBUG and EXPIRED always print true or false.
			debug = debug == null ? Boolean.FALSE : debug;
			expired = expired == null ? Boolean.FALSE : expired;
		}

		Map<String, String> map = new HashMap<String, String>(4);
		map.put("BUILD_HASH", productVersionInfo.getBuildHash());
		map.put("ACCEPT_LANGUAGES", HttpUtils.getAcceptedLanguages(request));
		// The type attribute must be set here and for APPLICATION_TYPE below, or a
		// NullPointerException follows.
		map.put("SUPPORTED_LANGUAGES", HttpUtils.getSupportedLanguagesJSON(type).toString());
		map.put("PRODUCT_VERSION", productVersionInfo.getVersion(true));
		map.put("PRODUCT_NAME", productVersionInfo.getProductName());
		map.put("PRODUCT_LOGO_CSS_CLASS", (ApplicationServiceProvider.isCloud()) ? "k-samepage" : "k-workspace");
		map.put("DEBUG", debug.toString());
		map.put("EXPIRED", expired.toString());
		// Single sign-on values are fixed: disabled, with empty probe and solve URLs.
		map.put("SSO_IS_ENABLED", "false");
		map.put("SSO_PROBE_URL", "");
		map.put("SSO_SOLVE_URL", "");
		map.put("APPLICATION_TYPE", type.toString());
		map.put("IS_CLOUD", String.valueOf(ApplicationServiceProvider.isCloud()));
		map.put("TENANT_PATH", ApplicationServiceProvider.getInstance(TenantStorage.class).getTenantStartURL());

		return map;
	}
}
