/*
 * Common state for a user entry read from a directory, before or after import: directory UUID, DN,
 * domain, description, optional photo and primary group ID, and an import State. Subclasses supply
 * the full name and the conversion into a local UserBase. The static lookups find local users
 * already imported from a directory entry, through named Hibernate queries on the application
 * database's current session.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.UserBase;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Size;

import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DirectoryUserBase {
	public enum State {
		/** user cannot be imported because it has invalid properties */
		UNIMPORTABLE, 
		/** User can be imported */
		IMPORTABLE, 
		/** User can be merged to imported user with same userName */
		MERGEABLE, 
		/** is imported and is automatically added to local db so don't show to user*/
		UNDELETABLE
	};
			
	@Size(max=255)
	private String directoryUuid;
	@Size(max=255)
	private String dn;
	@Size(max=255)
	private String domainName;
	@Size(max=255)
	private String description;
	private State state;
	private byte[] photo;
	private String primaryGroupID;
	
	public DirectoryUserBase() {
		// A new entry starts as IMPORTABLE until a caller assigns another state.
		state = State.IMPORTABLE;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	/** Domain Name - realm */
	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	

	
	public String getDirectoryUuid() {
		return directoryUuid;
	}

	public void setDirectoryUuid(String uuid) {
		this.directoryUuid = uuid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	

	public abstract String getFullName();

	public abstract void setFullName(String fullName);
	

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getPrimaryGroupID() {
		return primaryGroupID;
	}

	public void setPrimaryGroupID(String primaryGroupID) {
		this.primaryGroupID = primaryGroupID;
	}

	/**
	 * Builds the client view; photo and primaryGroupID are not included, and a null description is
	 * sent as "" so the key is always present.
	 */
	public JSONObject toJSON() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("directoryUuid", directoryUuid);
			jo.put("dn", dn);
			jo.put("domainName", domainName);
			jo.put("fullName", getFullName());
			jo.put("state", state);
			if(description == null)
				jo.put("description", "");
			else
				jo.put("description", description);
		} catch (JSONException ex) {
			//not posible
		}
		return jo;
	}
		
	public abstract UserBase importFromDirectory();
	
	/**
	 * Finds imported sibling of this user
	 * @return null if no sibling is imported
	 */
	public UserBase getImportedSibling() {
		// Looks up by this entry's own directoryUuid.
		return getImportedSibling(directoryUuid);
	}
	
	/**
	 * Binds the UUID to the named query "MemberSibling"; if several rows match, only the first in
	 * the query's order is returned.
	 */
	public static UserBase getImportedSibling(String uuid) {
		Session session = ApplicationServiceProvider.getDatabase().getSession();
		Query query = session.getNamedQuery("MemberSibling");
		query.setParameter("uuid", uuid);
		List list = query.list();
		
		if (list.isEmpty()) return null;
		return (UserBase) list.get(0);
	}
	
	public static List<UserBase> getImportedSiblings(Collection<String> uuid) {
		// Returns an empty list without running a query, which also avoids binding an empty
		// parameter list; a null collection throws NullPointerException here.
		if (uuid.isEmpty()) return Collections.emptyList();
		
		Session session = ApplicationServiceProvider.getDatabase().getSession();
		Query query = session.getNamedQuery("MemberSiblings");
		query.setParameterList("names", uuid);
		// Unchecked: the raw query result is returned as List<UserBase>.
		return query.list();
	}
}
