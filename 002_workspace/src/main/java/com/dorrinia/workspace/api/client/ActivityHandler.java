/*
 * Serves the activity feed API: reading pages of stories for a user's favorites, a single item or
 * a single author, and creating, editing and deleting stories and comments. Both stream readers
 * work the same way. A native SQL query lists story ids with the most recent edit first, and the
 * rows are scrolled forward. A story is dropped unless it is visible and its owning item passes a
 * READ check. The first start survivors are skipped, and up to limit+1 are kept so that a surplus
 * story signals another page. Writers check rights on the owning item before calling post or
 * deleting.
 */
package com.dorrinia.workspace.api.client;

import com.google.common.collect.ImmutableSet;
import com.dorrinia.workspace.ActivityBase;
import com.dorrinia.workspace.ActivityReply;
import com.dorrinia.workspace.ActivityStory;
import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.logs.LogService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHandler extends APIHandler
{
	/**
	 * Read only by update, so that content admins can edit activities they did not create.
	 */
	private RequestContext requestContext;
	
	@Inject
	public ActivityHandler(Database database, RequestContext context)
	{
		// The database field is inherited from APIHandler; the query builders and every API method
		// take their session from it.
		this.database = database;
		this.requestContext = context;
	}

	/**
	 * Returns one page of stories for the given roots as {stream, isLastRecord}. Paging counts
	 * only stories that pass the visibility, READ and hierarchy checks, so start=20, limit=20 skips
	 * the first 20 readable stories of the stream, not the first 20 rows.
	 */
	private JSONObject getActivityStream(Set<Item> rootItems, int start, int limit) throws WorkspaceServerException, JSONException
	{
		JSONObject activityStream = new JSONObject();
		JSONArray streamArray = new JSONArray();
		boolean hasMore = false;
		
		// map all root items to their parent pages or spaces
		// and remember if the two sets differ
		Set<Item> parentItems = new HashSet<>();
		boolean needsFilter = false;
		
		long startTime = System.currentTimeMillis();
		
		// Each root is widened to its nearest Page or Space ancestor. If any root was not itself
		// one, the widened tree can hold stories from sibling branches, so needsFilter turns on
		// the per-story hierarchy check below.
		for (Item item : rootItems) {
			Item parent = item.getParentOfType("Page", "Space");
			if (!parent.equals(item))
				needsFilter = true;
			parentItems.add(parent);
		}
		
		// convert to item IDs and add children at all levels
		Set<Long> items = new HashSet<>();
		for (Item item : parentItems)
			items.add(item.getId());
		// items now holds the parent ids plus the ids of all their descendants, and every fetched
		// row is tested against this set.
		items.addAll(Item.getChildrenIdsRecursively(items, false));

		long setTime = System.currentTimeMillis();

		List<ActivityStory> activityList = new ArrayList<>();
		
		Session session = database.getSession();

		int itemsToSkip = start;
		int authCount = 0;
		int fetchedCount = 0;
		
		if (!items.isEmpty()) {
			Query q;
			
			// A lone Page parent fetches only stories owned directly by that page. Fewer than 100
			// ids go into an IN list. With 100 or more ids the query returns stories of all items,
			// and the items.contains test below does the narrowing.
			if (parentItems.size() == 1 && parentItems.iterator().next().getType().equals("Page"))
				q = buildItemActivitiesQuery(ImmutableSet.of(parentItems.iterator().next().getId()));
			else if (items.size() < 100)
				q = buildItemActivitiesQuery(items);
			else
				q = buildItemActivitiesQuery(null);
			
			ScrollableResults scroll = q.scroll(ScrollMode.FORWARD_ONLY);
			// The loop stops after limit+1 accepted stories or at the end of the rows; with
			// limit=20 it collects up to 21, and the 21st only proves that a next page exists.
			while (activityList.size() < limit+1 && scroll.next()) {
				fetchedCount++;
				// Column 0 is the story id and column 1 its owning item id, matching the select
				// list of buildItemActivitiesQuery.
				Long activityId = ((Number)scroll.get(0)).longValue();
				Long owningItemId = ((Number)scroll.get(1)).longValue();
				
				// filter out activities posted to items not in our set
				if (!items.contains(owningItemId))
					continue;
				
				ActivityStory activity = (ActivityStory)session.load(ActivityStory.class, activityId);
				
				// always filter out invisibles
				if (!activity.isVisible())
					continue; 
	
				Item owningItem = activity.getOwningItem();
				
				// always filter out unauthorized
				try {
					authCount++;
					// A failed READ check throws, and the story is skipped rather than failing the
					// whole stream; authCount counts the checks for the debug log.
					itemAuthorizer.checkItemAuthorization(owningItem, Operation.READ);
				}					
				catch (WorkspaceServerException ex) {
					continue;
				}

				// filter out posts to different hierarchies
				if (needsFilter) {
					boolean skip = true;
					
					Item relatedItem = activity.getRelatedItem();
					// Stories posted on a component carry it as related item (see postStory), so
					// the test uses that component when present and the owning item otherwise. The
					// story is kept if that item has any root among its parents by id.
					Item relatedOrOwning = (relatedItem != null) ? relatedItem : owningItem; 
					
					for (Item rootItem : rootItems) {
						if (relatedOrOwning.getParentWithId(rootItem.getId()) != null) {
							skip = false;
							break;
						}
					}
					
					if (skip)
						continue;
				}

				// Skipping happens after the visibility, auth and hierarchy checks so that start
				// counts only stories of this stream.
				if (itemsToSkip > 0) {
					itemsToSkip--;
					continue;
				}

				activityList.add(activity);
			}
			scroll.close();
			
			// remove additional (+1) value
			if (activityList.size() == limit+1) {
				activityList.remove(limit);
				hasMore = true;
			}

			for (ActivityStory activity : activityList)
				streamArray.put(activity.toJSON());
		}

		activityStream.put("stream", streamArray);
		activityStream.put("isLastRecord", !hasMore);

		long endTime = System.currentTimeMillis();
		
		// Times are logged in seconds: set covers building the id set, and feed covers the query,
		// the filtering and the JSON.
		LogService.mainLogger().debug(String.format("activity feed: set=%.2f, feed=%.2f, total=%.2f, setsize=%d, fetched=%d, auths=%d",
				(setTime-startTime)/1000.0f, (endTime-setTime)/1000.0f, (endTime-startTime)/1000.0f, items.size(), fetchedCount, authCount));
		
		return activityStream;
	}

	/**
	 * Builds the native query of (story id, owning item id, etime) rows. A null or empty set, or
	 * one of 100 or more ids, adds no where clause, so every story is returned.
	 */
	private Query buildItemActivitiesQuery(Set<Long> itemIds)
	{
		Session session = database.getSession();
		
		String whereClause = "";
		
		if (itemIds != null && !itemIds.isEmpty() && itemIds.size() < 100)
			whereClause = " where story.owning_item in (:owningItems) ";
		
		// Each story is left-joined to its replies and then to the activities_base rows of the
		// story and of every reply. etime is therefore the latest edited_ts among the story and
		// its replies, and ties are ordered by story id so pages stay stable between calls.
		String querySQL =
			"select story.id, story.owning_item, max(ab.edited_ts) etime " +
			" from {h-schema}activity_stories story " +
			" left join {h-schema}activity_replies reply on story.id = reply.activity_story_id " +
			" join {h-schema}activities_base ab on story.id = ab.id or reply.id = ab.id " +
			whereClause +
			" group by story.id, story.owning_item " + 
			" order by etime desc, story.id";
		
		SQLQuery sqlQuery = session.createSQLQuery(querySQL);

		// The parameter is bound only when the where clause was added, since only then does the
		// name appear in the SQL.
		if (!whereClause.isEmpty())
			sqlQuery.setParameterList("owningItems", itemIds);
		
		return sqlQuery;
	}

	@APICall(method = "Activities.getNewsFeed")
	public JSONObject getNewsFeed(JSONObject params) throws WorkspaceServerException, JSONException
	{
		// start and limit default to 0 and 20 when absent.
		int start = params.optInt("start", 0);
		int limit = params.optInt("limit", 20);
		
		User currentUser = getCurrentUser();
		// The roots are the current user's favorites, which may be of any type; favorites that are
		// not a Page or Space turn on the hierarchy filter.
		return getActivityStream(currentUser.getFavorites(), start, limit);
	}
	
	@APICall(method = "Activities.getItemStream", externalShare = true)
	public JSONObject getItemStream(JSONObject params) throws WorkspaceServerException, JSONException
	{
		long itemId = params.getLong("id");
		int start = params.optInt("start", 0);
		int limit = params.optInt("limit", 20);
		
		// Throws unless the caller may READ the item, so no stream is built for an unreadable
		// root.
		Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
		
		Set<Item> items = new HashSet<>();
		items.add(item);
		
		return getActivityStream(items, start, limit);
	}
	
	@APICall(method = "Activities.update")
	public JSONObject update(JSONObject params) throws WorkspaceServerException, JSONException
	{
		long activityId = params.getLong("id");
		String text = params.getString("text");
		
		Session session = database.getSession();
		
		ActivityBase activity = (ActivityBase)session.get(ActivityBase.class, activityId);
		
		if (activity == null)
			throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY);
		
		// Only the author or a content admin may edit. The lookup is by ActivityBase, so both
		// stories and replies can be edited here.
		if (!getCurrentUser().equals(activity.getCreatedBy()) && !requestContext.isContentAdmin())
			throw new CommonActionException(ErrorCode.ACCESS_DENIED);
		
		if (text == null)
			throw new InvalidParametersException();
		
		activity.setText(text);
		// The edit time is set to now before the update is posted.
		activity.setEditedTime(new Date());
		
		activity.post(ActivityBase.PostType.UPDATE);
		
		return new JSONObject().put("activity", activity.toJSON());
	}

	@APICall(method = "Activities.postStory", externalShare = true)
	public JSONObject postStory(JSONObject params) throws WorkspaceServerException, JSONException
	{
		long owningItemId = params.getLong("owningId");
		String text = params.getString("text");
		
		if (text == null)
			throw new InvalidParametersException();

		// Posting needs only READ access on the target item.
		Item owningItem = itemAuthorizer.getItemWithAuthorization(owningItemId, Operation.READ);
		Item relatedItem = null;
		
		// A story posted on a component is attached to the component's owning item and keeps the
		// component as related item, which the stream's hierarchy filter later uses.
		if (owningItem.isComponent()) {
			relatedItem = owningItem;
			owningItem = relatedItem.getOwningItem();
		}

		ActivityStory activity = new ActivityStory(owningItem, getCurrentUser(), text);
		
		if (relatedItem != null) {
			activity.setRelatedItem(relatedItem);
			// For a File component, its current file is stored with the story as well.
			if ("File".equals(relatedItem.getType()))
				activity.setRelatedItemFile(relatedItem.getCurrentFile());
		}
			
		activity.post(ActivityBase.PostType.CREATE);
		
		return new JSONObject().put("story", activity.toJSON());
	}

	@APICall(method = "Activities.postComment", externalShare = true)
	public JSONObject postComment(JSONObject params) throws WorkspaceServerException, JSONException
	{
		long activityId = params.getLong("activityId");
		String text = params.getString("text");
		
		ActivityStory activity = (ActivityStory)database.getSession().get(ActivityStory.class, activityId);

		if (activity == null)
			throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY);

		Item item = activity.getOwningItem();
			
		// Commenting requires READ on the story's owning item, the same check that decides whether
		// the story shows in a stream.
		itemAuthorizer.checkItemAuthorization(item, Operation.READ);
		ActivityReply comment = new ActivityReply(activity, getCurrentUser(), text);
		
		comment.post(ActivityBase.PostType.CREATE);
		return new JSONObject().put("comment", comment.toJSON());
	}		

	@APICall(method = "Activities.delete")
	public void delete(JSONObject params) throws WorkspaceServerException, JSONException
	{	
		long id = params.getLong("id");
		
		Session session = database.getSession();
		
		ActivityBase activity = (ActivityBase)session.get(ActivityBase.class, id);
		
		if (activity == null)
			throw new WorkspaceServerException(ErrorCode.NO_SUCH_ENTITY);
		
		Item owningItem = activity.getOwningItem();
		User currentUser = getCurrentUser();
		
		// Authors may always delete their own activities. Anyone else needs SETRIGHTS on the
		// owning item, and a failed check throws before anything is deleted.
		if (!currentUser.equals(activity.getCreatedBy()))
			itemAuthorizer.checkItemAuthorization(owningItem, Operation.SETRIGHTS);
			
		session.delete(activity);
		
		// The log line reads the id and author from the in-memory object after session.delete.
		LogService.activityLog(String.format("deleted an activity (id=%d, author=%s) from activity feed of %s",
			activity.getId(), activity.getCreatedBy().getFullName(), Item.infoString(owningItem)));
	}		
	
	@APICall(method = "Activities.getUserStream")
	public JSONObject getUserStream(JSONObject params) throws WorkspaceServerException, JSONException
	{
		long userId = params.getLong("id");
		int start = params.optInt("start", 0);
		int limit = params.optInt("limit", 20);

		JSONObject activityStream = new JSONObject();
		JSONArray streamArray = new JSONArray();
		boolean hasMore = false;
		
		long startTime = System.currentTimeMillis();		
		// Set equals startTime because no id set is built here, so the logged set time is about
		// zero.
		long setTime = System.currentTimeMillis();		

		List<ActivityStory> activityList = new ArrayList<>();
		
		Session session = database.getSession();
		
		int itemsToSkip = start;
		int authCount = 0;
		int fetchedCount = 0;
		
		Query userActivitiesQuery = buildUserActivitiesQuery(userId);
		
		ScrollableResults scroll = userActivitiesQuery.scroll(ScrollMode.FORWARD_ONLY);
		
		// Same paging as getActivityStream: the visibility and READ filters run first, then start
		// skipping, then limit+1 collection. There is no hierarchy filter.
		while (activityList.size() < limit+1 && scroll.next()) {
			
			fetchedCount++;

			long activityId = ((Number)scroll.get(0)).longValue();
			ActivityStory activityStory = (ActivityStory)session.get(ActivityStory.class, activityId);
			
			if (!activityStory.isVisible())
				continue;

			Item owningItem = activityStory.getOwningItem();
			
			try {
				authCount++;
				itemAuthorizer.checkItemAuthorization(owningItem, Operation.READ);
			}					
			catch (WorkspaceServerException ex) {
				continue;
			}
				
			if (itemsToSkip > 0) {
				itemsToSkip--;
				continue;
			}
				
			activityList.add(activityStory);
		}
		scroll.close();

		// remove additional (+1) value
		if (activityList.size() == limit+1) {
			activityList.remove(limit);
			hasMore = true;
		}

		for (ActivityStory activity : activityList)
			streamArray.put(activity.toJSON());

		activityStream.put("stream", streamArray);
		activityStream.put("isLastRecord", !hasMore);
		
		long endTime = System.currentTimeMillis();		

		LogService.mainLogger().debug(String.format("user feed: set=%.2f, feed=%.2f, total=%.2f, fetched=%d, auths=%d",
				(setTime-startTime)/1000.0f, (endTime-setTime)/1000.0f, (endTime-startTime)/1000.0f, fetchedCount, authCount));
		
		return activityStream;
	}
	
	
	/**
	 * Lists stories in which the user wrote the story or any reply to it. The base2 join keeps
	 * only stories with at least one such row. The ab join covers the story and all its replies
	 * from any author to give etime, so the ordering reflects everyone's edits, not just the
	 * user's.
	 */
	private Query buildUserActivitiesQuery(long userId)
	{
		Session session = database.getSession();
		
		String querySQL =
			"select story.id, max(ab.edited_ts) etime " +
			" from {h-schema}activity_stories story " +
			" left join {h-schema}activity_replies reply on story.id = reply.activity_story_id " +
			" join {h-schema}activities_base base2 on (base2.id = story.id or base2.id = reply.id)" +
			" and base2.created_by = :userId " +
			" join {h-schema}activities_base ab on story.id = ab.id or reply.id = ab.id " +
			" group by story.id " +
			" order by etime desc, story.id";
		
		SQLQuery sqlQuery = session.createSQLQuery(querySQL);

		sqlQuery.setLong("userId", userId);
		
		return sqlQuery;
	}

}
