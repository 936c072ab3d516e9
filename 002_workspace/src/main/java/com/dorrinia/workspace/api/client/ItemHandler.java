/*
 * Serves the JSON API calls on workspace items: creating, updating, removing, moving, duplicating,
 * reading and listing them, plus locks, the recycle list, undelete, favorites and external
 * sharing. Each call reads its arguments from the params object and loads the item through
 * itemAuthorizer with the Operation it needs before changing anything. Changes go through the
 * Hibernate session from the inherited database, and each change is recorded with a posted History
 * entry. Item events are built by fireEventFactory and registered on the current transaction, not
 * sent at once. Role checks use the inherited authorizer, and the quota is checked through the
 * shared FreeSpaceCounter.
 */
package com.dorrinia.workspace.api.client;

import com.google.common.collect.ImmutableList;
import com.dorrinia.workspace.ActivityStory;
import com.dorrinia.workspace.AlreadyExistsException;
import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.DateHelper;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.ExternalSharing;
import com.dorrinia.workspace.History;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.ItemLayout;
import com.dorrinia.workspace.ItemLock;
import com.dorrinia.workspace.Membership;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.Role;
import com.dorrinia.workspace.SpaceComparator;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.UserGroup;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.events.Change;
import com.dorrinia.workspace.events.FileDeletedEvent;
import com.dorrinia.workspace.events.FireEventAfterCompletionFactory;
import com.dorrinia.workspace.events.ItemEvent;
import com.dorrinia.workspace.filestore.counter.FreeSpaceCounter;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.FileUtils;
import com.dorrinia.workspace.validation.Validator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.Search;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API handler built on APIHandler; database, itemAuthorizer and authorizer come from the base
 * class, while the four injected collaborators below are the fields this class adds.
 */
public class ItemHandler extends APIHandler {
    /**
     * Checked only when an item is created at root level, where an expired license blocks
     * creation.
     */
    private final LicenseHolder licenseHolder;
    /**
     * Supplies the client description for error text and the content-admin flag that widens the
     * root-space and recycle-list queries.
     */
    private final RequestContext requestContext;
    /**
     * Quota gate checked before create, duplicate and undelete; when the limit is reached these
     * calls fail with QUOTA_EXCEEDED.
     */
    private final FreeSpaceCounter freeSpaceCounter;
    /**
     * Builds the event wrappers that the on* helpers and the move logic register on the current
     * transaction.
     */
    private final FireEventAfterCompletionFactory fireEventFactory;

    @Inject
    public ItemHandler(LicenseHolder holder, RequestContext requestContext, 
        FreeSpaceCounter freeSpaceCounter,
        FireEventAfterCompletionFactory fireEventFactory) {
        super();
        this.licenseHolder = holder;
        this.requestContext = requestContext;
        this.freeSpaceCounter = freeSpaceCounter;
        this.fireEventFactory = fireEventFactory;
    }

    @APICall(method="Items.create", externalShare= true)
	public JSONObject createItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		// The checks run in a fixed order: name, quota, root or parent rules, placement, value
		// filtering and validation. Only after that is the item saved and given members, history
		// and an event.
		Session session = database.getSession();
		User currentUser = getCurrentUser();
		// optLong returns 0 when pid is missing, so a call with no pid takes the root-creation
		// branch below.
		long parentId = params.optLong("pid");
		String type = params.getString("type");
		// Only Space and Page need a non-blank name. For example, a Page named "   " trims to
		// empty and is rejected, but other types may keep a null name here.
		String name = params.optString("name", null);

		if ((type.equals("Space") || type.equals("Page")) && (name == null || name.trim().isEmpty())) {
			throw new InvalidParametersException("Item cannot have empty name");
		}
		
		// Checked before any parent lookup, so a full store rejects every creation whatever the
		// parent.
		if (freeSpaceCounter.isLimitReached()) {
			throw new WorkspaceServerException(ErrorCode.QUOTA_EXCEEDED);
		}
		Item parentItem = null;
		if (parentId == 0) {
			// Guests from external sharing may create inside a shared item, but never at root
			// level.
			if (currentUser.isExternalGuestUser()) {
				throw new WorkspaceServerException(ErrorCode.INVALID_CALL, String.format("Operation aborted for external user [%s]. Creation of top level  is forbidden for external users.", requestContext.clientInfoString()));
			}
			// creating space
			if (licenseHolder.isLicenseExpired()) { // not allowed in expired state
				throw new WorkspaceServerException(ErrorCode.LICENSE_EXPIRED);
			}
		} else {
			// Throws if the current user lacks CREATE on the parent, so nothing below runs for an
			// unauthorized parent.
			parentItem = itemAuthorizer.getItemWithAuthorization(parentId, Operation.CREATE);
			// Sibling-name uniqueness applies only to file-like types; spaces and pages may share
			// a name with a sibling.
			if ("FileFolder".equals(type) || "File".equals(type)) {

				List<Item> itemsWithSameName = parentItem.getChildrenByName(name);
				if (!itemsWithSameName.isEmpty()) {
					throw new AlreadyExistsException(itemsWithSameName);
				}
			}
		}
        // With a null parent this checks whether the type may sit at root level, and the error
        // text names either the parent type or the root.
        if (!Item.canBeDirectChildOf(type, parentItem)) {
			throw new InvalidParametersException(String.format("Cannot create item of type %s ", type) +
				(parentItem != null? String.format("as a child of item of type %s", parentItem.getType()) : "in the root level"));
        }

		Item newItem = new Item(parentItem, type, currentUser);
		if (name != null) {
			newItem.setName(name);
		}
		// The optional layout object is applied to the new item before it is saved.
		ItemLayout.onItemCreate(newItem, params.optJSONObject("layout"));

		// isNull is true both for a missing key and for an explicit JSON null, so value filtering
		// is skipped in either case.
		if (!params.isNull("value")) {
			try {
				newItem.setValueFiltered(params.getJSONObject("value"), currentUser); // does all the validations
			} catch (Exception e) {
				throw new InvalidParametersException("Error filtering item value", e);
			}
		}
		Validator.validate(newItem);		// does the rest of validations

