/*
 * Produces document previews: it converts office documents to PDF, counts pages, and renders PDF
 * pages to images, handing each job to a thread pool as a PreviewFutureTask. Each job kind has its
 * own map from TaskId to running task, so concurrent requests for the same file and parameters
 * share one task instead of starting another. removeTask drops an entry, so a later request starts
 * a new task. The synchronous getters first look in the file store and only start or join a task
 * when the output is missing, then wait with a timeout. Uploads of PDFs or office documents start
 * page counting and first-page rendering in the background.
 */
package com.dorrinia.workspace.previews;

import com.google.common.eventbus.Subscribe;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.events.FileUploadedEvent;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.filestore.params.DocumentPreviewParams;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.filestore.params.PdfFilePreviewParams;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.TenantRunnable;
import com.dorrinia.workspace.previews.tasks.DocumentToPdfTask;
import com.dorrinia.workspace.previews.tasks.NumberOfPagesTask;
import com.dorrinia.workspace.previews.tasks.PdfPageToPngTask;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewService implements Service {
	/**
	 * Fixed size of the primary pool, which runs page counting and page rendering, so at most four
	 * of these jobs execute at once.
	 */
	private static final int MAX_THREADS = 4;
	/**
	 * Pages are rendered in groups of this size; see generatePdfPages.
	 */
	private static final int PAGES = 3;

	/**
	 * Seconds that background callers and getPdfFile wait for a task, which is one hour.
	 */
	private static final long SERVER_TIMEOUT = 3600;
	/**
	 * Seconds getPagePreview waits for a rendering task before the TimeoutException reaches its
	 * caller.
	 */
	private static final long CLIENT_TIMEOUT = 60;

	/**
	 * Running tasks keyed by TaskId, one map per job kind. Conversion and counting both use keys
	 * with null parameters, and keeping the maps apart stops those keys from colliding.
	 */
	private final Map<TaskId, PreviewFutureTask> documentToPdfTasks;
	private final Map<TaskId, PreviewFutureTask> numberOfPagesTasks;
	private final Map<TaskId, PreviewFutureTask> pdfPageToPngTasks;

	private final ExecutorService primaryThreadPool;
	private final ExecutorService supportThreadPool;

	private final FileStoreOperations fileStore;
	private final TaskFactory taskFactory;

	@Inject
	public PreviewService(FileStoreOperations fileStore, TaskFactory taskFactory) {
		this.fileStore = fileStore;
		this.taskFactory = taskFactory;

		// Each map is wrapped so that its own monitor is the lock. The lookup methods synchronize
		// on the map itself, which makes their check-then-put atomic with respect to removeTask.
		documentToPdfTasks = Collections.synchronizedMap(new HashMap<TaskId, PreviewFutureTask>());
		numberOfPagesTasks = Collections.synchronizedMap(new HashMap<TaskId, PreviewFutureTask>());
		pdfPageToPngTasks = Collections.synchronizedMap(new HashMap<TaskId, PreviewFutureTask>());

		primaryThreadPool = Executors.newFixedThreadPool(MAX_THREADS);
		// The cached pool starts a new thread whenever none is idle. PDF conversions and the async
		// wrappers, which block while waiting on primary-pool tasks, therefore never wait for a
		// free thread.
		supportThreadPool = Executors.newCachedThreadPool();
		LogService.mainLogger().info("Previews generator started.");
	}

	@Override
	public void init() {
	}

	@Override
	@PreDestroy
	public void shutdown() {
		// shutdownNow interrupts running work and drops queued work without waiting for either,
		// and the task maps are left as they are.
		supportThreadPool.shutdownNow();
		primaryThreadPool.shutdownNow();

		LogService.mainLogger().info("Previews generator stopped.");
	}

	/**
	 * Only office documents and PDFs are accepted. A page image that is already stored is returned
	 * directly. Otherwise the triple containing the page is rendered or joined, and the item is
	 * fetched again after the wait. A timeout is thrown to the caller but does not cancel the
	 * shared task, which keeps running for other requests.
	 */
	public FileStoreItem getPagePreview(final ItemFile itemFile, final int page, final int width, final int height, final int dpi) throws Exception {
		if (!itemFile.isOfficeDocument() && !itemFile.isPdf()) {
			throw new IllegalArgumentException(String.format("Item is not a document or PDF, id=%d ", itemFile.getItem().getId()));
		}

		// The requested page is passed as both bounds, so the lookup names a single page's image.
		final PdfFilePreviewParams params = new PdfFilePreviewParams(itemFile.getFileDataId(), page, page, width, height, dpi);
		FileStoreItem requestedPage = fileStore.get(params);

		// requested page preview already exist in filesystem
		if (requestedPage.exists()) {
			return requestedPage;
		}

		final PreviewFutureTask task = generatePdfPages(itemFile, page, width, height, dpi);
		task.get(CLIENT_TIMEOUT, TimeUnit.SECONDS);

		requestedPage = fileStore.get(params);
		return requestedPage;
	}

	/**
	 *  Pages are rendered in triples: the requested page determines which
	 *  triple is rendered, and a running task for the same triple is reused.
	 * @param itemFile specific item
	 * @param page Number of preview page
	 * @param width width of the page
	 * @param height height of the page
	 * @param dpi dpi of the preview
	 * @return PreviewFutureTask
	 */
	private PreviewFutureTask generatePdfPages(ItemFile itemFile, int page, int width, int height, int dpi) {

		// Integer division rounds down to the start of the triple. For example, page 4 gives 4/3*3
		// = 3 with lastPage 5, and page 0 gives pages 0 to 2.
		int firstPage = (page / PAGES) * PAGES;
		int lastPage = firstPage + PAGES - 1;

		final FileParams fileParams = new FileParams(itemFile.getFileDataId());
		final PreviewParameters pp = new PreviewParameters(firstPage, lastPage, width, height, dpi);
		final TaskId taskId = taskFactory.getTaskId(itemFile.getFileDataId(), pp);

		// Holding the map's lock across get, put and submit makes sure that two callers asking for
		// the same triple receive the same task.
		synchronized (pdfPageToPngTasks) {
			PreviewFutureTask renderingTask = pdfPageToPngTasks.get(taskId);
			if (renderingTask == null) {
				renderingTask = new PreviewFutureTask(taskFactory.getPdfPageToPngTask(taskId, itemFile, page));
				pdfPageToPngTasks.put(taskId, renderingTask);
				primaryThreadPool.submit(renderingTask);
			} else {
				LogService.previewsDebugLogger().debug("Preview rendering already in progress for file {}.", fileStore.getPath(fileParams));
			}
			return renderingTask;
		}
	}

	private PreviewFutureTask determineNumberOfPages(final ItemFile itemFile) {
		synchronized (numberOfPagesTasks) {
			final long fileId = itemFile.getFileDataId();
			// The key carries null parameters, so one count runs per file whatever the render
			// settings.
			final TaskId taskId = taskFactory.getTaskId(fileId, null);
			PreviewFutureTask task = numberOfPagesTasks.get(taskId);
			if (task == null) {
				task = new PreviewFutureTask(taskFactory.getNumberOfPagesTask(taskId, itemFile));
				numberOfPagesTasks.put(taskId, task);
				primaryThreadPool.submit(task);
			} else {
				LogService.previewsDebugLogger().debug("Pages counting already in progress for file {}.", fileStore.getPath(new FileParams(fileId)));
			}
			return task;
		}
	}

	/** PDF from office document generation. */
	public FileStoreItem getPdfFile(final ItemFile itemFile, final FileParams fileParams) throws Exception {
		// A PDF is its own preview, so the stored file for the given params is returned without
		// conversion.
		if (itemFile.isPdf()) {
			return fileStore.get(fileParams);
		}

		if (!itemFile.isOfficeDocument()) {
			throw new IllegalArgumentException(String.format("Unable to count pages of %s", fileStore.getPath(fileParams)));
		}

		final DocumentPreviewParams pdfPreviewParams = new DocumentPreviewParams(itemFile.getFileDataId());
		FileStoreItem pdfPreview = fileStore.get(pdfPreviewParams);
		if (!pdfPreview.exists()) {
			PreviewFutureTask task = null;
			try {
				task = generatePdf(itemFile);
				// Waits up to an hour. An ExecutionException from a failed conversion propagates
				// unchanged.
				task.get(SERVER_TIMEOUT, TimeUnit.SECONDS);

				pdfPreview = fileStore.get(pdfPreviewParams);
				// A task that finishes without writing the expected PDF is reported as a missing
				// file rather than returned.
				if (!pdfPreview.exists()) {
					throw new FileNotFoundException(String.format("Expected file %s doesn't exist.", pdfPreview.getPath()));
				}
			} catch (TimeoutException ex) {
				// On timeout the shared conversion is cancelled for every caller waiting on it,
				// and then the exception is rethrown.
				task.cancel();
				throw ex;
			}
		}

		return pdfPreview;
	}

	private PreviewFutureTask generatePdf(ItemFile itemFile) {
		synchronized (documentToPdfTasks) {
			final long fileId = itemFile.getFileDataId();
			final TaskId taskId = taskFactory.getTaskId(fileId, null);
			PreviewFutureTask generatePdfTask = documentToPdfTasks.get(taskId);
			if (generatePdfTask == null) {
				generatePdfTask = new PreviewFutureTask(taskFactory.getDocumentToPdfTask(taskId, itemFile));
				documentToPdfTasks.put(taskId, generatePdfTask);
				// Conversion goes to the cached pool rather than the four-thread pool, so it does
				// not occupy rendering threads.
				supportThreadPool.submit(generatePdfTask);
			} else {
				LogService.previewsDebugLogger().debug("Conversion to PDF already in progress for file {}.", fileStore.getPath(new FileParams(fileId)));
			}
			return generatePdfTask;
		}
	}

	public void generatePreviewsAsync(final ItemFile itemFile, final int page, final int width, final int height, final int dpi) {
		final Runnable runnable = new TenantRunnable() {
			@Override
			public void tenantAwareRun() {
				PreviewFutureTask genPreviewTask = null;
				try {
					genPreviewTask = generatePdfPages(itemFile, page, width, height, dpi);
					// The wait runs on a support-pool thread, so a timeout can cancel the task.
					// Only a timeout cancels the task and is logged; any other exception ends the
					// wrapper without a log entry.
					genPreviewTask.get(SERVER_TIMEOUT, TimeUnit.SECONDS);
				} catch (Exception e) {
					if (e instanceof TimeoutException) {
						genPreviewTask.cancel();

						LogService.mainLogger().error(String.format("Error generating previews asynchronously of item id=%d, name=%s, file=%s",
								itemFile.getItem().getId(), itemFile.getItem().getName(), fileStore.getPath(new FileParams(itemFile.getFileDataId()))), e);
					}
				}
			}
		};

		supportThreadPool.submit(runnable);
	}

	public void determineNumberOfPagesAsync(final ItemFile itemFile) {
		final Runnable runnable = new TenantRunnable() {
			@Override
			public void tenantAwareRun() {
				final PreviewFutureTask countPagesTask = determineNumberOfPages(itemFile);
				try {
					countPagesTask.get(SERVER_TIMEOUT, TimeUnit.SECONDS);
				} catch (Exception e) {
					if (e instanceof TimeoutException) {
						countPagesTask.cancel();
					}
					// Every failure is logged. An ExecutionException is unwrapped so that the log
					// shows the task's own exception.
					LogService.mainLogger().warn(String.format("Failed count pages of item id=%d, name=%s, file=%s",
							itemFile.getItem().getId(), itemFile.getItem().getName(), fileStore.getPath(new FileParams(itemFile.getFileDataId()))),
							(e instanceof ExecutionException) ? e.getCause() : e);
				}
			}
		};

		supportThreadPool.submit(runnable);
	}

	/**
	 * Removes the task's TaskId from the map that matches its type, so a later request creates a
	 * new task. The synchronized map makes this removal atomic with the lookups. A PreviewTask of
	 * any other type is rejected.
	 */
	public void removeTask(PreviewTask task) {
		if (task instanceof DocumentToPdfTask) {
			documentToPdfTasks.remove(task.getTaskId());
		} else if (task instanceof NumberOfPagesTask) {
			numberOfPagesTasks.remove(task.getTaskId());
		} else if (task instanceof PdfPageToPngTask) {
			pdfPageToPngTasks.remove(task.getTaskId());
		} else {
			throw new IllegalArgumentException("Unknown preview task type.");
		}
	}

	/**
	 * Called by the Guava EventBus when a file is uploaded. Files that are neither PDF nor office
	 * documents are ignored. For the others, pages are counted and the first triple is rendered at
	 * width and height 0 and 96 dpi, both in the background.
	 */
	@Subscribe
	public void onFileUpload(final FileUploadedEvent event) {
		final ItemFile newFile = event.getNewFile();
		if (newFile.isPdf() || newFile.isOfficeDocument()) {
			determineNumberOfPagesAsync(newFile);

			//First page is filled immediately.
			generatePreviewsAsync(newFile, 0, 0, 0, 96);
		}
	}
}
