/*
 * Serves three kinds of preview for one version of an item's file: sanitized HTML, rendered
 * document pages and resized images. Each public method first checks read access through
 * ItemAuthorizer and picks the file version. It then commits the database transaction and answers
 * conditional requests with a weak ETag built from the file version. Finally it streams a cached
 * file-store entry, generating that entry first when it is missing. HTML previews are made here by
 * running the stored file through HTMLValidator, page previews come from PreviewService, and image
 * previews are made by an im4java convert command that writes into a temporary file-store item.
 */
package com.dorrinia.workspace.api.client;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.OutputSupplier;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.HTMLValidator;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.ImageUtils;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.ItemAuthorizer;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.filestore.FileStoreTmpItem;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.filestore.params.HtmlPreviewParams;
import com.dorrinia.workspace.filestore.params.ImagePreviewParams;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.previews.PreviewService;
import com.dorrinia.workspace.utils.ImageSize;
import com.dorrinia.workspace.utils.ImageSizeStepper;
import com.dorrinia.workspace.utils.RequestURLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.im4java.core.CommandException;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;
import org.im4java.process.OutputConsumer;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class PreviewProvider
{
	/**
	 * Dots per inch at 100% zoom; the render DPI is BASE_DPI * zoom / 100, so zoom 150 gives 144
	 * DPI.
	 */
	public static final int BASE_DPI = 96;
	/**
	 * Upper bound on the zoom percentage, which caps the render DPI at 96 * 4 = 384.
	 */
	private static final float MAX_ZOOM_LEVEL = 400.0f;
	/**
	 * Pixel budget of 12,000,000; for example 4000x3000 is accepted and 4000x3001 is rejected.
	 */
	private static final int MAX_RESOLUTION = 12 * 1000000;
	/**
	 * Expiry in hours, passed only for image preview responses; HTML and page previews use the
	 * overload without an expiry.
	 */
	private static final int HOURS_TO_EXPIRES_IMAGE_PREVIEW = 24;

	private final Database database;
	private final PreviewService previewService;
	private final FileStoreOperations fileStore;
	private final ItemAuthorizer itemAuthorizer;


	@Inject
	public PreviewProvider(Database database, PreviewService previewService, FileStoreOperations fileStore, ItemAuthorizer itemAuthorizer)
	{
		this.database = database;
		this.previewService = previewService;
		this.fileStore = fileStore;
		this.itemAuthorizer = itemAuthorizer;
	}


	/**
	 * Get HTML preview of the office document.
	 *
	 * @param apiChannel
	 * @param itemId
	 * @param version
	 * @param fileName
	 * 
	 * @throws WorkspaceServerException
	 * @throws IOException
	 */
	public void getHtmlPreview(APIChannel apiChannel, long itemId, int version, String fileName) throws WorkspaceServerException, IOException
	{
		HttpServletRequest request = apiChannel.getRequest();
		HttpServletResponse response = apiChannel.getResponse();

		// Only "index.html" is served; any other name in the preview path ends as FILE_NOT_FOUND.
		if (!"index.html".equals(fileName))
			throw new WorkspaceServerException(ErrorCode.FILE_NOT_FOUND);

		// get file, check access
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
		// Returns null when the item has no file with this version, which is reported as
		// FILE_NOT_FOUND.
		ItemFile file = item.getFileWithVersion(version);
		if (file == null)
			throw new WorkspaceServerException(ErrorCode.FILE_NOT_FOUND);

		// The item metadata has been read at this point; every later step works only with the file
		// store and the response.
		database.commitTransaction();

		// process HTTP headers related to the response caching
		String eTag = HttpUtils.formatWeakETag(file.getVersion());
		// The ETag depends only on the file version, so a client that already holds this version
		// is answered without touching the file store.
		if (!HttpUtils.checkIfNoneMatch(request, response, eTag))
			return; // response is already sent therefore we can ignore the rest

		// send file content, generate preview if needed
		FileStoreItem indexFile = null;
		// The cache key is built from the file data id, not from the item, so the same stored data
		// always maps to the same preview entry.
		FileItemParams officePreviewParams = new HtmlPreviewParams(file.getFileDataId());
		try
		{
			indexFile = fileStore.get(officePreviewParams);

			// On a cache miss the preview is generated and then fetched again; generation may
			// store nothing, which the second check catches.
			if (!indexFile.exists())
			{
				generateHtmlPreview(item, file, officePreviewParams);
				indexFile = fileStore.get(officePreviewParams);
			}

			if (!indexFile.exists())
			{
				LogService.mainLogger().debug("HTML preview should exist, but no file returned from storage.");
				throw new WorkspaceServerException(ErrorCode.FILE_NOT_FOUND);
			}

			setResponseHeaders(response, indexFile, eTag);
			ByteStreams.copy(indexFile.getContent(), response.getOutputStream());
		}
		catch (Exception ex)
		{
			// Every failure here, including the FILE_NOT_FOUND thrown just above and I/O errors
			// while copying, is logged and turned into FILE_NOT_FOUND.
			LogService.mainLogger().error("Failed to generate preview", ex);
			throw new WorkspaceServerException(ErrorCode.FILE_NOT_FOUND);
		}
		finally
		{
			// indexFile is still null if fileStore.get threw; Guava's closeQuietly ignores null.
			Closeables.closeQuietly(indexFile);
		}
	}

	/**
	 * Get PDF preview of the office file.
	 *
	 * @param apiChannel
	 * @param itemId
	 * @param version
	 * @param page Starting with 1! (User friendly, zero based in filestore).
	 * @param width Required width of the preview - this is not exact size, the actual size is chosen based on it.
	 * @param height Required height of the preview - this is not exact size, the actual size is chosen based on it.
	 * @param zoomLevel zoom to use for the preview - in percent, i.e. 100 = actual size (96 DPI), 200 = zoom x2, 50 = zoom x0.5 etc.
	 * @throws WorkspaceServerException
	 * @throws IOException
	 */
	public void getPagePreview(APIChannel apiChannel, long itemId, int version, int page, int width, int height, float zoomLevel)
					throws WorkspaceServerException, IOException
	{
		HttpServletRequest request = apiChannel.getRequest();
		HttpServletResponse response = apiChannel.getResponse();
		// Converts the 1-based page number into the 0-based index used by the file store; a
		// request for page 0 becomes -1 and is rejected below.
		page--;

		// Negative sizes are answered with a 400 directly, with no exception thrown; zero is
		// allowed.
		if (width < 0 || height < 0)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Invalid PDF preview size: %dx%d", width, height));
			return;
		}
		if (page < 0)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Invalid page number: %d", page));
			return;
		}

		// Zoom errors are thrown as exceptions, unlike the size and page errors above, which write
		// the 400 response themselves.
		if (zoomLevel > MAX_ZOOM_LEVEL)
		{
			throw new InvalidParametersException(String.format("Zoom level too big: %f", zoomLevel));
		}

		// The cast to long keeps the product from overflowing int; 50000x50000 is 2.5e9, which
		// would wrap around as an int.
		if ((long) width * height > MAX_RESOLUTION)
		{
			throw new WorkspaceServerException(ErrorCode.INVALID_PARAMETERS,
							String.format("Max. preview resolution %d MPix exceeded (%dx%d)", MAX_RESOLUTION / 1000000, width, height));
		}

		// The int cast truncates the result. Zoom 2 gives 1.92, which becomes 1 and is rejected,
		// while zoom 2.1 gives 2.016, which becomes 2 and is accepted. A negative zoom also fails
		// the check below.
		int targetDpi = (int)(BASE_DPI * zoomLevel / 100.0);
		if (targetDpi < 2)
		{
			throw new InvalidParametersException(String.format("Zoom level too low: %f", zoomLevel));
		}

		// get file, check access
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
		ItemFile file = item.getFileWithVersion(version);
		if (file == null)
			throw new WorkspaceServerException(ErrorCode.FILE_NOT_FOUND);

		database.commitTransaction();

		// process HTTP headers related to the response caching
		String eTag = HttpUtils.formatWeakETag(file.getVersion());
		if (!HttpUtils.checkIfNoneMatch(request, response, eTag))
			return; // response is already sent therefore we can ignore the rest
		
		FileStoreItem previewFile = null;
		try
		{
			// if metadata for file are not ready, then start the job, but still generate preview if there is a cache
			if (!file.getPropertiesJSON().has("pageCount"))
				previewService.determineNumberOfPagesAsync(file);

			// The requested width, height and computed DPI go to PreviewService, which supplies
			// the preview item.
			previewFile = previewService.getPagePreview(file, page, width, height, targetDpi);
			if (!previewFile.exists())
			{
				LogService.mainLogger().debug("Document preview should exist, but no file returned from storage.");
				throw new WorkspaceServerException(ErrorCode.FILE_NOT_FOUND);
			}

			setResponseHeaders(response, previewFile, eTag);
			ByteStreams.copy(previewFile.getContent(), response.getOutputStream());
		}
		catch (IOException ex)
		{
			// I/O failures, for example while copying to the response, keep their cause in the
			// INTERNAL_ERROR that is thrown.
			LogService.mainLogger().warn("Rendering preview failed", ex);
			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "Cannot get requested preview", ex);
		}
		catch (Exception ex)
		{
			// Any other exception, including the FILE_NOT_FOUND thrown above, becomes
			// INTERNAL_ERROR; timeouts are also written to the warning log along with the storage
			// path of the source file.
			if (ex instanceof TimeoutException)
			{
				String warnMessage = String.format("Failed to generate pdf preview of item id=%d, page=%d, name=%s, file=%s",
								item.getId(),
								page,
								item.getName(),
								fileStore.getInfo(new FileParams(file.getFileDataId())).getPath());

				LogService.warningLogger().warn(warnMessage);
				LogService.mainLogger().warn(warnMessage, ex);
			}

			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "Rendering preview failed: " + ex.getMessage());
		}
		finally
		{
			Closeables.closeQuietly(previewFile);
		}
	}

	/**
	 * Get image preview/thumbnail.
	 *
	 * @param apiChannel
	 * @param itemId
	 * @param version
	 * @param width
	 * @param height
	 * @throws WorkspaceServerException
	 * @throws IOException
	 */
	public void getImagePreview(APIChannel apiChannel, long itemId, int version, Integer width, Integer height) throws WorkspaceServerException, IOException
	{
		HttpServletRequest request = apiChannel.getRequest();
		HttpServletResponse response = apiChannel.getResponse();

		// Unlike the other methods, the transaction is committed only after the image size has
		// been read from the file properties below.
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
		ItemFile sourceFile = item.getFileWithVersion(version);
		if (sourceFile == null)
			throw new WorkspaceServerException(ErrorCode.FILE_NOT_FOUND);

		// process ETag headers
		String eTag = HttpUtils.formatWeakETag(sourceFile.getVersion());
		// This early return skips the later commit, so the transaction is committed here as well.
		if (!HttpUtils.checkIfNoneMatch(request, response, eTag))
		{
			database.commitTransaction();
			return;
		}

		String fileName = sourceFile.getName();
		// The extension is lowercased before the output format is chosen: "photo.PNG" keeps "png",
		// while "scan.tiff" becomes "jpg".
		String sourceExtension = FilenameUtils.getExtension(fileName).toLowerCase();
		String targetExtension = getImageExtension(sourceExtension);
		long fileDataId = sourceFile.getFileDataId();

		ImageSize imageSize;
		try
		{
			// A missing "imageSize" object or a missing width or height throws JSONException,
			// which is reported as INTERNAL_ERROR.
			JSONObject imageSizeJson = sourceFile.getPropertiesJSON().getJSONObject("imageSize");
			imageSize = new ImageSize(imageSizeJson.getInt("width"), imageSizeJson.getInt("height"));
		}
		catch (JSONException ex)
		{
			LogService.mainLogger().warn(String.format("Failed to read size from JSON properties of item id=%d, name=%s", itemId, item.getName()), ex);
			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR);
		}

		database.commitTransaction();

		FileStoreItem previewFile = null;
		try
		{
			// If either dimension is missing, the original image size is used as the requested
			// size.
			ImageSize requiredSize = (width == null || height == null) ? imageSize : new ImageSize(width, height);
			ImageSize previewSize = ImageSizeStepper.limit(imageSize.calculateNewToFit(requiredSize), imageSize);

			LogService.previewsDebugLogger().debug("Calculations for {}: original image size {}; required size {}; calculated preview size {}",
					fileName, imageSize, requiredSize, previewSize);

			// Redirects when the computed size differs from the request, or when the request
			// explicitly names the original size. For an 800x600 image, asking for 800x600
			// redirects to a URL that carries only the version.
			if (!previewSize.equals(requiredSize) ||
					(previewSize.equals(imageSize) && width != null && height != null))
			{
				// All other query parameters and the fragment are dropped, so the canonical URL
				// holds only the size (when reduced) and the version.
				RequestURLBuilder canonicalUrl = new RequestURLBuilder(request)
						.removeAllRequestParameters()
						.removeHash();

				if (!previewSize.equals(imageSize))
				{
					canonicalUrl.addParameter("width", Integer.toString(previewSize.width));
					canonicalUrl.addParameter("height", Integer.toString(previewSize.height));
				}

				canonicalUrl.addParameter("version", Integer.toString(version));

				LogService.previewsDebugLogger().debug("Redirected from {} to canonical url {}", new RequestURLBuilder(request).toString(), canonicalUrl.toString());

				response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
				response.setHeader("Location", canonicalUrl.toString());
				// Flushing commits the 301 status and the Location header before returning.
				response.flushBuffer();

				return;
			}

			// TODO locking, what about ongoing conversion
			// try to get file from file store
			previewFile = fileStore.get(createParamsForImagePreview(fileDataId, targetExtension, previewSize, imageSize));

			if (!previewFile.exists())
			{
				FileStoreItem origFile = null;
				// generate a new preview image
				final FileStoreTmpItem tmpItem = fileStore.put(createParamsForImagePreview(fileDataId, targetExtension, previewSize, imageSize));
				try
				{
					origFile = fileStore.get(new FileParams(fileDataId), true); // get original file
					if (!origFile.exists())
					{
						LogService.mainLogger().warn("Failed to generate image preview of item id={}; original file was not found.", itemId);
						throw new WorkspaceServerException(ErrorCode.FILE_NOT_FOUND);
					}

					// The EXIF orientation of the original is passed into the resize operation.
					int exifOrientation = ImageUtils.getExifOrientation(sourceExtension, origFile);
					IMOperation resizeOp = createResizeOperation(previewSize, imageSize, exifOrientation);

					// The original content is fed in through an input provider, and the command
					// output is copied into tmpItem by the consumer below.
					ConvertCmd convertCmd = new ConvertCmd(true);
					convertCmd.setInputProvider(ImageUtils.createInputProvider(origFile.getContent()));
					convertCmd.setOutputConsumer(new OutputConsumer()
					{
						public void consumeOutput(InputStream inputStream) throws IOException
						{
							ByteStreams.copy(inputStream, tmpItem);
						}
					});
					// both input and output file formats are specified explicitly
					convertCmd.run(resizeOp, ImageUtils.getOperationParameter(sourceExtension), ImageUtils.getOperationParameter(targetExtension));
					tmpItem.setSaveOnClose();
				}
				catch (WorkspaceServerException wsex)
				{
					// Rethrown unchanged, so the FILE_NOT_FOUND for a missing original is neither
					// logged again nor turned into INTERNAL_ERROR.
					throw wsex;
				}
				catch (Exception ex)
				{
					LogService.mainLogger().warn(String.format("Failed to generate image preview of item id=%d, name=%s, file=%s",
							itemId, item.getName(), (origFile != null) ? origFile.getPath() : ""), ex);

					if (ex instanceof CommandException)
					{
						// Each line of the command's error output is logged on its own.
						for (String line : ((CommandException) ex).getErrorText())
							LogService.mainLogger().warn(line);
					}

					throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR);
				}
				finally
				{
					Closeables.closeQuietly(tmpItem);
					Closeables.closeQuietly(origFile);
				}

				// get newly saved file now
				previewFile = fileStore.get(createParamsForImagePreview(fileDataId, targetExtension, previewSize, imageSize));
			}

			// Also covers the case where the conversion finished but nothing came back from
			// storage.
			if (!previewFile.exists())
			{
				LogService.mainLogger().debug("Image preview should exist, but no file returned from storage.");
				throw new WorkspaceServerException(ErrorCode.FILE_NOT_FOUND);
			}

			// Only image previews get an expiry header, here 24 hours.
			setResponseHeaders(response, previewFile, eTag, HOURS_TO_EXPIRES_IMAGE_PREVIEW);
			ByteStreams.copy(previewFile.getContent(), response.getOutputStream());
		}
		finally
		{
			Closeables.closeQuietly(previewFile);
		}
	}


	/**
	 * Reads the stored file, runs it through HTMLValidator and writes the UTF-8 result under
	 * officePreviewParams. When the validator returns null nothing is written, and getHtmlPreview
	 * then throws FILE_NOT_FOUND. Exceptions propagate to the caller, which maps them to
	 * FILE_NOT_FOUND.
	 */
	private void generateHtmlPreview(Item item, ItemFile file, FileItemParams officePreviewParams) throws Exception
	{
		FileStoreItem inputItem = null;
		FileStoreTmpItem tmpItem = null;

		try
		{
			inputItem = fileStore.get(new FileParams(file.getFileDataId()));

			// process HTML to remove harmful HTML tags
			String cleanHTML = HTMLValidator.validate(inputItem.getContent(), true, String.format("preview of file id=%d", item.getId()));
			if (cleanHTML != null)
			{
				tmpItem = fileStore.put(officePreviewParams);
				CharStreams.write(cleanHTML, CharStreams.newWriterSupplier(tmpItem, Charsets.UTF_8));
				// setSaveOnClose is called only after the write succeeds, and the close happens in
				// finally.
				tmpItem.setSaveOnClose();
			}
		}
		finally
		{
			Closeables.closeQuietly(inputItem);
			Closeables.closeQuietly(tmpItem);
		}
	}

	private static void setResponseHeaders(HttpServletResponse response, FileStoreItem fsItem, String eTag)
	{
		HttpUtils.setContentHeaders(response, fsItem.getContentType(), fsItem.getContentLength(), eTag);
	}

	private static void setResponseHeaders(HttpServletResponse response, FileStoreItem fsItem, String eTag, int hoursToExpires)
	{
		HttpUtils.setContentHeaders(response, fsItem.getContentType(), fsItem.getContentLength(), eTag, hoursToExpires);
	}

	/**
	 * @return extension suitable for image conversion to a preview image, one of "jpg", "png" or "gif"
	 */
	private static String getImageExtension(String extension)
	{
		// The comparison ignores case, although getImagePreview already passes the extension
		// lowercased.
		if (extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("png"))
		{
			return extension;
		}

		return "jpg";
	}

	/**
	 * Preview entries are keyed by data id, output extension and size, with null dimensions for a
	 * full-size preview.
	 */
	private FileItemParams createParamsForImagePreview(long id, String extension, ImageSize previewSize, ImageSize imageSize)
	{
		Integer[] size = nullifySizeIfMax(previewSize, imageSize);
		return new ImagePreviewParams(id, extension, size[0], size[1]);
	}

	/**
	 * Receives the same null-for-full-size dimensions as the cache key, plus the EXIF orientation.
	 */
	private IMOperation createResizeOperation(ImageSize previewSize, ImageSize imageSize, int exifOrientation)
	{
		Integer[] size = nullifySizeIfMax(previewSize, imageSize);
		return ImageUtils.getResizeOperation(size[0], size[1], exifOrientation);
	}
	
	/**
	 * Returns {null, null} only when both dimensions equal the original. For an 800x600 original,
	 * a preview of 800x600 gives nulls, 400x300 gives {400, 300}, and 800x300 keeps both values.
	 */
	private Integer[] nullifySizeIfMax(ImageSize previewSize, ImageSize imageSize)
	{
		int previewWidth = previewSize.width;
		int previewHeight = previewSize.height;
		
		boolean hasPreviewMaxSize = previewWidth == imageSize.width && previewHeight == imageSize.height;

		return new Integer[] {
			hasPreviewMaxSize ? null : previewWidth,
			hasPreviewMaxSize ? null : previewHeight
		};
	}

}
