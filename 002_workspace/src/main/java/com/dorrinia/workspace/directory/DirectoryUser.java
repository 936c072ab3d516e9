/*
 * Holds the name, full name, email address and enabled flag of a directory account as a validated
 * bean. toJSON adds these to the base class's JSON, and importFromDirectory turns the account into
 * a stored User through User.createFromDirectory.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.validation.ValidUsername;

import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User account read from a directory service. Its fields carry the same constraints as the
 * matching fields of User, so a user that could not be imported fails validation already in the
 * import list.
 */
public class DirectoryUser extends DirectoryUserBase {
	/**
	 * The setter accepts any value, so these limits take effect only when the bean is validated.
	 */
	@Size(max = 191)
	@ValidUsername
	private String userName;
	@Size(max = 255)
	@Pattern(regexp = UserBase.USER_FULL_NAME_REGEXP)
	private String fullName;
	@Size(max = 255)
	private String emailAddress;
	private boolean enabled;

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/*
	 * UserBase methods
	 */
	@Override
	public String getFullName() {
		return fullName;
	}
	@Override
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	@Override
	public JSONObject toJSON() {
		// Starts from the base class's JSON and puts the three keys on top; a base key with the
		// same name would be overwritten.
		JSONObject jo = super.toJSON();
		try {
			jo.put("userName", userName);
			jo.put("emailAddress", emailAddress);
			// Stored as a JSON boolean, not a string.
			jo.put("enabled", enabled);
		} catch (JSONException e) { }
		return jo;
	}

	/*
	 * DirectoryUserBase methods
	 */
	@Override
	public UserBase importFromDirectory() {
		// Stays null when creation throws, so the caller gets null rather than an exception, and
		// the failure is logged with the directory GUID.
		User importedUser = null;
		try {
			importedUser = User.createFromDirectory(this);
		} catch (WorkspaceServerException ex) {
			LogService.mainLogger().error(String.format("Cannot import user "
				+ "with guid=%s", getDirectoryUuid()), ex);
		}
		return importedUser;
	}
}
