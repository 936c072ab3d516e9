/*
 * Data.import reads the uploaded "file" part and imports its contents through a
 * DemoContentImporter built for the current user. Every top-level request parameter is passed to
 * the importer as a placeholder value. After the import, the method checks the file store's hard
 * limit and returns a simple JSON form of each imported item. The importer factory is created anew
 * on each call from the handler's database, the application's file store operations and the event
 * bus.
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.export.DemoContentImporter;
import com.dorrinia.workspace.export.DemoContentImporterFactory;
import com.dorrinia.workspace.filestore.FileStoreFreeSpaceWatchDog;
import com.dorrinia.workspace.fileupload.HashFileItem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API methods for data import.
 *
 */
public class ImportExportHandler extends APIHandler {

	/**
	 * Checked only after the import has finished, so the content is already stored when the limit
	 * error is raised.
	 */
	private final FileStoreFreeSpaceWatchDog fileStoreFreeSpaceWatchDog;
	
	@Inject
	public ImportExportHandler(FileStoreFreeSpaceWatchDog fileStoreFreeSpaceWatchDog) {
		this.fileStoreFreeSpaceWatchDog = fileStoreFreeSpaceWatchDog;
	}

	@APICall(method="Data.import")
	public JSONObject importDataMethod(JSONObject params, Map<String, HashFileItem> files) throws WorkspaceServerException, JSONException, IOException {
		JSONObject rv = new JSONObject();		
		JSONArray importedItemsJson = new JSONArray();		
		// append stores importedItemsJson inside a new JSONArray under "items". Items added to
		// importedItemsJson later still show up in the response, because the same object is
		// referenced.
		rv.append("items", importedItemsJson);

		HashFileItem fileItem = files.get("file");
		if (fileItem == null) {
			throw new InvalidParametersException("Missing file in Data.import parameters. Import canceled?");
		}

		String fileName = FilenameUtils.getName(fileItem.getName());
		if (fileName.isEmpty()) {
			throw new InvalidParametersException("Empty file name");
		}		
		
		User currentUser = getCurrentUser();
				
		DemoContentImporterFactory demoContentImporterFactory = new DemoContentImporterFactory(database, ApplicationServiceProvider.getFileStoreOperations(), eventBus);
		DemoContentImporter demoContentImporter = demoContentImporterFactory.create(currentUser.getId());
		
		// Each key becomes a placeholder name with its string value, e.g. {"title":"Demo"} maps
		// title to Demo.
		if(params != null) {
			Map<String, String> placeholdersValues = new HashMap<String, String>();
			@SuppressWarnings("rawtypes")
			Iterator keys = params.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				placeholdersValues.put(key, params.getString(key));
			}			
		
           demoContentImporter.setPlaceholderValues(placeholdersValues);
		}		
		
		// The import reads straight from the file where the upload was stored.
		File sampleFile = fileItem.getStoreLocation();
		Set<Item> importedItems = demoContentImporter.importSampleContent(sampleFile);		

		// Reaching the hard limit throws FILESTORE_LIMIT_REACHED, so no item list is returned.
		if (fileStoreFreeSpaceWatchDog.isHardLimitReached()) {
			fileStoreFreeSpaceWatchDog.handleHardLimit();
			
			throw new WorkspaceServerException(ErrorCode.FILESTORE_LIMIT_REACHED);
		}

		for(Item importedItem : importedItems) {
			 importedItemsJson.put(importedItem.toSimpleJSON());
        }
		
		return rv;
	}
}
