/*
 * Classifies file names as image, office document, HTML or PDF by their extension, and lets a set
 * of configured omission patterns override every check. The constructor builds the fixed extension
 * sets and loads the patterns once. Each public check lowercases the extension, looks it up, then
 * calls the shared omission test.
 */
package com.dorrinia.workspace;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

@Singleton
public class FileTypeResolver
{
	private final Set<String> imageFileTypes = new HashSet<String>();	
	private final Set<String> documentsFileTypes = new HashSet<String>();
	private final Set<String> htmlFileTypes = new HashSet<String>();
	/**
	 * Filled from the semicolon-separated OmittedFiles property; holds wildcard patterns (* and ?)
	 * matched against the full name, not bare extensions.
	 */
	private final Set<String> omittedFileTypes = new HashSet<String>();
	
	@Inject
	public FileTypeResolver(Configuration configuration)
	{
		Collections.addAll(imageFileTypes, new String[] {"jpg", "jpeg", "gif", "png", "tiff", "tif", "ico", "tga", "pcx", "bmp", "ai", "eps"});
		Collections.addAll(documentsFileTypes, new String[] {"rtf", "odt", "ott", "sxw", "stw", "ods", "ots", "sxc", "stc", "odp", "otp", "sxi", "sti", "odg", "otg", "sxd", "std",
			"doc", "dot", "docx", "dotx", "docm", "dotm", "xls", "xlt", "xlsx", "xltx", "xlsm", "xltm", "xlsb", "xla", "ppt", "pot", "pptx", "potx", "pps", "ppsx", "potm", "pptm", "ppsm"});
		Collections.addAll(htmlFileTypes, new String[] {"html", "htm"});
			
		String omittedFiles = configuration.getProperty("Properties", "OmittedFiles");
		if (omittedFiles != null) Collections.addAll(omittedFileTypes, omittedFiles.split(";"));
	}
	
	public boolean isHtml(String filename)
	{
		// Example: "Index.HTM" yields extension "htm", which is in the set, so the result is true
		// unless an omission pattern matches the name.
		return htmlFileTypes.contains(FilenameUtils.getExtension(filename).toLowerCase()) && !isOmmitedFile(filename);
	}
	public boolean isPdf(String filename)
	{
		return FilenameUtils.getExtension(filename).equalsIgnoreCase("pdf") && !isOmmitedFile(filename);
	}

	public boolean isOfficeDocument(String filename)
	{
		return documentsFileTypes.contains(FilenameUtils.getExtension(filename).toLowerCase()) && !isOmmitedFile(filename);
	}

	public boolean isImage(String filename)
	{
		return imageFileTypes.contains(FilenameUtils.getExtension(filename).toLowerCase()) && !isOmmitedFile(filename);
	}
	
	private boolean isOmmitedFile(String filename)
	{		
		// Case-insensitive wildcard match against the whole name, so a pattern "*.JPG" omits
		// "photo.jpg"; the first matching pattern ends the loop.
		for (String omittedFileType : omittedFileTypes) if (FilenameUtils.wildcardMatch(filename, omittedFileType, IOCase.INSENSITIVE)) return true;			
		return false;
	}
}
