/*
 * Runs client API jobs for two users, cc-ann and cc-ben, whom the admin creates once before all
 * tests. Most tests start from page(), which creates a new space owned by Ann and a page inside
 * it, so each test works on its own tree. Helpers wrap the common steps: create returns the new
 * item's id, parent reads the item's chain, and share gives Ben a role on an item. assertRefused
 * expects a call to fail with a given ErrorCode. Each chain lists the item first, then its parent,
 * then the parent's parent, as the getChain test shows. Calls that must succeed are made without
 * assertions, so any thrown exception fails the test.
 */
package com.dorrinia.workspace.api.client;

import static com.dorrinia.workspace.RunModeFixture.ADMIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.RunModeFixture;
import com.dorrinia.workspace.WorkspaceServerException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client content jobs (spaces, pages, components, members, activities, profile) through the
 * client API as /server/data runs them.
 */
public class ClientContentJobsTest {

    private static final String ANN = "cc-ann";
    private static final String BEN = "cc-ben";
    /**
     * The ids are kept for member lists and for the admin's later update of Ben.
     */
    private static long annId;
    private static long benId;

    @BeforeClass
    public static void createUsers() throws Exception {
        annId = admin("Users.create", "{userProperties: {userName: '" + ANN + "', fullName: 'Ann', password: 'Annpass1', emailAddress: 'ann@example.com', enabled: true}}").getLong("id");
        benId = admin("Users.create", "{userProperties: {userName: '" + BEN + "', fullName: 'Ben', password: 'Benpass1', emailAddress: 'ben@example.com', enabled: true}}").getLong("id");
    }

    @Test
    public void spaceContentIsCreatedEditedMovedAndRemoved() throws Exception {
        long page = page("Edit");
        // parent(page) is the page's space, so Other becomes a sibling of the page.
        long other = create(ANN, "{type: 'Page', name: 'Other', pid: " + parent(page) + "}");
        long note = create(ANN, "{type: 'TextNote', pid: " + page + ", value: {text: '<p>hi</p>'}}");

        // The update reply carries the stored value after filtering: the bold text stays and the
        // script element is removed.
        JSONObject update = client(ANN, "Items.update", "{id: " + note + ", value: {text: '<p><b>bye</b><script>steal()</script></p>'}}");
        String text = update.getJSONObject("filteredValue").getString("text");
        assertTrue(text, text.contains("bye") && !text.contains("script"));

        client(ANN, "Items.move", "{id: " + note + ", pid: " + other + "}");
        // Index 1 of the note's chain is now Other, not the original page.
        assertEquals(other, parent(note));

        client(ANN, "Items.remove", "{id: " + note + "}");
        // Once removed, the note can no longer be fetched by id.
        assertRefused(ErrorCode.ITEM_NOT_FOUND, ANN, "Items.get", "{id: " + note + "}");
    }

    @Test
    public void pageIsReadWithItsChildrenAndChain() throws Exception {
        long page = page("Read");
        long list = create(ANN, "{type: 'TaskList', name: 'Todo', pid: " + page + "}");

        JSONArray items = client(ANN, "Items.getList", "{pid: " + page + "}").getJSONArray("items");
        // The task list is the page's only child, so it is at index 0.
        assertEquals(list, items.getJSONObject(0).getLong("id"));
        JSONArray chain = client(ANN, "Items.getChain", "{id: " + list + "}").getJSONArray("chain");
        // The chain runs list, page, space, so index 2 is the space.
        assertEquals("Space", chain.getJSONObject(2).getString("type"));
    }

    @Test
    public void pageIsDuplicatedWithItsContent() throws Exception {
        long page = page("Original");
        create(ANN, "{type: 'TextNote', pid: " + page + ", value: {text: 'kept'}}");

        // The copy goes into the same space as the original, and includeContent asks for the note
        // to be copied along.
        long copy = client(ANN, "Items.duplicate", "{id: " + page + ", pid: " + parent(page) + ", newName: 'Copy', includeContent: true}")
                .getJSONObject("item").getLong("id");

        // includeValues is needed for each child to carry its value object.
        JSONArray children = client(ANN, "Items.getList", "{pid: " + copy + ", includeValues: true}").getJSONArray("items");
        assertEquals("kept", children.getJSONObject(0).getJSONObject("value").getString("text"));
    }

    @Test
    public void lockedItemIsKeptFromOthers() throws Exception {
        long page = page("Locked");
        // Ben becomes an Editor, so the refusal below comes from the lock and not from missing
        // rights.
        share(page, "Editor");
        client(ANN, "Items.lock", "{id: " + page + ", message: 'mine'}");

        assertRefused(ErrorCode.ITEM_LOCKED, BEN, "Items.update", "{id: " + page + ", name: 'Taken'}");
        client(ANN, "Items.unlock", "{id: " + page + "}");
        // The same update Ben was refused now succeeds once Ann has unlocked the page.
        client(BEN, "Items.update", "{id: " + page + ", name: 'Taken'}");
    }

