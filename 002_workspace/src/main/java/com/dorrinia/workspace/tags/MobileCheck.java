/*
 * On phones and tablets, replaces the rest of the page with a redirect page or the mobile index,
 * depending on the method parameter. Other devices, or a request that forces the full application,
 * get the normal page. doStartTag sets the defaults, and parameters added afterwards, as through
 * addParameter, replace them before doEndTag reads them.
 */
package com.dorrinia.workspace.tags;

import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.app.ClientType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class MobileCheck extends BaseTag {

  public final static String METHOD            = "method";
  public final static String DISABLE_VALIDATION= "disableValidation";
  public final static String INCLUDE_PAGE      = "includePage";

  @Override
  public int doStartTag() throws JspException {
    params.put(REDIRECT_PAGE,  "/WEB-INF/jspf/loginRedirect.jsp");
    params.put(INCLUDE_PAGE,    "/WEB-INF/jsp/mobile/index.jsp");
    params.put(REDIRECT_URI, ApplicationType.CLIENT.getAppURI(ClientType.MOBILE));
    params.put(DISABLE_VALIDATION, "false");
    params.put(METHOD,  "redirect");

    return Tag.EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag() throws JspException {
    HttpServletRequest r = getRequest();
    if ((!HttpUtils.isPhone(r)) && (!HttpUtils.isTablet(r))) {
      return Tag.EVAL_PAGE;
    }
    if (HttpUtils.isForceFullApplication(r)) {
      return Tag.EVAL_PAGE;
    }
    // Marks the request so that a later ValidateAuthorization tag in the same request skips its
    // check.
    if ("true".equalsIgnoreCase(params.get(DISABLE_VALIDATION))) {
      ValidateAuthorization.disableValidationForRequest(r);
    }

    if ("redirect".equalsIgnoreCase(params.get(METHOD))) {
      // Set only for the redirect method, and then every parameter is copied to request attributes
      // for the included page.
      params.put(LOAD_WITH_HASH, "true");
      paramsToRequest(r);

      try {
        include(params.get(REDIRECT_PAGE));
        // SKIP_PAGE ends the JSP after the included page, so the desktop content is not rendered.
        return Tag.SKIP_PAGE;
      }
      catch (Exception ex) {
        throw new JspException("Could not properly resirect page", ex);
      }
    }
    else if ("include".equalsIgnoreCase(params.get(METHOD))) {
      paramsToRequest(r);
      try {
        include(params.get(INCLUDE_PAGE));
        return Tag.SKIP_PAGE;
      }
      catch (Exception ex) {
        throw new JspException("Could not properly include mobile version", ex);
      }
    }

    // A method other than redirect or include leaves the page unchanged.
    return Tag.EVAL_PAGE;
  }

}
