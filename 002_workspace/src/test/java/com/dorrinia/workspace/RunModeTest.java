package com.dorrinia.workspace;

import static com.dorrinia.workspace.RunModeFixture.ADMIN;
import static com.dorrinia.workspace.RunModeFixture.admin;
import static com.dorrinia.workspace.RunModeFixture.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.api.APITransactionProcessor;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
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
