package com.dorrinia.workspace;

import static com.dorrinia.workspace.RunModeFixture.ADMIN;
import static com.dorrinia.workspace.RunModeFixture.admin;
import static com.dorrinia.workspace.RunModeFixture.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.api.APITransactionProcessor;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class RunModeTest {

    private static long create(long parentId, String type, String name) throws Exception {
        return client(ADMIN, "Items.create", new JSONObject().put("pid", parentId).put("type", type).put("name", name))
                .getJSONObject("item").getLong("id");
    }

    private static long newGroup(String name) throws Exception {
        return admin(ADMIN, "Groups.create", new JSONObject().put("group", new JSONObject().put("groupName", name))).getLong("id");
    }

    private static String names(JSONArray list, String key) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            sb.append(list.getJSONObject(i).getString(key)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void spaceAndPageAreStoredAndReadBack() throws Exception {
        long space = create(0, "Space", "Projects");
        long page = create(space, "Page", "Plan");

        JSONObject item = client(ADMIN, "Items.get", new JSONObject().put("id", space)).getJSONObject("item");
        assertEquals("Projects", item.getString("name"));
        assertEquals("Space", item.getString("type"));
        JSONArray children = client(ADMIN, "Items.getList", new JSONObject().put("pid", space)).getJSONArray("items");
        assertEquals(1, children.length());
        assertEquals(page, children.getJSONObject(0).getLong("id"));
        assertEquals("Plan", children.getJSONObject(0).getString("name"));
    }

    @Test
    public void anItemNeedsAName() throws Exception {
        try {
            create(0, "Space", " ");
            fail();
        } catch (WorkspaceServerException ex) {
            assertEquals(ErrorCode.INVALID_PARAMETERS, ex.getErrorCode());
        }
    }

    @Test
    public void aDeletedItemIsHiddenFromApiQueries() throws Exception {
        final long page = create(create(0, "Space", "Old things"), "Page", "Gone");
        client(ADMIN, "Items.remove", new JSONObject().put("id", page));

        final Object[] found = new Object[2];
        assertTrue(new APITransactionProcessor() {
            @Override
            protected void process(Session session) {
                found[0] = session.createCriteria(Item.class).add(Restrictions.idEq(page)).uniqueResult();
                session.disableFilter("visibleItems");
                found[1] = session.createCriteria(Item.class).add(Restrictions.idEq(page)).uniqueResult();
            }
        }.start());
        assertNull(found[0]);
        assertNotNull(found[1]);
    }

    @Test
    public void aDeletedUserIsNotFound() throws Exception {
        long id = admin(ADMIN, "Users.create", new JSONObject().put("userProperties", new JSONObject()
                .put("userName", "leaver").put("fullName", "Leaver").put("password", "Secret123"))).getLong("id");
        assertTrue(names(admin(ADMIN, "Users.get", new JSONObject()).getJSONArray("list"), "userName").contains("leaver;"));

        admin(ADMIN, "Users.remove", new JSONObject().put("requests", new JSONArray().put(new JSONObject().put("userId", id))));
        assertFalse(names(admin(ADMIN, "Users.get", new JSONObject()).getJSONArray("list"), "userName").contains("leaver;"));
    }

    @Test
    public void aGroupCannotJoinItsOwnMember() throws Exception {
        long parent = newGroup("Parents");
        long child = newGroup("Children");
        admin(ADMIN, "Groups.addMemberList", new JSONObject().put("groupId", parent).put("list", new JSONArray().put(child)));
        // MemberOfQuery finds that the parent group already holds the child group
        try {
            admin(ADMIN, "Groups.addMemberList", new JSONObject().put("groupId", child).put("list", new JSONArray().put(parent)));
            fail();
        } catch (WorkspaceServerException ex) {
            assertEquals(ErrorCode.OPERATION_FAILED, ex.getErrorCode());
        }
    }
}
