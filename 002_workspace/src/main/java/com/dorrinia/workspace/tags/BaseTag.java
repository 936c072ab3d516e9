/*
 * Classic JSP tag base that collects string parameters in a map, copies them into request
 * attributes and includes another page through the page context. Subclasses fill params in
 * doStartTag and act on them in doEndTag. By default the body is evaluated and the rest of the
 * page continues.
 */
package com.dorrinia.workspace.tags;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public abstract class BaseTag implements Tag {

  public static final String REDIRECT_PAGE     = "redirectPage";
  public static final String REDIRECT_URI      = "redirectURI";
  public static final String LOAD_WITH_HASH    = "loadWithHash";

  /**
   * Keys are request attribute names; the map is filled by subclasses or addParameter and emptied
   * in release.
   */
  protected Map<String, String> params = new HashMap<String, String>();

  protected PageContext pc;
  protected Tag parent;

  public void addParameter(String name, String value) {
    params.put(name, value);
  }

  @Override
  public void release() {
    params.clear();
  }

  @Override
  public void setPageContext(PageContext pc) {
    this.pc = pc;
  }

  @Override
  public void setParent(Tag t) {
    parent = t;
  }

  public HttpServletRequest getRequest() {
    return (HttpServletRequest) pc.getRequest();
  }

  public HttpServletResponse getResponse() {
    return (HttpServletResponse) pc.getResponse();
  }

  @Override
  public Tag getParent() {
    return parent;
  }


  @Override
  public int doStartTag() throws JspException {
    return Tag.EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag() throws JspException {
    return Tag.EVAL_PAGE;
  }

  protected void include(String includePage) throws ServletException, IOException {
    // Passing true flushes the current page output before the included page is written.
    pc.include(includePage, true);
  }


  public void paramsToRequest(HttpServletRequest r) {
    // Each entry becomes a request attribute of the same name, replacing any existing one, so the
    // included page can read it.
    for (Map.Entry<String, String> e: params.entrySet()) {
      r.setAttribute(e.getKey(), e.getValue());
    }
  }

}
