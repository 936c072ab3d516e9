/*
 * Stand-in for org.owasp.validator.html.DomFilter of the patched AntiSamy that the workspace was
 * written against, which no registry serves (no AntiSamy release has it). Its patched AntiSamy
 * class is in 002_workspace (org.owasp.validator.html.AntiSamy).
 */
package org.owasp.validator.html;

import org.w3c.dom.DocumentFragment;

/**
 * Changes the HTML of a DOM scan after the policy has cleaned it.
 */
public interface DomFilter {

	/**
	 * @param documentFragment the HTML the policy left, which may be changed in place
	 * @return the HTML to serialize as the clean result
	 */
	DocumentFragment filterDom(DocumentFragment documentFragment);
}
