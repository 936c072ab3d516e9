/*
 * Answers admin requests about server-side storage directories: whether an absolute path is a
 * writable directory, creating it when missing, and listing subdirectories for a folder browser.
 * pathExist and createPath both reject relative paths and then share getDirectoryAccessResult,
 * which maps the directory's state to the integer code returned as "result". getDirs lists the
 * filesystem roots for an empty path and otherwise the child directories, sorted by a collator for
 * the session's language. batchRun runs a list of API calls in order through the current scope and
 * collects one result per command.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APICallParams;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.login.UnauthorizedException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.NoopTranslator;
import com.dorrinia.workspace.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorePathHandler extends APIHandler {

	/**
	 * Codes returned as "result": 0 is a writable directory, 1 is missing or not a directory, 2 is
	 * a directory without write permission.
	 */
	private static final int DIRECTORY_EXIST = 0;
	private static final int DIRECTORY_NOT_EXIST = 1;
	private static final int DIRECTORY_EXIST_ACCESS_DENIED = 2;
	@SuppressWarnings("unused")
	private static final int DIRECTORY_UNACCESSIBLE = 3;

	public StorePathHandler() {
	}

	@APICall(method = "Server.pathExist", adminRole=AdminRole.AUDITOR)
	public JSONObject pathExist(JSONObject params) throws JSONException, WorkspaceServerException {
		// getString throws JSONException when "path" is absent, and an empty string gives a
		// relative File, so it fails the absolute check below.
		final File path = new File(params.getString("path"));
		if (!path.isAbsolute()) {
			throw new InvalidParametersException(NoopTranslator.ENGINE_TRANSLATE("You need to enter a non-empty absolute path.", "serverMessage"));
		}
		JSONObject rv = new JSONObject();
		rv.put("result", getDirectoryAccessResult(path));
		return rv;
	}

	@APICall(method = "Server.createPath", adminRole=AdminRole.FULL_ADMIN)
	public JSONObject createPath(JSONObject params) throws JSONException, WorkspaceServerException {
		final File path = new File(params.getString("path"));
		if (!path.isAbsolute()) {
			throw new InvalidParametersException(NoopTranslator.ENGINE_TRANSLATE("You need to enter a non-empty absolute path.", "serverMessage"));
		}
		// create the missing directories
		if (!path.exists()) {
			// mkdirs also creates missing parents, and its return value is ignored, so a failure
			// shows up only through the access check that follows.
			path.mkdirs();
			FileUtils.setOwnerAccessPermissions(path);
		}

		// check path directories
		JSONObject rv = new JSONObject();
		// The code reflects the state after the attempt; for example, an existing read-only
		// directory is left unchanged and yields 2.
		rv.put("result", getDirectoryAccessResult(path));
		return rv;

	}

	private int getDirectoryAccessResult(File file) {
		final int accessResult;
		// A path that exists as a regular file counts as not existing and gives 1.
		if (file.exists() && file.isDirectory()) {
			if (file.canWrite()) {
				accessResult = DIRECTORY_EXIST;
			} else {
				accessResult = DIRECTORY_EXIST_ACCESS_DENIED;
			}
		} else {
			accessResult = DIRECTORY_NOT_EXIST;
		}
		return accessResult;
	}

	@APICall(method = "Server.getDirs", adminRole=AdminRole.AUDITOR)
	public JSONObject getDirs(JSONObject params) throws JSONException, WorkspaceServerException {
		FileFilter dirFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		};

		JSONArray dirList = new JSONArray();

		String path = params.getString("fullPath");
		File[] list;
		// An empty fullPath means browsing from the top, so the filesystem roots are listed
		// instead of a folder's children.
		if (path.equals("")) {
			list = File.listRoots();
		} else {
			File fullpath = new File(path);
			// listFiles returns null when the path is not a readable directory, and dirList then
			// stays empty.
			list = fullpath.listFiles(dirFilter);
		}
		if (list != null) {

			Locale sortLocale;

			ApplicationType app = (ApplicationType) getHttpSession().getAttribute("application");
			// Admin sessions sort by the admin's saved language, and a missing setting gives the
			// empty-language root locale; other sessions use the request's locale.
			if (ApplicationType.ADMIN.isSubTypeOf(app)) {
				String language = getCurrentUser().getAdminSettingsJSON().optString("language", "");
				sortLocale = new Locale(language);// get admin language locale
			} else {
				sortLocale = apiChannel.getRequest().getLocale();// get client language locale
			}

			final Collator collator = Collator.getInstance(sortLocale);

			Comparator<File> fileNameComparator = new Comparator<File>() {
				@Override
				public int compare(final File o1, final File o2) {
					// Entries of one folder share the same parent prefix, so the order follows
					// their names under the collator's rules.
					return collator.compare(o1.getAbsolutePath(), o2.getAbsolutePath());
				}
			};

			Arrays.sort(list, fileNameComparator);

			for (File f : list) {
				// Each entry's children are listed only to tell the client whether it can be
				// expanded; unreadable directories report false.
				File[] subDirs = f.listFiles(dirFilter);
				final boolean hasSubdirectory;
				if (subDirs != null && subDirs.length > 0) {
					hasSubdirectory = true;
				} else {
					hasSubdirectory = false;
				}
				final String name;
				// Root entries have an empty name, so their absolute path is shown instead.
				if (f.getName().equals("")) {
					name = f.getAbsolutePath();
				} else {
					name = f.getName();
				}

				JSONObject dir = new JSONObject();
				dir.put("name", name);
				dir.put("hasSubdirectory", hasSubdirectory);
				dirList.put(dir);
			}
		}
		JSONObject rv = new JSONObject();
		rv.put("dirList", dirList);
		return rv;
	}

	@APICall(method = "Batch.run")
	public JSONArray batchRun(JSONObject params) throws JSONException, WorkspaceServerException {

		JSONArray commandList = params.getJSONArray("commandList");
		JSONArray resultList = new JSONArray();

		for (int i = 0; i < commandList.length(); i++) {
			JSONObject command = commandList.getJSONObject(i);
			APICallParams methodParams = new APICallParams(command.getString("method"), command.getJSONObject("params"), null);
			JSONObject result;
			try {
				// Each command runs with the same channel and scope as this request, in array
				// order.
				result = apiChannel.buildResult(new JSONObject(), (JSONObject) currentApiScope.execute(apiChannel, methodParams));
			} catch (UnauthorizedException ex) {
				// an UnauthorizedException should not cause the batch abort
				// i.e. if the permission for one function is not there, the commands
				// for other functions (and objects, too) should be executed
				result = new JSONObject();
			} catch(WorkspaceServerException ex) {
				// Server errors are logged and stored as an error object in that command's slot,
				// so the remaining commands still run.
				LogService.mainLogger().warn("Batch operation failed.", ex);
				result = apiChannel.buildError(ex);
			}
			// Result i matches command i; a call denied for lack of permission leaves an empty
			// object in its slot.
			resultList.put(result);
		}
		return resultList;
	}
}
