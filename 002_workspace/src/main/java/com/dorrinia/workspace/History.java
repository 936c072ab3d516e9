/*
 * Records one user activity on an item as a persistable entry: an action type from the constants
 * below, the acting user, the owning item, and optionally a related item, a target user and JSON
 * details stored as a string. post saves the entry in the current Hibernate session and defers
 * writing an activity-log line until that transaction commits. At that point the entry is reloaded
 * in a fresh session and formatted by writeToLog. toJSON gives the entry's client representation.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.logs.LogService;

import java.util.Date;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.validation.constraints.Size;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONException;
import org.json.JSONObject;

public class History
{
	public static final String FILELIB_UPLOAD_FILE = "FileLib.UploadFile";
	public static final String FILELIB_RENAME_FILE = "FileLib.RenameFile";

	public static final String ITEM_CREATE = "Item.Create";
	public static final String ITEM_UPDATE = "Item.Update";
	public static final String ITEM_REMOVE = "Item.Remove";
	public static final String ITEM_MOVE = "Item.Move";
	public static final String ITEM_UNDELETE = "Item.Undelete";

	public static final String ITEM_ADD_MEMBER = "Item.AddMember";
	public static final String ITEM_DELETE_MEMBER = "Item.DeleteMember";
	public static final String ITEM_UPDATE_MEMBER = "Item.UpdateMember";
	public static final String ITEM_RESET_MEMBER = "Item.ResetMember";

	public static final String ITEM_SHARE = "Item.Share";
	public static final String ITEM_UNSHARE = "Item.Unshare";

	private long id;
	private String type;
	private Date createdTime = new Date();
	private Item owningItem;
	private Item relatedItem;
	private User actorUser;
	private UserBase targetUser;
	/**
	 * Holds the serialized JSON details; its length is capped at 10000 characters by a bean
	 * validation constraint wherever that validation is applied.
	 */
	private @Size(max=10000) String content;

	public History(String type, Item owningItem, User actorUser)
	{
		this.type = type;
		this.owningItem = owningItem;
		this.actorUser = actorUser;
	}

	/**
	 * No-argument constructor needed by Hibernate, which instantiates the class when loading
	 * entries, as in the reload inside post.
	 */
	protected History() {}

	public long getId()
	{
		return id;
	}
	protected void setId(long id)
	{
		this.id = id;
	}

	public String getType()
	{
		return type;
	}
	protected void setType(String type)
	{
		this.type = type;
	}

	public User getActorUser()
	{
		return actorUser;
	}
	protected void setActorUser(User actorUser)
	{
		this.actorUser = actorUser;
	}

	public UserBase getTargetUser()
	{
		return targetUser;
	}
	public void setTargetUser(UserBase targetUser)
	{
		this.targetUser = targetUser;
	}

	/**
	 * Returns an empty object when no content is stored; stored text that is not valid JSON throws
	 * JSONException.
	 */
	public JSONObject getContentJSON() throws JSONException
	{
		JSONObject rv = new JSONObject();
		if (getContent() != null)
			rv = new JSONObject(getContent());
		return rv;
	}

	public void setContentJSON(JSONObject content)
	{
		setContent(content.toString());
	}
	protected String getContent()
	{
		return content;
	}
	protected void setContent(String content)
	{
		this.content = content;
	}

	public Date getCreatedTime()
	{
		return createdTime;
	}
	protected void setCreatedTime(Date createdTime)
	{
		this.createdTime = createdTime;
	}

	public Item getOwningItem()
	{
		return owningItem;
	}
	protected void setOwningItem(Item owningItem)
	{
		this.owningItem = owningItem;
	}

	public Item getRelatedItem()
	{
		return relatedItem;
	}
	public void setRelatedItem(Item relatedItem)
	{
		this.relatedItem = relatedItem;
	}

	/**
	 * Save the History instance to the database and write it to the activity log once the transaction commits
	 */
	public void post()
	{
		Session session = ApplicationServiceProvider.getDatabase().getSession();
		// Saved first so that the identifier assigned on save can be read and captured for the
		// callback.
		session.save(this);

		final long thisId = this.getId();
		// Runs after the surrounding transaction ends; by then this session's transaction is
		// finished, so the callback opens a fresh session and its own transaction to reload the
		// entry by id.
		session.getTransaction().registerSynchronization(new Synchronization()
		{
			@Override
			public void beforeCompletion() {}

			@Override
			public void afterCompletion(int i)
			{
				// Only a committed transaction is logged; after a rollback the entry was not
				// stored, so nothing is written.
				if (i == Status.STATUS_COMMITTED)
				{
					Session session = ApplicationServiceProvider.getDatabase().getFreshSession();
					Transaction tx = null;

					try
					{
						tx = session.beginTransaction();

						History history = (History)session.load(History.class, thisId);
						history.writeToLog();

						tx.commit();
					}
					catch (HibernateException ee)
					{
						if (tx != null)
							try { tx.rollback(); }
							catch (HibernateException e) { LogService.mainLogger().error("Rollback failed.", e); }

						// Log-writing failures are reported as warnings and never propagate out of
						// afterCompletion, so the committed work is unaffected.
						LogService.mainLogger().warn("Writing history to a log failed.", ee);
					}
				}
			}
		});
	}

	private void writeToLog()
	{
		StringBuilder message = new StringBuilder();

		String activityType = this.getType();
		StringBuilder activity = new StringBuilder(activityType);

		// Example: type FileLib.RenameFile with content {"oldFileName":"a.txt"} produces
		// "FileLib.RenameFile (old name=a.txt)"; an update reads lastName instead, and an empty
		// name prints as none.
		if (activityType.equals(History.FILELIB_RENAME_FILE) || activityType.equals(History.ITEM_UPDATE))
		{
			try
			{
				// A missing key or unparsable content raises JSONException, which is swallowed so
				// that the bare action type is still logged.
				JSONObject contentJSON = getContentJSON();
				String oldName;

				if (activityType.equals(History.FILELIB_RENAME_FILE))
					oldName = contentJSON.getString("oldFileName");
				else
					oldName = contentJSON.getString("lastName");

				if (oldName==null || oldName.length()==0) oldName="none";
				activity.append(" (old name=").append(oldName).append(")");
			}
			catch (JSONException ex) { }
		}
		else if (activityType.equals(History.ITEM_ADD_MEMBER) || activityType.equals(History.ITEM_UPDATE_MEMBER))
		{
			try
			{
				// Member additions and updates need targetUser set; the role comes from the
				// content JSON.
				String username = getTargetUser().getPrincipalName();
				String role = getContentJSON().getString("role");

				activity.append(" (").append(username).append(" ").append(role).append(")");
			}
			catch (JSONException ex) { }
		}
		else if (activityType.equals(History.ITEM_SHARE))
		{
			try
			{
				JSONObject contentJSON = getContentJSON();
				// password_protected must be a boolean in the content and is printed as yes or no.
				activity.append(String.format(" (external sharing %s, key=%s, password_protected=%s)",
					contentJSON.getString("role"),
					contentJSON.getString("key"),
					contentJSON.getBoolean("password_protected") ? "yes" : "no"
				));
			}
			catch (JSONException ex) { }
		}
		else if (activityType.equals(History.ITEM_UNSHARE))
		{
			try
			{
				activity.append(String.format(" (key=%s)", getContentJSON().getString("key")));
			}
			catch (JSONException ex) { }
		}
		else if (activityType.equals(History.ITEM_DELETE_MEMBER))
		{
			// Delete-member entries need only the target user; no content is read.
			String username = getTargetUser().getPrincipalName();
			activity.append(" (").append(username).append(")");
		}

		// Result shape: "performed action ACTION in OWNER", then ", RELATED-PARENT" only when that
		// parent is set and differs from the owning item, then " with RELATED" when a related item
		// exists.
		message.append(String.format("performed action %s in %s", activity, Item.infoString(getOwningItem())));

		if (getRelatedItem() != null)
		{
			Item relatedParent = getRelatedItem().getParent();
			if (relatedParent != null && !relatedParent.equals(getOwningItem()))
				message.append(String.format(", %s", Item.infoString(relatedParent)));

			message.append(" with ").append(Item.infoString(getRelatedItem()));
		}

		LogService.activityLog(message.toString());
	}

	public JSONObject toJSON()
	{
		JSONObject rv = new JSONObject();
		try
		{
			rv.put("id", getId());
			rv.put("type", getType());
			rv.put("createdTime", DateHelper.formatISO8601(getCreatedTime()));
			// The owning item and the actor user must be set, since both are dereferenced
			// unconditionally; the related item and the target user are optional.
			rv.put("owningItem", getOwningItem().toSimpleJSON());
			if (getRelatedItem() != null)
				rv.put("relatedItem", getRelatedItem().toSimpleJSON());
			rv.put("actorUser", getActorUser().toSimpleJSON());
			if (getTargetUser() != null)
				rv.put("targetUser", getTargetUser().toSimpleJSON());
			rv.put("content", getContentJSON());
		}
		catch (JSONException ex)
		{
			// On a JSON error the partly filled object is still returned after logging.
			LogService.mainLogger().error(String.format("Cannot convert %s object id=%d to JSON", History.class.getSimpleName(), getId()), ex);
		}
		return rv;
	}
}