    @Test
    public void removedItemIsListedInTrashAndRestored() throws Exception {
        long page = page("Trash");
        long note = create(ANN, "{type: 'TextNote', pid: " + page + "}");
        client(ANN, "Items.remove", "{id: " + note + "}");

        // The deleted note must show up by id in the trash list before it is restored.
        assertTrue(mentions(client(ANN, "Items.getDeletedItemList", "{}"), note));
        client(ANN, "Items.undelete", "{id: " + note + "}");
        // This get throws if the undelete did not bring the note back.
        client(ANN, "Items.get", "{id: " + note + "}");
    }

    @Test
    public void favouritesListTheAddedPage() throws Exception {
        long page = page("Favourite");
        client(ANN, "Items.addFavoriteItem", "{id: " + page + "}");
        assertTrue(mentions(client(ANN, "Items.getFavoriteItems", "{}"), page));
    }

    @Test
    public void readerMayReadButNotCreate() throws Exception {
        long page = page("Readers");
        share(page, "Reader");

        // As a Reader, Ben can fetch the page, while creating a child in it is refused.
        client(BEN, "Items.get", "{id: " + page + "}");
        assertRefused(ErrorCode.ACCESS_DENIED, BEN, "Items.create", "{type: 'TextNote', pid: " + page + "}");
    }

    @Test
    public void theLastAdminMemberCannotBeRemoved() throws Exception {
        long space = parent(page("Admins"));
        // Ann created the space and asks to remove herself from its members; the call is refused
        // with ACCESS_DENIED.
        assertRefused(ErrorCode.ACCESS_DENIED, ANN, "Members.delete", "{id: " + space + ", members: [" + annId + "]}");
    }

    @Test
    public void historyRecordsTheCreation() throws Exception {
        long page = page("History");
        // The history is read for the space, and its first entry refers to the page created inside
        // it.
        JSONObject entry = client(ANN, "Items.getHistory", "{id: " + parent(page) + "}").getJSONArray("history").getJSONObject(0);
        assertEquals("Item.Create", entry.getString("type"));
        assertEquals(page, entry.getJSONObject("relatedItem").getLong("id"));
    }

    @Test
    public void storyAndCommentAppearInTheItemStream() throws Exception {
        long page = page("Stream");
        // Ben must be a member to comment on Ann's story.
        share(page, "Reader");
        long story = client(ANN, "Activities.postStory", "{owningId: " + page + ", text: 'news'}").getJSONObject("story").getLong("id");
        client(BEN, "Activities.postComment", "{activityId: " + story + ", text: 'seen'}");

        // The story comes first in the page's stream, with Ben's comment nested under it.
        JSONObject first = client(ANN, "Activities.getItemStream", "{id: " + page + "}").getJSONArray("stream").getJSONObject(0);
        assertEquals("news", first.getString("text"));
        assertEquals("seen", first.getJSONArray("comments").getJSONObject(0).getString("text"));

        // a later page of a component's stream skips only that component's stories
        long noteA = create(ANN, "{type: 'TextNote', pid: " + page + "}");
        long noteB = create(ANN, "{type: 'TextNote', pid: " + page + "}");
        // The short sleeps give the three stories distinct times, so their order in the stream is
        // fixed.
        for (Object[] posted : new Object[][] { {noteA, "a1"}, {noteA, "a2"}, {noteB, "b"} }) {
            client(ANN, "Activities.postStory", "{owningId: " + posted[0] + ", text: '" + posted[1] + "'}");
            Thread.sleep(20);
        }
        // noteA's stream, newest first, is a2 then a1; skipping one entry leaves a1, and b,
        // although posted last, is not counted because it belongs to noteB.
        JSONArray second = client(ANN, "Activities.getItemStream", "{id: " + noteA + ", start: 1, limit: 1}").getJSONArray("stream");
        assertEquals("a1", second.getJSONObject(0).getString("text"));
    }

    @Test
    public void aTopLevelItemWithoutVisibleMembersIsItsOwnItemWithMembers() {
        // A bare Item with no parent is built directly, without any server call.
        Item space = new Item();
        assertSame(space, space.getItemWithMembers());
    }

    @Test
    public void timeZoneSettingIsUsedForTheUsersTimes() throws Exception {
        // Only Ben's timezone changes; the space is created by Ann, yet its time is rendered for
        // Ben.
        client(BEN, "Settings.set", "{timezone: 'Asia/Tokyo'}");
        String created = client(BEN, "Items.get", "{id: " + parent(page("Zone")) + "}").getJSONObject("item").getString("createdTime");
        // Tokyo's offset is +0900, which is expected at the end of the formatted time.
        assertTrue(created, created.endsWith("+0900"));
    }

