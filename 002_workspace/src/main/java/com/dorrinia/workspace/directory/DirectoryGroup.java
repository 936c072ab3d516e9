/*
 * Directory group record whose groupName doubles as the UserBase full name; it adds that name to
 * its JSON and imports itself as a UserGroup.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.UserGroup;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;

import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryGroup extends DirectoryUserBase {
	@Size(max = 255)
	@Pattern(regexp = "^ *[^@<> ][^@<>]*$")
	private String groupName;

	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/*
	 * UserBase methods
	 */
	@Override
	public String getFullName() {
		return groupName;
	}
	@Override
	public void setFullName(String fullName) {
		this.groupName = fullName;
	}
	@Override
	public JSONObject toJSON() {
		JSONObject jo = super.toJSON();
		try {
			jo.put("groupName", groupName);
		} catch (JSONException e) { }
		return jo;
	}

	/*
	 * DirectoryUserBase methods
	 */
	@Override
	public UserBase importFromDirectory() {
		// Stays null when import throws, so callers get null after the error is logged.
		UserGroup importedGroup = null;
		try {
			importedGroup = UserGroup.createFromDirectory(this);
		} catch (WorkspaceServerException ex) {
			LogService.mainLogger().error(String.format("Cannot import group "
				+ "with guid=%s", getDirectoryUuid()), ex);
		}
		return importedGroup;
	}
}