		// The item is saved before the root-space memberships and the favorite entry are attached.
		session.save(newItem);
		if (parentItem == null) {			// if this is a ROOT space, add creator as initial member and role is "Admin"
			
			// A new root space starts with two members: the creator as Admin and the everyone
			// group as editor.
			newItem.addMember(currentUser, "Admin");
			newItem.addMember(UserGroup.getEveryoneGroup(), Role.EDITOR.toString());
			currentUser.getFavorites().add(newItem);	// add new space to the list of the favorite items

		}

		// History is owned by the parent's owning item for nested items, and by the new space
		// itself when it is created at root.
		Item owningItem = parentItem!=null ? parentItem.getOwningItem() : newItem;
		History history = new History("Item.Create", owningItem, currentUser);
		history.setRelatedItem(newItem);
		history.post();
		onCreate(newItem);
		// The response always includes both value and file data of the new item.
		return new JSONObject().put("item", newItem.toJSON(true, true));
	}

	@APICall(method="Items.update", externalShare= true)
	public JSONObject updateItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		// Flags: force unlocks before the update, unlock releases the lock after it, and
		// updatingTime, when present, is the client's last-seen timestamp for conflict detection.
		long itemId = params.getLong("id");
		boolean force = params.optBoolean("force", false);
		boolean unlock = params.optBoolean("unlock", false);
		String newName = params.optString("name", null);
		JSONObject newValue = params.optJSONObject("value");
		JSONObject newLayout = params.optJSONObject("layout");
		// For example, {id, layout} is layout-only, while {id, layout, name} is a full update that
		// needs UPDATE rights and lock checks.
		boolean layoutOnly = newLayout != null && newName == null && newValue == null;

		User currentUser = getCurrentUser();
		// Loaded with the database's pessimistic write mode. A layout-only change needs only
		// UPDATE_LAYOUT rather than UPDATE.
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, layoutOnly? Operation.UPDATE_LAYOUT : Operation.UPDATE, database.PESIMISTIC_WRITE);

		// The force branch skips both the lock check and the updatingTime comparison.
		if (force) {
			// administrator is allowed to unlock locked items without checking
			item.unlock(currentUser, true);
		} else if (!layoutOnly) {
			// a layout-only update skips the lock and conflict checks
			item.checkLock(currentUser, true);
			// The comparison is a plain string match of ISO 8601 forms. If the item was saved
			// again after the client read it, the strings differ and the client gets who last
			// updated it and when.
			if (params.has("updatingTime")) {
				String updatingTime = params.getString("updatingTime");
				String updatedTime = DateHelper.formatISO8601(item.getUpdatedTime());
				if (!updatingTime.equals(updatedTime)) {
					JSONObject conflictJSON = new JSONObject()
						.put("conflict", new JSONObject()
							.put("updatedBy", item.getUpdatedBy().toSimpleJSON())
							.put("updatedTime", DateHelper.formatISO8601(item.getUpdatedTime())));
					throw new WorkspaceServerException(ErrorCode.VERSION_MISMATCH, "Update conflict", conflictJSON);
				}
			}
		}
	
		// The old name is kept only for the history content written below.
		String lastName = null;
		boolean filteredValue = false;

		if (newName != null) {
            // Renamed files and folders must not clash with an existing sibling name under the
            // same parent.
            if ("File".equals(item.getType()) || "FileFolder".equals(item.getType())) {
                List<Item> itemsWithSameName = item.getParent().getChildrenByName(newName);
                if (!itemsWithSameName.isEmpty()) {
                    throw new AlreadyExistsException(itemsWithSameName);
                }
            }
			lastName = item.getName();
			item.setName(newName);
			// The RENAMED event is registered as soon as the name is set, before the value and
			// validation steps.
			onRename(item);
		}
		// Called even when no layout was sent; the boolean says whether the title changed, which
		// matters only for layout-only updates.
		boolean hasTitleChanged = ItemLayout.onItemUpdate(item, newLayout);
		if (newValue != null) {
			try {
				// The returned flag decides whether the filtered value is sent back in the
				// response.
				filteredValue = item.setValueFiltered(newValue, currentUser);
			} catch (Exception e) {
				throw new InvalidParametersException("Error checking HTML", e);
			}
		}
		if (!layoutOnly) {
			// Only non-layout updates move updatedTime forward, so a layout change does not break
			// a later updatingTime check by another client.
			item.onUpdate(getCurrentUser(), new Date());
		} else {
			// layout update is stored but does not propagate to the updatedTime
			if (hasTitleChanged) {
				// reindex the owning item for the changed title
				FullTextSession fullTextSession = Search.getFullTextSession(database.getSession());
				// A changed title is written into the full-text index through the owning item;
				// otherwise the item is marked so it is not indexed for this change.
				fullTextSession.index(item.getOwningItem());
			} else {
				// skip indexing of the item
				item.setDoNotIndex(true);
			}
		}
		Validator.validate(item);		// does the rest of validations
		// Layout-only changes leave no history; the content records which of name and value
		// changed, plus the previous name on a rename.
		if (newName != null || newValue != null) {
			History history = new History("Item.Update", item.getOwningItem(), currentUser);
			history.setRelatedItem(item);
			JSONObject contentJSON = new JSONObject()
				.put("updatedName", newName != null)
				.put("updatedValue", newValue != null);
			if (newName != null) {
				contentJSON.put("lastName", lastName);
			}
			history.setContentJSON(contentJSON);
			history.post();
		}
		if (unlock) {
			// Released only after all changes are applied, without force.
			item.unlock(currentUser, false);
		}
		JSONObject rv = new JSONObject();
		// The client can echo this value as updatingTime on its next update or lock call to pass
		// the conflict check.
		rv.put("updatedTime", DateHelper.formatISO8601(item.getUpdatedTime()));
		if (filteredValue) {
			rv.put("filteredValue", item.getValueJSON(true));
		}
		// For File and TextNote items, a new value drops the cached extracted text.
		if (newValue != null && item.hasType("File", "TextNote")) {
			item.deleteExtractedTextCache();
			// new version will be extracted on demand
		}
		return rv;
	}

	@APICall(method="Items.remove", externalShare= true)
	public void removeItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		long itemId = params.getLong("id");
		boolean force = params.optBoolean("force", false);

		User currentUser = getCurrentUser();
		// Needs DELETE rights. force unlocks first; otherwise the lock is checked for the current
		// user.
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.DELETE);
		if (force) {
			// administrator is allowed to unlock locked items without checking
			item.unlock(currentUser, true);
		} else {
			item.checkLock(currentUser, false);
		}

		// Ordinary items record removal on their owning item; spaces and pages record it on their
		// parent when they have one.
		Item owningItem = item.getOwningItem();
		if (item.hasType("Space", "Page")) {
			// history of a space or page goes to its parent, resolved before the item is deleted
			Item parentItem = item.getParent();
			if (parentItem != null)
				owningItem = parentItem;
		}
		// History is posted before the item is removed.
		History history = new History("Item.Remove", owningItem, currentUser);
		history.setRelatedItem(item);
		history.post();
		item.remove(currentUser, new Date());
		// Only the current user's favorites are cleaned; other users' favorite sets are not
		// touched here.
		currentUser.getFavorites().remove(item); // remove item from the list of the favorite items
		// A FileDeletedEvent is registered for every removed item, whatever its type.
		onRemove(item);
	}

	@APICall(method="Items.move", externalShare= true)
	public JSONObject moveItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		long itemId = params.getLong("id");
		// The -1 default means a missing or non-numeric pid falls into the else branch. For
		// example, pid "root" gives -1 here and is then matched as a string.
		long targetId = params.optLong("pid", -1);
		JSONObject position = params.optJSONObject("position");
		String newType = params.optString("newType", null);
		String newName = params.optString("newName", null);
		boolean includeValue = params.optBoolean("responseIncludeValue", false);
		boolean includeFile = params.optBoolean("responseIncludeFile", false);
		boolean forceRenameNonunique = params.optBoolean("forceRenameNonunique", false);

		// Moving needs DELETE on the item and, when a target is given, CREATE on the target.
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.DELETE);
		item.checkLock(getCurrentUser(), true);
		// dummy copy of original item to find out later the original parent
		Item snapshot = new Item();
		snapshot.setId(item.getId());
		snapshot.setParent(item.getParent());
		snapshot.setType(item.getType());

		Item targetItem = null;
		boolean movingToNewParent = false;
		if (targetId >= 0) {
			targetItem = itemAuthorizer.getItemWithAuthorization(targetId, Operation.CREATE);
			// The target's chain includes the item when the target is the item itself or one of
			// its descendants. Moving A into A's grandchild is rejected this way.
			if ( targetItem.getChain(false).contains(item)) {
				throw new WorkspaceServerException(ErrorCode.CANNOT_MOVE_TO_ITSELF, "Cannot move an item to itself or to a child item");
			}
			if (item.hasType("File", "FileFolder") &&
				targetItem.hasType("FileFolder", "FileLib")) {
				// Only file-like items moved into a FileFolder or FileLib are checked for name
				// clashes; forceRenameNonunique picks a free name instead of failing.
				checkNameUniqueness(item, targetItem, forceRenameNonunique);
			}
			movingToNewParent = true;
		} else {
			String pid = params.optString("pid", null);
			if (pid != null) {
				// Only the literal root, in any case, is accepted. Any other non-numeric pid
				// fails, and omitting pid is allowed only for a position-only reorder.
				if (pid.equalsIgnoreCase("root")) {
					movingToNewParent = true;
				} else {
					throw new InvalidParametersException(String.format("PID is wrong (pid=%s)", pid));
				}
			} else if (position == null) {
				throw new InvalidParametersException("Either pid or position parameter must be present");
			}
		}
		// The type changes only when the requested type differs. The TYPE_CHANGED event is
		// registered before setType runs.
		if (newType != null && !item.hasType(newType)) {
			if (!item.canBeRetypedTo(newType)) {
				throw new InvalidParametersException(String.format("Cannot change item type from %s to %s", item.getType(), (newType)));
			}
			onTypeChanged(item);
			item.setType(newType);
		}
		// Placement is checked after any retype, so the new type is what must fit under the target
		// or at root.
		if (movingToNewParent && !item.canBeDirectChildOf(targetItem)) {
			throw new InvalidParametersException(String.format("Cannot move item of type %s ", item.getType()) +
			(targetItem != null? String.format("into an item of type %s", targetItem.getType()) : "to the root level"));
		}
		if (newName != null) {
			item.setName(newName);
		}
		Validator.validate(item);
		if (movingToNewParent) {
			if (targetItem == null) {
                // Moving to root, the item keeps its effective members
                Item itemWithMembers = item.getItemWithMembers();
                // The effective members found through getItemWithMembers are copied onto the item,
                // so it keeps the same access once it leaves its parent.
                item.overrideMembers(itemWithMembers);
                fireEventFactory.create(new MembersChangedEvent(item.getId()))
                    .registerOnCurrentTransaction();
            } else if (!item.isComponent() && !targetItem.isComponent()) {
                // moving to another item, need to synchronize item and target item members
                // for admins rules not change
                Role sourceItemUserRole = authorizer.getRoleOfCurrentUser(item); // role for current user
                // Enum compareTo follows declaration order, so every Role declared before ADMIN
                // syncs members and ADMIN or later leaves them as they are.
                if (sourceItemUserRole.compareTo(Role.ADMIN) < 0) {
                    Item sourceItemWithMembers = item.getItemWithMembers();
                    Item targetItemWithMembers = targetItem.getItemWithMembers();
                    Set<Membership> sourceItemMembers = sourceItemWithMembers.getMembers();
                    Set<Membership> targetItemMembers = targetItemWithMembers.getMembers();

                    // If the source's effective members equal the target's, the item drops its own
                    // members and relies on the target. Otherwise it keeps its current effective
                    // set as explicit members.
                    if (Membership.isSame(sourceItemMembers, targetItemMembers)) {
                        item.resetMembers(); // reset existing members if same as target
                    } else {
                        item.overrideMembers(sourceItemWithMembers);
                    }
                    fireEventFactory.create(new MembersChangedEvent(item.getId()))
                        .registerOnCurrentTransaction();
                }
            }
			// Move activity stories so they depend on new space too
			if (!item.hasType("Space", "Page")){
				// Activity stories are re-pointed only for items below page level whose owning
				// item changes.
				Item owningItem  = item.getOwningItem();
				Item targetOwningItem = targetItem.getOwningItem();
				if (!owningItem.equals(targetOwningItem)) {
					// Collects the ids of all descendants plus the item itself. Only stories owned
					// by the old owning item are moved, and the changes are written through the
					// loaded entities.
					Set<Long> allRelatedItems = Item.getChildrenIdsRecursively(ImmutableList.of(item.getId()), true);
					allRelatedItems.add(item.getId());
					Session session = database.getSession();
				
					Criteria criteria = session.createCriteria(ActivityStory.class);
					criteria.add(Restrictions.in("relatedItem.id", allRelatedItems));
					criteria.add(Restrictions.eq("owningItem", owningItem));
					List<ActivityStory> activities = criteria.list();	
					for (ActivityStory activity:activities) {
						activity.setOwningItem(targetOwningItem);
					}
				}
			}
			User currentUser = getCurrentUser();
			// Posted before item.move, so the item still has its old owning item and parent.
			// org.json drops a key put with null, so oldPid is absent when the item was at root,
			// and newPid when moving to root.
			History history = new History("Item.Move", item.getOwningItem(), currentUser);
			history.setRelatedItem(item);
			history.setContentJSON(new JSONObject()
				.put("oldPid", item.getParent() != null ? item.getParent().getId() : null)
				.put("newPid", targetId < 0? null : targetId));
			history.post();
			// onMove then uses the snapshot taken before this call to notify the old parent as
			// well.
			item.move(currentUser, new Date(), targetItem);
            onMove(item, snapshot);
		}  
		// Position is applied last and also works alone, reordering the item without changing its
		// parent.
		if (position != null) {
			ItemLayout.onItemMoveTo(item, position);
		}

		
		return new JSONObject().put("item", item.toJSON(includeValue, includeFile));
	}

	// Duplication of page into space
	@APICall(method = "Items.duplicate")
	public JSONObject duplicateItem(JSONObject params) throws WorkspaceServerException, JSONException {
		User currentUser = getCurrentUser();
		long itemId = params.getLong("id");
		// Both ids are required. The source needs only READ, while the target must be a Space
		// where the user has CREATE.
		long targetId = params.getLong("pid");
		boolean includeContent = params.optBoolean("includeContent", false);
		boolean includeFiles = params.optBoolean("includeFiles", false);
		// Files can be copied only together with content.
		if (includeFiles && !includeContent) {
			throw new InvalidParametersException("includeFiles can be set only when includeContent is true");
		}
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
		if (! item.hasType("Page")) {
			throw new InvalidParametersException(String.format("Cannot duplicate item of type %s", item.getType()));
		}
		Item targetItem = itemAuthorizer.getItemWithAuthorization(targetId, Operation.CREATE);
		if (!targetItem.hasType("Space")) {
			throw new InvalidParametersException(String.format("Item of type %s cannot be the target", targetItem.getType()));
		}
		
		if (freeSpaceCounter.isLimitReached()) {
			throw new WorkspaceServerException(ErrorCode.QUOTA_EXCEEDED);
		}
		// Passes -1 to clonePage when content is requested and 1 otherwise, forwarding
		// includeFiles as given.
		Item newItem = item.clonePage(targetItem, currentUser, includeContent?  -1 : 1, includeFiles);
		// newName is mandatory; getString throws JSONException when it is missing.
		String newName = params.getString("newName");
		newItem.setName(newName);
		// The history entry belongs to the target space and keeps the source page's simple JSON.
		History history = new History("Item.Duplicate", targetItem, currentUser);
		history.setRelatedItem(newItem);
		history.setContentJSON(new JSONObject()
			.put("sourceItem", item.toSimpleJSON())
		);
		history.post();
		return new JSONObject().put("item", newItem.toJSON());
	}

	@APICall(method = "Items.get", externalShare= true)
	public JSONObject getItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		long itemId;
		try {
			itemId = params.getLong("id");
		} catch (JSONException ex) {
			// The raw id is logged before the parse error is passed back to the caller.
			LogService.mainLogger().error(String.format("No valid id: %s", params.optString("id")));
			throw ex;
		}
		boolean includeValue = params.optBoolean("includeValue", true);
		boolean includeFile = params.optBoolean("includeFile", true);
		boolean includeChain = params.optBoolean("includeChain", false);
		// includeChildren is a depth: 0 gives no children, 1 direct children, 2 also
		// grandchildren.
		int includeChildren = params.optInt("includeChildren", 0);
		int fileVersion = params.optInt("fileVersion", 0);

		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
		if (includeChildren == 0) {
			// optInt returns 0 for a non-numeric value, so the string "default" ends up here. It
			// selects depth 1 for a Space and 2 for a Page, and leaves other types at 0.
			String ichStr = params.optString("includeChildren");
			if (ichStr.equals("default")) {
				if (item.hasType("Space")) {
					includeChildren = 1;
				} else if (item.hasType("Page")) {
					includeChildren = 2;
				}
			}
		}
		// Computed once and passed down; each non-component child gets its own role inside
		// getItemList.
		Role roleOfCurrentUser = authorizer.getRoleOfCurrentUser(item);
		JSONObject jsonItem = item.toJSON(includeValue, includeFile, fileVersion, roleOfCurrentUser);
		if (includeChain) {
			jsonItem.put("chain", getItemChain(item, false));
		}
		if (includeChildren > 0) {
			// One level is used up by the item itself. For example, a depth of 2 lists children
			// and their own children.
			JSONArray children = getItemList(item, includeValue, includeFile, false, includeChildren - 1, roleOfCurrentUser);
			jsonItem.put("children", children);
		}
		return new JSONObject().put("item", jsonItem);
	}

	@APICall(method = "Items.getList", externalShare= true)
	public JSONObject getItemListMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		long parentId = params.getLong("pid");
		boolean includeValues = params.optBoolean("includeValues", false);
		boolean includeFiles = params.optBoolean("includeFiles", false);
		boolean includeChain = params.optBoolean("includeChain", false);
		Item parentItem = itemAuthorizer.getItemWithAuthorization(parentId, Operation.READ);
		Role parentRole = authorizer.getRoleOfCurrentUser(parentItem);
		// Always one level only, with includeChildren set to 0.
		JSONArray itemArray = getItemList(parentItem, includeValues, includeFiles, includeChain, 0, parentRole);
		return new JSONObject().put("items", itemArray);
	}

	@APICall(method = "Items.getAllSpaces")
	public JSONObject getAllSpaces(JSONObject params) throws WorkspaceServerException, JSONException {
		JSONArray list;
		String parentId = params.optString("pid", "root");
		// pid selects the source: "root" gives the readable top-level spaces, "phantom" an empty
		// list, and anything else is parsed as a numeric item id.
		if (parentId.equals("root")) {
			list = getRootList();
		} else if (parentId.equals("phantom")) {
			list = new JSONArray();		// fake empty list
		} else {
			list = getChildrenOf(parentId);
		}
		return new JSONObject().put("items", list);
	}

	@APICall(method = "Items.getFavoriteItems")
	public JSONObject getFavoriteItems(JSONObject params) throws WorkspaceServerException, JSONException {

		JSONArray list;
		String parentId = params.optString("pid", "root");
		if (parentId.equals("root")) {
			User currentUser = getCurrentUser();
			list = new JSONArray();
			// Each favorite is listed as stored; pages also get their parent's id and name when
			// the user can read the parent.
			for (Item item: currentUser.getFavorites()) {
				JSONObject itemJson = item.toJSON();
				if ("Page".equals(item.getType())) {
					Item parent = item.getParent();
					if (parent != null) {
						try {
							// checkAuthorization throws when the user may not read the parent,
							// which skips the two puts below.
							parent.checkAuthorization(currentUser, Operation.READ);
							itemJson.put("pid", parent.getId());
							itemJson.put("pname", parent.getName());
						} catch (WorkspaceServerException ex) {
							// leave the item without parent information if current user does not have permissions to it
						}
					}
				}
				list.put(itemJson);
			}
		} else if (parentId.equals("phantom")) {
			list = new JSONArray();		// fake empty list
		} else {
			list = getChildrenOf(parentId);
		}
		return new JSONObject().put("items", list);
	}

	private JSONArray getChildrenOf(String parentId) throws WorkspaceServerException, JSONException {
		try {
			// A non-numeric pid becomes InvalidParametersException instead of a raw
			// NumberFormatException.
			long pid = Long.parseLong(parentId);
			Item parentItem = itemAuthorizer.getItemWithAuthorization(pid, Operation.READ);

			Role parentRole = authorizer.getRoleOfCurrentUser(parentItem);
			// Children are listed one level deep without values, files or chains.
			return getItemList(parentItem, false, false, false, 0, parentRole);
		} catch (NumberFormatException ex) {
			throw new InvalidParametersException(String.format("Bad pid format: %s", parentId), ex);
		}
	}
	/*
	* Creates subquery of user shares
	*/  
    private DetachedCriteria createSharingCriteria() {
        // The set of principals always holds three kinds: the everyone group, every group the user
        // is a member of, and the user.
        User currentUser = getCurrentUser();
        Set<UserBase > authorizedUserAndGroups = new HashSet<>();
        authorizedUserAndGroups.add(UserGroup.getEveryoneGroup());
        authorizedUserAndGroups.addAll(currentUser.getMemberOfAll()); // all groups the current user belongs to
        authorizedUserAndGroups.add(currentUser);

		DetachedCriteria query = DetachedCriteria.forClass(Membership.class, "m");
		query.add(Property.forName("userBase").in(authorizedUserAndGroups));
		// Correlates each membership with the outer query's item aliased "i", so callers must
		// create their criteria with that alias.
		query.add(Property.forName("item.id").eqProperty(Property.forName("i.id")));
		// Selecting the item makes the subquery usable inside an exists test.
		query.setProjection(Projections.property("item"));
		return query;
    }

	private List<Item> getRootSpaces() {
		Session session = database.getSession();
		// Selects spaces with no parent, under the alias "i" that the sharing subquery refers to.
		Criteria crit = session.createCriteria(Item.class, "i");
		crit.add(Restrictions.eq("type", "Space"));
		crit.add(Restrictions.isNull("parent"));

        // filter is not applied if user is admin
        if (!requestContext.isContentAdmin()) {
    		DetachedCriteria query = createSharingCriteria();
            // Non-admins see only spaces that have at least one membership for one of their
            // principals.
            crit.add(Subqueries.exists(query));
        }

		return crit.list();
	}

	private JSONArray getRootList() throws WorkspaceServerException, JSONException {
		JSONArray spaceArray = new JSONArray();
        User currentUser = getCurrentUser();

        List<Item> spaceList = getRootSpaces();

        // The order comes from SpaceComparator built with the current user, applied after the
        // query.
        Collections.sort(spaceList, new SpaceComparator(currentUser));

		for (Item item : spaceList) {
            spaceArray.put(item.toJSON());
		}
		return spaceArray;
	}

	@APICall(method = "Items.getChain", externalShare= true)
	public JSONObject getItemChainMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		long itemId = params.getLong("id");
		boolean complex = params.optBoolean("complex", false);
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
		// complex selects full item JSON for each chain entry instead of the simple form; the
		// blocked-chain hash is always returned.
		return new JSONObject()
			.put("chain", getItemChain(item, complex))
			.put("hiddenPathHash", item.getBlockedChainHash());
	}

	@APICall(method = "Items.getItemLock", externalShare= true)
	public JSONObject getItemLockMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		long itemId = params.getLong("id");
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
		ItemLock lock = item.getLock();
		// org.json removes a key put with null, so an unlocked item yields a response with no lock
		// key.
		JSONObject lockJSON = lock != null? lock.toJSON() : null;
		return new JSONObject().put("lock", lockJSON);
	}

	@APICall(method = "Items.lock", externalShare= true)
	public JSONObject lockItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		Session session = database.getSession();
		long itemId = params.getLong("id");
		// optString gives an empty message when none is sent.
		String message = params.optString("message");
		boolean force = params.optBoolean("force", false);
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.UPDATE, database.PESIMISTIC_WRITE);
		// Same timestamp conflict check as in updateItemMethod, reported as a lock conflict.
		if (params.has("updatingTime")) {
			String updatingTime = params.getString("updatingTime");
			String updatedTime = DateHelper.formatISO8601(item.getUpdatedTime());
			if (!updatingTime.equals(updatedTime)) {
				JSONObject conflictJSON = new JSONObject()
					.put("conflict", new JSONObject()
						.put("updatedBy", item.getUpdatedBy().toSimpleJSON())
						.put("updatedTime", updatedTime));
				throw new WorkspaceServerException(ErrorCode.VERSION_MISMATCH, "Lock conflict", conflictJSON);
			}
		}
		ItemLock existingLock = item.getLock();
		if (existingLock != null) {
			// Without force, an existing lock is never replaced; the caller gets its details.
			if (!force) {
				JSONObject lockDetails = new JSONObject().put("lock", existingLock.toJSON());
				throw new WorkspaceServerException(ErrorCode.ITEM_LOCKED, "Item is already locked", lockDetails);
			}
			// With force, the old lock is unlinked and deleted before being replaced.
			item.setLock(null);
			session.delete(existingLock);
			session.flush(); // delete the old lock before the new one is created
		}
		// The new lock is attached to the item and returned; it records the message and the
		// current user.
		ItemLock newLock = new ItemLock();
		newLock.setItem(item);
		newLock.setMessage(message);
		newLock.setCreatedBy(getCurrentUser());
		item.setLock(newLock);
		return new JSONObject().put("lock", newLock.toJSON());
	}

	@APICall(method = "Items.unlock", externalShare= true)
	public void unlockItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		long itemId = params.getLong("id");
		boolean force = params.optBoolean("force", false);
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.UPDATE, database.PESIMISTIC_WRITE);
		// force is passed straight to Item.unlock, which decides who may release the lock.
		item.unlock(getCurrentUser(), force);
	}

	@APICall(method="Items.getDeletedItemList")
	public JSONObject getDeletedItemListMethod() throws WorkspaceServerException, JSONException {
		Session session = database.getSession();
		// Deleted items are hidden by the visibleItems session filter, so it is turned off for the
		// rest of this session.
		session.disableFilter("visibleItems"); // set filter to see deleted items
		User currentUser = getCurrentUser();
		boolean isContentAdmin = requestContext.isContentAdmin();
		// Only items deleted within the last 30 days are listed.
		Date sinceDate = DateHelper.addDays(new Date(), -30);
		List<Item> deletedSubItems, deletedTopLevelItems;
		Criteria criteria = session.createCriteria(Item.class);
		criteria.add(Restrictions.eq("visible", false));
		criteria.add(Restrictions.gt("deletedTime", sinceDate));
		// select only deleted subitems whose parent is still visible
		Criteria parentCriteria =  criteria.createCriteria("parent");
		parentCriteria.add(Restrictions.eq("visible", true));
		// Non-admins see only what they deleted themselves; content admins see every deleted item
		// in the window.
		if (!isContentAdmin) {
			criteria.add(Restrictions.eq("deletedBy", currentUser));
		}
		deletedSubItems = criteria.list();
		criteria = session.createCriteria(Item.class);
		criteria.add(Restrictions.eq("visible", false));
		// deleted top level items
		criteria.add(Restrictions.isNull("parent"));
		criteria.add(Restrictions.gt("deletedTime", sinceDate));
		if (!isContentAdmin) {
			criteria.add(Restrictions.eq("deletedBy", currentUser));
		}
		deletedTopLevelItems = criteria.list();
		// join sublist with spacelist
		List<Item> completeDeletedList = new ArrayList<>(deletedSubItems.size() + deletedTopLevelItems.size());
		completeDeletedList.addAll(deletedSubItems);
		completeDeletedList.addAll(deletedTopLevelItems);
		List<Item> deletedList = new ArrayList<>();
		for (Item item : completeDeletedList) {
			try {
				// Items the user may not read are dropped; the true flag is passed through to
				// checkItemAuthorization.
				itemAuthorizer.checkItemAuthorization(item, Operation.READ, true);
				deletedList.add(item);
			} catch (WorkspaceServerException ex){
				// do not add to the list
			}
		}
		Collections.sort(deletedList, new Comparator<Item>() {
			@Override
			public int compare(Item o1, Item o2) {
				// Comparing o2 to o1 sorts newest deletions first.
				return o2.getDeletedTime().compareTo(o1.getDeletedTime());
			}
		});

		JSONArray itemArray = new JSONArray();
		for (Item item : deletedList) {
			JSONObject itemJSON = item.toSimpleJSON();
			itemJSON.put("deletedTime", DateHelper.formatISO8601( item.getDeletedTime()));
			List<Item> chain = null;
			Item parent = item.getParent();
			if (parent != null) {
				// The chain runs from the item's visible parent, with the deleted item inserted at
				// the front so it appears as the first entry.
				chain = parent.getChain(true);
				// add deleted item at the beginning
				chain.add(0, item);
			} else {
				// deleted item is a space, parent is empty
				chain = item.getChain(true);
			}
			JSONArray itemChain = new JSONArray();
			for (Item chainItem : chain) {
				itemChain.put(chainItem.toSimpleJSON());
			}
			itemJSON.put("chain", itemChain);
			itemArray.put(itemJSON);
		}
		return new JSONObject().put("items", itemArray);
	}

	private void checkNameUniqueness(Item item, Item targetItem, boolean forceRenameNonunique) throws WorkspaceServerException {
		// check if items with same name are in target item, take only visible items
		List<Item> itemsWithSameName = targetItem.getChildrenByName(item.getName());
		for (Iterator<Item> iterator = itemsWithSameName.iterator(); iterator.hasNext(); ) {
			Item itemWithSameName = iterator.next();
			if (!itemWithSameName.isVisible()) {
				iterator.remove();
			}
		}
		if (!itemsWithSameName.isEmpty()) {
			// Without the force flag, a clash fails the call and lists the clashing items.
			if (!forceRenameNonunique) {
				throw new AlreadyExistsException(itemsWithSameName);
			} else {
				Set<String> names = new HashSet<>();
				// Only visible siblings' names are treated as taken when picking a free name.
				for (Item child : targetItem.getChildren()) {
					if (child.isVisible()) {
						names.add(child.getName());
					}
				}
				// FileUtils.findFreeName picks a name not in the set, and the item's current file
				// is renamed to match.
				String newName = FileUtils.findFreeName(names, item.getName());
				item.setName(newName);
				ItemFile currentFile = item.getCurrentFile();
				if (currentFile != null) {
					currentFile.setName(newName);
				}
			}
		}
	}

	@APICall(method="Items.undelete")
	public JSONObject undeleteItemMethod(JSONObject params) throws WorkspaceServerException, JSONException {
		// Undelete counts against the quota like creation and is refused once the limit is
		// reached.
		if (freeSpaceCounter.isLimitReached()) {
			throw new WorkspaceServerException(ErrorCode.QUOTA_EXCEEDED);
		}
		Session session = database.getSession();
		session.disableFilter("visibleItems"); // set filter to see deleted items
		long itemId = params.getLong("id");
		// Unlike move, name clashes here default to renaming the restored item instead of failing.
		boolean forceRenameNonunique = params.optBoolean("forceRenameNonunique", true); // in case there is the same name
		User currentUser = getCurrentUser();
		boolean isContentAdmin = requestContext.isContentAdmin();

		Item deletedItem = (Item) session.get(Item.class, itemId);
		// A missing item, a still-visible item, and an item deleted by someone else when the
		// caller is not a content admin all produce the same ITEM_NOT_FOUND.
		if ((deletedItem == null) || deletedItem.isVisible() ||
					!(isContentAdmin || currentUser.equals(deletedItem.getDeletedBy()))) {
			throw new CommonActionException(ErrorCode.ITEM_NOT_FOUND);
		}
		Item targetItem = deletedItem.getParent();
		// A restored child needs CREATE on its parent. Parentless items skip this check and the
		// name check.
		if (targetItem != null) {
			itemAuthorizer.checkItemAuthorization(targetItem, Operation.CREATE);
			if ("File".equals(deletedItem.getType()) || "FileFolder".equals(deletedItem.getType())) {
					checkNameUniqueness(deletedItem, targetItem, forceRenameNonunique);
			}
		}
		Item owningItem = deletedItem.getOwningItem();
		String itemType = deletedItem.getType();
		// A restored page records its history on its parent rather than on its owning item.
		if (itemType.equals("Page")) {
			owningItem = deletedItem.getParent();
		}

		// The item's own deletedTime is passed to undelete.
		deletedItem.undelete(currentUser, deletedItem.getDeletedTime());
		History history = new History("Item.Undelete", owningItem, currentUser);
		history.setRelatedItem(deletedItem);
		history.post();
		onUndelete(deletedItem);
		return new JSONObject().put("item", deletedItem.toSimpleJSON());
	}

	private JSONArray getItemList(Item parentItem, boolean includeValues, boolean includeFiles, 
		boolean includeChain, int includeChildren, Role parentRole) throws WorkspaceServerException, JSONException {
		JSONArray itemArray = new JSONArray();
		// Walks the children recursively, down to includeChildren more levels.
		for (Item item : parentItem.getChildren()) {
			try {
				Role itemRole = parentRole;
				// Components take the parent's role without their own check; other children are
				// checked for READ and get their own role.
				if (!item.isComponent()) {
					itemAuthorizer.checkItemAuthorization(item, Operation.READ); 
					// each child may have its own role
					itemRole = authorizer.getRoleOfCurrentUser(item);
				}
				JSONObject jsonItem = item.toJSON(includeValues, includeFiles, 0, itemRole);
				if (includeChain) {
					jsonItem.put("chain", getItemChain(item, false));
				}
				if (includeChildren > 0) {
					// Each level passes its own role to the next and lowers the depth by one,
					// stopping when it reaches 0.
					JSONArray children = getItemList(item, includeValues, includeFiles, includeChain, includeChildren - 1, itemRole);
					jsonItem.put("children", children);
				}
				itemArray.put(jsonItem);
			} catch (WorkspaceServerException ex) {
				ErrorCode code = ex.getErrorCode();
				// Only not-found and access-denied skip the child; any other error aborts the
				// whole listing.
				if (code != ErrorCode.ITEM_NOT_FOUND &&
					code != ErrorCode.ACCESS_DENIED) {
					throw ex;
				}
				// an unauthorized or invisible item is silently skipped
			}
		}
		return itemArray;
	}

	private JSONArray getItemChain(Item item, boolean complex) throws WorkspaceServerException {
		// getChain(true) gives the chain that both the simple and the complex JSON forms are built
		// from.
		List<Item> chain = item.getChain(true);
		JSONArray itemChain = new JSONArray();
		if (complex) {
			for (Item chainItem : chain) {
				itemChain.put(chainItem.toJSON());
			}
		} else {
			for (Item chainItem : chain) {
				itemChain.put(chainItem.toSimpleJSON());
			}
		}
		return itemChain;
	}

	// Add item to favorites
	@APICall(method = "Items.addFavoriteItem")
	public void addFavoriteItem(JSONObject params) throws WorkspaceServerException, JSONException {
		long id = params.getLong("id");
		User user = getCurrentUser();

		Set<Item> favoriteItems = user.getFavorites();

		Item addedItem = itemAuthorizer.getItemWithAuthorization(id, Operation.READ);
		// Set.add returns false when the item is already present, which is reported as
		// ALREADY_EXISTS.
		if (!favoriteItems.add(addedItem)) {
			throw new WorkspaceServerException(ErrorCode.ALREADY_EXISTS, String.format("Item with id=%d is already in favorites", id));
		}
	}

	// Remove item from favorites
	@APICall(method = "Items.removeFavoriteItem")
	public void removeFavoriteItem(JSONObject params) throws WorkspaceServerException, JSONException {
		long id = params.getLong("id");
		User user = getCurrentUser();
		// remove matching item from favorite list
		Set<Item> favoriteItems = user.getFavorites();
		Iterator<Item> it = favoriteItems.iterator();
		boolean found = false;
		// Matches by id with no authorization check, so favorites the user can no longer read can
		// still be removed. Every entry with that id is removed.
		while (it.hasNext()) {
			Item item = it.next();
			if (item.getId() == id) {
				it.remove();
				found = true;
			}
		}
		if (!found) {
			// Raised when no favorite had the given id.
			throw new CommonActionException(ErrorCode.ITEM_NOT_FOUND);
		}
	}
	
    @APICall(method="Items.share")
    public JSONObject shareItem(JSONObject params) throws WorkspaceServerException, JSONException 
    {
        long id = params.getLong("id");
        String password = params.optString("password", null);
        // Defaults to READER; only CONTRIBUTOR and READER are accepted for external sharing.
        Role role = Role.getValue(params.optString("role", Role.READER.toString()));
        if (role != Role.CONTRIBUTOR && role != Role.READER) {
            throw new InvalidParametersException(role.toString());
        }
        // Needs SETRIGHTS, and only pages can be shared externally.
        Item item = itemAuthorizer.getItemWithAuthorization(id, Operation.SETRIGHTS);
        if (!"Page".equals(item.getType())) {
            throw new InvalidParametersException("Not a page");
        }
        
        // The sharing record is looked up by the page's id, so a page has at most one share key.
        ExternalSharing externalSharing = (ExternalSharing) database.getSession().get(ExternalSharing.class, item.getId());
                
		if (externalSharing == null) {		// sharing NOT exists for this page, create new
            // A new key is the lowercase SHA-1 hex (40 characters) of 50 random bytes from
            // SecureRandom. Re-sharing keeps the existing key and changes only the role.
            byte[] randomBytes = new byte[50];
			new SecureRandom().nextBytes(randomBytes);
			String shareKey = DigestUtils.shaHex(randomBytes).toLowerCase();
			externalSharing = new ExternalSharing(item, shareKey, role, getCurrentUser());
        } else {    
            externalSharing.setRole(role);
        }
        // A sent password is stored scrambled only when it differs from the current one; omitting
        // the password clears protection.
        if (password != null) {
            String unscrambledP = externalSharing.getPasswordUnscrambled();
            if (!StringUtils.equals(unscrambledP, password)) { // set only if the password changed
                externalSharing.setPasswordScrambled(password);
            }
        } else {
            externalSharing.setPassword(null);
        }
		database.getSession().save(externalSharing);
		History history = new History("Item.Share", item, getCurrentUser());
		history.setTargetUser(User.getExternalGuestUser());
		// The history records the role, the key and whether a password is set, never the password
		// itself.
		history.setContentJSON(new JSONObject()
			.put("role", role)
			.put("key", externalSharing.getShareKey())
			.put("password_protected", externalSharing.getPassword() != null)
		);
		history.post();
		return new JSONObject()
			.put("key",  externalSharing.getShareKey());
    }
    
    @APICall(method="Items.unshare")
    public void unshareItem(JSONObject params) throws WorkspaceServerException, JSONException 
    {
        long id = params.getLong("id");
        Item item = itemAuthorizer.getItemWithAuthorization(id, Operation.SETRIGHTS);
		ExternalSharing externalSharing = item.getExternalSharing();
		// Unsharing a page that is not shared does nothing and posts no history.
		if (externalSharing != null) {
			String shareKey = externalSharing.getShareKey();
			// The item is unlinked from the sharing record before the record is deleted; the key
			// is read first so history can record it.
			item.setExternalSharing(null);
			database.getSession().delete(externalSharing);
			History history = new History("Item.Unshare", item , getCurrentUser());
			history.setTargetUser(User.getExternalGuestUser());
			history.setContentJSON(new JSONObject().put("key", shareKey));
			history.post();
		}
	}
	
	private void onCreate(Item newItem) {
        // Like the other on* helpers, this registers the event on the current transaction rather
        // than firing it now.
        fireEventFactory.create(new ItemEvent(newItem, Change.CREATED))
            .registerOnCurrentTransaction();
	}

	private void onUndelete(Item deletedItem) {
        fireEventFactory.create(new ItemEvent(deletedItem, Change.UNDELETED))
            .registerOnCurrentTransaction();
	}

	private void onTypeChanged(Item item) {
        fireEventFactory.create(new ItemEvent(item, Change.TYPE_CHANGED))
            .registerOnCurrentTransaction();
	}

	private void onMove(Item current, Item snapshot) {
		// The old parent, taken from the snapshot, is notified too unless the item came from root.
		if (snapshot.getParent() != null) {
            fireEventFactory.create(new ItemEvent(snapshot.getParent(), Change.MOVED))
                .registerOnCurrentTransaction();
		}
		fireEventFactory.create(new ItemEvent(current, Change.MOVED))
            .registerOnCurrentTransaction();
	}
	
    private void onRemove(Item item) {
        // Removal registers a FileDeletedEvent rather than an ItemEvent, for whatever type was
        // removed.
        fireEventFactory.create(new FileDeletedEvent(item))
            .registerOnCurrentTransaction();
	}

	private void onRename(Item item) {
        // Registered from updateItemMethod as soon as the new name is set.
        fireEventFactory.create(new ItemEvent(item, Change.RENAMED))
            .registerOnCurrentTransaction();
	}
}
