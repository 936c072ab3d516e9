/*
 * Serves file downloads and handles the JSON API calls that upload file versions, rename file
 * items and list their version history. Each entry point first loads the item through
 * itemAuthorizer with the operation it needs, then works on the Item and ItemFile model in the
 * current database session. File bytes are kept apart from that model, in fileStore, under the
 * FileData id. An upload adds one new ItemFile version and writes its content unless identical
 * stored content is already present. It then posts history and an optional activity story, and
 * registers a FileUploadedEvent on the current transaction.
 */
package com.dorrinia.workspace.api.client;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.dorrinia.workspace.ActivityBase;
import com.dorrinia.workspace.ActivityStory;
import com.dorrinia.workspace.AlreadyExistsException;
import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.DateHelper;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.FileData;
import com.dorrinia.workspace.History;
import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.antivir.AntivirService;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.events.BeforeFileUploadEvent;
import com.dorrinia.workspace.events.Change;
import com.dorrinia.workspace.events.FileUploadedEvent;
import com.dorrinia.workspace.events.FireEventAfterCompletionFactory;
import com.dorrinia.workspace.events.ItemEvent;
import com.dorrinia.workspace.filestore.FileStoreFreeSpaceWatchDog;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.fileupload.HashFileItem;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.ContentTypes;
import com.dorrinia.workspace.utils.FileUtils;
import com.dorrinia.workspace.validation.Validator;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileHandler extends APIHandler {

	/**
	 * Queried only after an upload has written its content, so the request fails once the store's
	 * hard limit is reached.
	 */
	private final FileStoreFreeSpaceWatchDog fileStoreFreeSpaceWatchDog;
	private final FireEventAfterCompletionFactory fireEventFactory;
	/**
	 * Holds the file contents under FileData ids; only getFile and putFileMethod use it.
	 */
	private final FileStoreOperations fileStore;
	private final AntivirService antivirService;
	
	@Inject
	public FileHandler(FileStoreFreeSpaceWatchDog fileStoreFreeSpaceWatchDog, FireEventAfterCompletionFactory fireEventFactory, FileStoreOperations fileStore, AntivirService antivirService) {
		this.fileStoreFreeSpaceWatchDog = fileStoreFreeSpaceWatchDog;
		this.fireEventFactory = fireEventFactory;
		this.fileStore = fileStore;
		this.antivirService = antivirService;
	}
	
	/**
	 * Streams one version of an item's file to the HTTP response and needs READ permission on the
	 * item. It throws FILE_NOT_FOUND when the item has no file with the requested version. The
	 * response carries a weak ETag built from the version number and goes through the
	 * If-None-Match check.
	 */
	public void getFile(long itemId, int version, String disposition, String suppliedName) throws WorkspaceServerException, IOException {
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
		ItemFile file = item.getFileWithVersion(version);
		if (file == null) {
			throw new WorkspaceServerException(ErrorCode.FILE_NOT_FOUND);
		}
		
		FileData fileData = file.getFileData();
		
		// Everything needed from the database is read before this commit, and the content copy
		// below starts only after it.
		database.commitTransaction();
		
		String eTag = HttpUtils.formatWeakETag(file.getVersion());
		HttpServletResponse response = apiChannel.getResponse();
		
		// When the check returns false, the method writes nothing further to the response.
		if (!HttpUtils.checkIfNoneMatch(apiChannel.getRequest(), response, eTag)) return;
		
		String contentDisposition = disposition;
		
		// A filename parameter is added only when the URL had no name segment; the stored name is
		// MIME-encoded as UTF-8 and quoted after the disposition type.
		if (suppliedName == null) {
			String encodedFileName = MimeUtility.encodeWord(file.getName(), "utf-8", null);
			contentDisposition += "; filename=\""+encodedFileName + "\"";
		}
		
		// Starts as null so the finally block can close it quietly even when fileStore.get throws.
		FileStoreItem fileStream = null;
		try {
			fileStream = fileStore.get(new FileParams(fileData.getId()));
			
			if ( fileStream.exists() ) {
				// Content-Length comes from the size recorded in FileData, not from the stream
				// itself.
				HttpUtils.setContentHeaders(response, ContentTypes.getTypeByFilename(file.getName()), fileData.getSize(), eTag);
				response.setHeader("Content-Disposition", contentDisposition);
				
				ByteStreams.copy(fileStream.getContent(), response.getOutputStream());
			} else {
				// Metadata pointing at content absent from the store is answered with a 404 and
				// cache headers instead of an exception.
				LogService.warningLogger().warn(String.format("File with id " + fileData.getId() + " was not found in store."));
				HttpUtils.sendCacheHeaders(response);
				response.sendError(HttpServletResponse.SC_NOT_FOUND); 
			}
		} finally {
			Closeables.closeQuietly(fileStream);
		}
	}
	
	
	/**
	 * API entry for uploads. It expects a multipart part named "file" plus either parentId, which
	 * creates or versions a child, or itemId, which adds a version to that item. parentId is
	 * checked first, so it wins when both are given. The method returns null when no file part
	 * arrived.
	 */
	@APICall(method="Files.putFile", externalShare=true)
	public JSONObject putFileMethod(JSONObject params, Map<String, HashFileItem> files) throws WorkspaceServerException, JSONException {
		
		HashFileItem fileItem = files.get("file");
		if (fileItem == null) {
			LogService.requestsDebugLogger().debug("Missing file in PutFile parameters. Upload canceled?");
			return null;
		}

		// getName drops any directory path sent by the client, so "C:\docs\a.txt" becomes "a.txt".
		String fileName = FilenameUtils.getName(fileItem.getName());
		if (fileName.isEmpty()) {
			throw new InvalidParametersException("Empty file name");
		}
		User currentUser = getCurrentUser();
				
		// The check's result steers nothing here; it is only returned to the caller as avChecked.
		boolean avChecked = antivirService.check(fileItem.getStoreLocation(), fileName, fileItem.getSize(), currentUser);

		// The entry is keyed by size and hash; its isDuplicate flag is used below to skip writing
		// bytes the store may already hold.
		FileData.FileDataEntry newFileData = FileData.getByHash(fileItem.getSize(), fileItem.getHash());
		

		
		Session session = database.getSession();
		Item item = null;
		Item parentItem = null;
		
		
		if(!params.isNull("parentId")) {
			long parentId = params.getLong("parentId");
			parentItem = itemAuthorizer.getItemWithAuthorization(parentId, Operation.CREATE, database.PESIMISTIC_WRITE);
			
			if(!parentItem.canContainChild("File")) {
				throw new InvalidParametersException("Attempt to upload the file outside a file library");
			}
			
			List<Item> existingItems = parentItem.getChildrenByName(fileName);
			int existingItemsCount = existingItems.size();
			// Two or more children with this name cannot be resolved to one target, so the upload
			// is refused.
			if (existingItemsCount > 1) {
				throw new AlreadyExistsException(fileName, existingItems);
			}
			
			// A single same-named child inside a FileLib or FileFolder gets a new version. If that
			// child is not a File, or the client set forceCreate, the upload is refused instead.
			if (existingItemsCount == 1 && parentItem.hasType("FileLib", "FileFolder") ) {
				
				if (!"File".equals(existingItems.get(0).getType())) {
					throw new AlreadyExistsException(existingItems);
				}
				
				if (params.optBoolean("forceCreate", false)) {
					throw new AlreadyExistsException(existingItems);
				}
				
				// it is a file library folder and a file exists => add new version of this file
				Item existingItem = existingItems.get(0);
				// Versioning an existing file needs UPDATE on that file and a lock check, on top
				// of CREATE on the parent.
				itemAuthorizer.checkItemAuthorization(existingItem, Operation.UPDATE);
				existingItem.checkLock(currentUser, true);
				item = existingItem;
				
			} else {
				// otherwise create a new file item, with a free name if the name is taken
				if (existingItemsCount == 1) {
					Set<String> names = new HashSet<String>();
					for( Item child : parentItem.getChildren() ) {
						names.add( child.getName() );
					}
					fileName = FileUtils.findFreeName( names, fileName );
				}				
				item = new Item(parentItem, "File", currentUser);
				item.setName(fileName);
				session.save(item); // saving it here (before creation of ItemFile) in order to get the ID
			}
			
		} else if(!params.isNull("itemId")) {
			long itemId = params.getLong("itemId");
			// With itemId the upload always becomes a new version of that item, which needs UPDATE
			// permission and a lock check.
			item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.UPDATE, database.PESIMISTIC_WRITE);
			item.checkLock(currentUser, true);
		} else {
			throw new InvalidParametersException("Neither itemId nor parentId is present");
		}
		
		ItemFile currentFile = item.getCurrentFile();
		
		// When the client sends updatingVersion, it must match the current version. For example, a
		// client that sends 3 while the server holds 4 gets VERSION_MISMATCH carrying the current
		// file's JSON.
		if(!params.isNull("updatingVersion")) {
			if(currentFile == null) {
				throw new CommonActionException(ErrorCode.ITEM_NOT_FOUND);
			}
			if(currentFile.getVersion() != params.getInt("updatingVersion")) {
				throw new WorkspaceServerException(ErrorCode.VERSION_MISMATCH, null, currentFile.toJSON(false));
			}
		}
		
		// at this point, the user has already been recognized as the owner or has permission to update the file
		
		int nextVersion = 1;
		// Versions count up from 1: the first upload gets 1, and after version 4 the next one is
		// 5.
		if (currentFile != null) {
			nextVersion = currentFile.getVersion();
			nextVersion++;			
		}
		
		ItemFile newFile = new ItemFile();
		newFile.setVersion(nextVersion);
		String newFileName;
		// A File item keeps the name of its current version, so uploading "b.txt" as a new version
		// of "a.txt" still yields "a.txt". The first version, and items of other types, take the
		// uploaded name.
		if (item.getType().equals("File") && currentFile != null) {
			newFileName = currentFile.getName();
		} else {
			newFileName = fileName;
		}
		newFile.setName(newFileName);
		newFile.setCreatedBy(currentUser);
		// These are the client's file-system times; optString yields an empty string when a key is
		// absent.
		newFile.setCreatedTimeFS(DateHelper.parseISOZulu(params.optString("createdTimeFS")));
		newFile.setModifiedTimeFS(DateHelper.parseISOZulu(params.optString("modifiedTimeFS")));
		
		newFile.setFileData(newFileData.fileData);
		// The version is validated before it is attached to the item and set as current.
		Validator.validate(newFile);
		
		newFile.setItem(item);
		item.getFiles().add(newFile);
		item.setCurrentFile(newFile);


		try {
			// Flushing here inserts the version row before any bytes are stored. A constraint
			// violation is reported as INTERNAL_ERROR naming the version, e.g. "Version 5 already
			// exists.", and nothing is written to the store.
			session.flush();
		} catch(ConstraintViolationException ex) {
			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, String.format("Version %d already exists.", nextVersion), ex);
		}


		eventBus.fireEvent( new BeforeFileUploadEvent(newFile) );
		
		FileItemParams fileParams = new FileParams(newFile.getFileDataId()).withLength(fileItem.getSize());
		try {
			// Bytes are skipped only when FileData is a duplicate and the store already has that
			// content. A duplicate whose stored content is missing is written again.
			if (!newFileData.isDuplicate || !fileStore.getInfo(fileParams).exists()) {
				fileStore.put(fileParams, fileItem.getInputStream());
			}
		} catch (Exception ex) {
			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "Upload error", ex);
		}
		
		String comment = params.optString("comment", null);
		// A non-empty comment posts an activity story on the owning item, linked to this item and,
		// for File items, to the version just created.
		if( !StringUtils.isEmpty(comment) ) {		
			ActivityStory activity = new ActivityStory(item.getOwningItem(), getCurrentUser(), comment);
			activity.setRelatedItem(item);
			if(item.hasType("File")) {
				activity.setRelatedItemFile(item.getCurrentFile());
			}
			Validator.validate(activity);
			activity.post(ActivityBase.PostType.CREATE);
		}
		
		History history = new History("FileLib.UploadFile", item.getOwningItem(), currentUser);
		history.setRelatedItem(item);
		JSONObject contentJSON = new JSONObject();
		contentJSON.put("version", newFile.getVersion());
		// The parent reference is recorded only for uploads made through parentId.
		if (parentItem != null) {
			JSONObject parentItemRefJson = new JSONObject()
					.put("id", parentItem.getId())
					.put("type", parentItem.getType());
			contentJSON.put("parentItemRef", parentItemRefJson);
		}
		history.setContentJSON(contentJSON);
		history.post();

		// The extracted text cache is cleared because the current content has just changed.
		item.deleteExtractedTextCache();
		
		// By default the response omits the item value but includes its file data.
		boolean includeValue = params.optBoolean("responseIncludeValue", false);
		boolean includeFile = params.optBoolean("responseIncludeFile", true);
		JSONObject rv = new JSONObject().put("item", item.toJSON(includeValue, includeFile));
		
		// This check runs after the content is stored. Reaching the hard limit throws
		// FILESTORE_LIMIT_REACHED, so the upload event below is never registered.
		if (fileStoreFreeSpaceWatchDog.isHardLimitReached()) {
			fileStoreFreeSpaceWatchDog.handleHardLimit();
			
			throw new WorkspaceServerException(ErrorCode.FILESTORE_LIMIT_REACHED);
		}
		
		fireEventFactory.create( new FileUploadedEvent(item, newFile) ).registerOnCurrentTransaction();
		rv.put("avChecked", avChecked);
		return rv;
	}
	
	
	
	/**
	 * Renames an item and its current file version together; this needs UPDATE permission and a
	 * lock check. A name already used by any other sibling is refused. Renaming to the item's own
	 * name passes, because the only match is the item itself.
	 */
	@APICall(method="Files.rename", externalShare=true)
	public JSONObject renameFileMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		long itemId = params.getLong("id");
		String newFileName = params.getString("newFileName");
		User currentUser = getCurrentUser();
		
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.UPDATE);
		item.checkLock(currentUser, true);
		
		Item parentItem = item.getParent();
		if(parentItem != null) {
			List<Item> sameNameChild = parentItem.getChildrenByName(newFileName);
			if(sameNameChild.size() > 1 || (sameNameChild.size() == 1 && sameNameChild.get(0) != item)) {
				throw new AlreadyExistsException(sameNameChild);
			}
		}
		
		// The old name is kept for the history entry below.
		String oldFileName = item.getName();
		item.setName(newFileName);
		Validator.validate(item);
		item.onUpdate(currentUser, new Date());
		
		ItemFile currentFile = item.getCurrentFile();
		// Only the current version is renamed; older versions keep the names they were uploaded
		// with.
		if(currentFile != null) {
			currentFile.setName(newFileName);
			Validator.validate(currentFile);
		}
		
		History history = new History("FileLib.RenameFile", item.getOwningItem(), currentUser);
		history.setRelatedItem(item);
		history.setContentJSON(new JSONObject().put("oldFileName", oldFileName).put("newFileName", newFileName));
		history.post();

		fireEventFactory.create( new ItemEvent(item, Change.RENAMED) ).registerOnCurrentTransaction();
		
		return new JSONObject().put("item", item.toJSON());
	}
	
	
	
	/**
	 * Lists every stored version of the item in the order item.getFiles() returns them; only READ
	 * permission is needed.
	 */
	@APICall(method="Files.getHistory")
	public JSONObject getFileHistoryMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		long itemId = params.getLong("id");
				
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
		
		JSONArray fileHistory = new JSONArray();
		for(ItemFile itemFile : item.getFiles()) {
			fileHistory.put( itemFile.toJSON(true) );
		}
		
		return new JSONObject().put("history", fileHistory);
	}
	
}
