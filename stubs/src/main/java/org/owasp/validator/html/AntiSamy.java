/*
 * Stand-in for org.owasp.validator.html.AntiSamy of the patched AntiSamy that the workspace was
 * written against, which no registry serves. It is the served antisamy 1.4.5 class with the
 * members the workspace calls, plus what the patch added: a DomFilter that each DOM scan passes
 * the cleaned HTML through, and scan(InputStream). The sanitizing itself is done by antisamy
 * 1.4.5's scanners. It takes the place of the jar's class of the same name because the stubs
 * module comes before antisamy on the workspace's class path.
 */
package org.owasp.validator.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.owasp.validator.html.scan.AntiSamyDOMScanner;
import org.owasp.validator.html.scan.AntiSamySAXScanner;
import org.owasp.validator.html.scan.Constants;
import org.w3c.dom.DocumentFragment;

public class AntiSamy {

	private static final int DOM = 0;

	private static final String ENCODING = Constants.DEFAULT_ENCODING_ALGORITHM;

	private final Policy policy;

	private final DomFilter filter;

	public AntiSamy(Policy policy, DomFilter filter) {
		this.policy = policy;
		this.filter = filter;
	}

	/**
	 * @param scanType 0 for a DOM scan, whose result goes through the filter; 1 for a SAX scan,
	 * which builds no DOM and so is not filtered
	 */
	public CleanResults scan(String taintedHTML, int scanType) throws ScanException, PolicyException {
		if (scanType == DOM) {
			return new FilteringDOMScanner(policy, filter).scan(taintedHTML, ENCODING, ENCODING);
		}
		return new AntiSamySAXScanner(policy).scan(taintedHTML, ENCODING, ENCODING);
	}

	/**
	 * DOM scan of the HTML the stream holds, read as UTF-8.
	 */
	public CleanResults scan(InputStream taintedHTML) throws ScanException, PolicyException {
		try {
			return scan(IOUtils.toString(taintedHTML, ENCODING), DOM);
		} catch (IOException ex) {
			throw new ScanException(ex);
		}
	}

	/**
	 * DOM scanner that passes the cleaned DOM through the filter and serializes it again, the same
	 * way as the scan did.
	 */
	private static class FilteringDOMScanner extends AntiSamyDOMScanner {

		private final DomFilter filter;

		FilteringDOMScanner(Policy policy, DomFilter filter) {
			super(policy);
			this.filter = filter;
		}

		@Override
		public CleanResults scan(String html, String inputEncoding, String outputEncoding) throws ScanException {
			CleanResults cleaned = super.scan(html, inputEncoding, outputEncoding);
			DocumentFragment dom = filter.filterDom(cleaned.getCleanXMLDocumentFragment());

			StringWriter out = new StringWriter();
			try {
				getHTMLSerializer(out, getOutputFormat(outputEncoding)).serialize(dom);
			} catch (IOException ex) {
				throw new ScanException(ex);
			}
			return new CleanResults(cleaned.getStartOfScan(), new Date(), trim(html, out.toString()), dom,
				cleaned.getErrorMessages());
		}
	}
}
