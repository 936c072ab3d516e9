/*
 * Sanitizes HTML through AntiSamy with a policy loaded from the classpath, in two variants:
 * fragments are emitted without doctype or XML declaration, and whole documents keep them. Each
 * validate call builds a new scanner with the chosen policy and a fresh HTMLFlashFilter. It scans
 * string or stream input, logs any warnings, and returns the cleaned markup.
 */
package com.dorrinia.workspace;

import com.google.common.io.Closeables;
import com.google.common.io.InputSupplier;
import com.dorrinia.workspace.logs.LogService;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.DomFilter;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;

public class HTMLValidator
{
	private final static Policy fragmentPolicy;
	private final static Policy documentPolicy;
	private final static DomFilter wmodeDomFilter;

	static
	{
		try
		{
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			// Resolved through the thread context class loader, so the resource must be visible to
			// that loader when this class initializes.
			URL policyConfigUrl = classLoader.getResource("com/dorrinia/workspace/antisamy-config.xml");

			fragmentPolicy = Policy.getInstance(policyConfigUrl);
			fragmentPolicy.setDirective("omitDoctypeDeclaration", "true");
			fragmentPolicy.setDirective("omitXmlDeclaration", "true");

			policyConfigUrl = classLoader.getResource("com/dorrinia/workspace/antisamy-config.xml");

			documentPolicy = Policy.getInstance(policyConfigUrl);
			documentPolicy.setDirective("omitDoctypeDeclaration", "false");
			documentPolicy.setDirective("omitXmlDeclaration", "false");

			wmodeDomFilter = new HTMLFlashFilter();
		}
		catch (PolicyException ex)
		{
			LogService.mainLogger().error("Failed to initialize AntiSamy HTML validator", ex);

			// A policy error aborts class initialization, so later uses of this class fail instead
			// of running without a policy.
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static String validate(String inputHtml, boolean isFullDocument, String contextMessage) throws Exception
	{
		AntiSamy scanner = new AntiSamy(isFullDocument ? documentPolicy : fragmentPolicy, new HTMLFlashFilter());
		CleanResults cr = scanner.scan(inputHtml, 0);
		// Warnings are logged before returning; exceptions thrown by scan propagate to the caller.
		logCleanResults(cr, contextMessage);

		return cr.getCleanHTML();
	}

	public static String validate(InputSupplier<? extends InputStream> inputHtml, boolean isFullDocument, String contextMessage) throws Exception
	{
		InputStream inputHtmlStream = null;
		try
		{
			// Opened inside try so the finally block closes it even when the scan throws; if
			// getInput itself throws, the stream is still null and closeQuietly ignores it.
			inputHtmlStream = inputHtml.getInput();

			AntiSamy scanner = new AntiSamy(isFullDocument ? documentPolicy : fragmentPolicy, new HTMLFlashFilter());
			CleanResults cr = scanner.scan(inputHtmlStream);
			logCleanResults(cr, contextMessage);

			return cr.getCleanHTML();
		}
		finally
		{
			Closeables.closeQuietly(inputHtmlStream);
		}
	}

	private static void logCleanResults(CleanResults cr, String contextMessage)
	{
		List<String> errorMessages = cr.getErrorMessages();
		if (!errorMessages.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Warnings during HTML cleanup (").append(contextMessage).append(")");
			// Example: context "upload" with two messages gives the header line followed by each
			// message on its own tab-indented line.
			for (String message : errorMessages) sb.append("\n\t").append(message);

			LogService.securityLogger().warn(sb.toString());
		}
	}
}