    @Test
    public void passwordIsChangedOnlyOverHttps() throws Exception {
        // Made through client() rather than clientOverHttps, the change is refused even though the
        // old password is right.
        assertRefused(ErrorCode.ACCESS_DENIED, BEN, "User.changePassword", "{oldPassword: 'Benpass1', newPassword: 'Benpass2'}");
    }

    @Test
    public void passwordIsChangedOverHttpsWithTheRightOldOne() throws Exception {
        try {
            RunModeFixture.clientOverHttps(BEN, "User.changePassword", new JSONObject("{oldPassword: 'wrong', newPassword: 'Benpass2'}"));
            fail("a wrong old password passed");
        } catch (WorkspaceServerException ex) {
            assertEquals(ErrorCode.AUTH_FAILED, ex.getErrorCode());
        }
        RunModeFixture.clientOverHttps(BEN, "User.changePassword", new JSONObject("{oldPassword: 'Benpass1', newPassword: 'Benpass2'}"));
        // A null user name is passed for the login calls: the new password works, and the old one
        // gives AUTH_FAILED.
        client(null, "Session.login", "{userName: '" + BEN + "', password: 'Benpass2'}");
        assertRefused(ErrorCode.AUTH_FAILED, null, "Session.login", "{userName: '" + BEN + "', password: 'Benpass1'}");
    }

    @Test
    public void contentManagerModeNeedsTheRight() throws Exception {
        // Ann lacks the right and is refused; Ben gets it through the admin's update and then
        // succeeds.
        assertRefused(ErrorCode.ACCESS_DENIED, ANN, "User.setContentAdminMode", "{mode: true}");
        admin("Users.update", "{userProperties: {id: " + benId + ", isContentAdmin: true}}");
        client(BEN, "User.setContentAdminMode", "{mode: true}");
    }

    @Test
    public void clientStatisticsGoToTheStatisticsLog() throws Exception {
        client(ANN, "Instrumentations.statistics", "{data: 'cc-clicks=3'}");
        File log = new File(RunModeFixture.home(), "logs/statistics.log");
        // The whole statistics log under the fixture's home is read as UTF-8 and must contain the
        // submitted data.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("cc-clicks=3"));
    }

    /** A new page of Ann's in a new space of hers. */
    private static long page(String name) throws Exception {
        // A new space is made on each call, so tests never share a parent item.
        long space = create(ANN, "{type: 'Space', name: '" + name + " space'}");
        return create(ANN, "{type: 'Page', name: '" + name + "', pid: " + space + "}");
    }

    /** Gives Ben the role on the item, which no longer inherits its members (Everyone is dropped). */
    private static void share(long item, String role) throws Exception {
        // Overriding first means that removing Everyone below changes only this item's own member
        // list.
        client(ANN, "Members.override", "{id: " + item + "}");
        JSONArray members = client(ANN, "Members.get", "{id: " + item + "}").getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            // optString returns an empty string for members without a groupName, so user members
            // are skipped.
            if ("Everyone".equals(members.getJSONObject(i).optString("groupName"))) {
                client(ANN, "Members.delete", "{id: " + item + ", members: [" + members.getJSONObject(i).getLong("id") + "]}");
            }
        }
        // The new member is sent as a single object holding Ben's id and the given role.
        client(ANN, "Members.add", "{id: " + item + ", members: {id: " + benId + ", role: '" + role + "'}}");
    }

    private static boolean mentions(JSONObject result, long id) {
        // Searches the serialized JSON; (?s) lets .* cross line breaks, and the required , or }
        // after the number stops id 12 from matching 123.
        return result.toString().matches("(?s).*\"id\":" + id + "[,}].*");
    }

    private static long parent(long item) throws Exception {
        // Chain index 0 is the item itself and index 1 is its parent.
        return client(ANN, "Items.getChain", "{id: " + item + "}").getJSONArray("chain").getJSONObject(1).getLong("id");
    }

    private static long create(String userName, String params) throws Exception {
        // Returns the id of the created item from the reply's item object.
        return client(userName, "Items.create", params).getJSONObject("item").getLong("id");
    }

    /**
     * userName may be null, as in the login calls, and params is parsed leniently by org.json.
     */
    private static JSONObject client(String userName, String method, String params) throws Exception {
        return RunModeFixture.client(userName, method, new JSONObject(params));
    }

    private static JSONObject admin(String method, String params) throws Exception {
        return RunModeFixture.admin(ADMIN, method, new JSONObject(params));
    }

    /**
     * fail is inside the try, but its AssertionError is not a WorkspaceServerException, so an
     * unexpected success still fails the test.
     */
    private static void assertRefused(ErrorCode code, String userName, String method, String params) throws Exception {
        try {
            client(userName, method, params);
            fail(method + " passed");
        } catch (WorkspaceServerException ex) {
            assertEquals(code, ex.getErrorCode());
        }
    }
}
