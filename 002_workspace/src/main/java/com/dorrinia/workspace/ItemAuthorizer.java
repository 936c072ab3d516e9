/*
 * Loads items through the current Hibernate session and checks that the current user may perform
 * an operation on them, delegating the check to Authorizer. getItemWithAuthorization combines the
 * load, an optional lock and the check, so the caller gets either a visible, authorized item or an
 * exception.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.login.authorize.Authorizer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.hibernate.LockOptions;
import org.hibernate.Session;

@Singleton
public class ItemAuthorizer
{
    private final Database database;
    private final Authorizer authorizer;

    @Inject
    public ItemAuthorizer(Database database, Authorizer authorizer)
    {
        this.database = database;
        this.authorizer = authorizer;
    }

    public Item getItemWithAuthorization(long itemId, Operation operation) throws WorkspaceServerException
    {
        return getItemWithAuthorization(itemId, operation, null);
    }

    public Item getItemWithAuthorization(long itemId, Operation operation, LockOptions lockOption)
            throws WorkspaceServerException
    {
        Session session = this.database.getSession();
        Item item;

        // Without lock options the plain get is used; with them, Hibernate applies the requested
        // lock as it loads the row.
        if (lockOption == null) {
            item = (Item) session.get(Item.class, itemId);
        } else {
            item = (Item) session.get(Item.class, itemId, lockOption);
        }

        // Missing items and invisible items both raise ITEM_NOT_FOUND, so a caller cannot tell the
        // two cases apart.
        if (item == null || !item.isVisible()) {
            throw new CommonActionException(ErrorCode.ITEM_NOT_FOUND);
        }

        checkItemAuthorization(item, operation);

        return item;
    }

    public void checkItemAuthorization(Item item, Operation operation) throws WorkspaceServerException
    {
        // Passes false for includeDeleted; the three-argument overload lets a caller include
        // deleted items.
        this.authorizer.checkAuthorizationOfCurrentUser(item, operation, false);
    }

    public void checkItemAuthorization(Item item, Operation operation, boolean includeDeleted)
            throws WorkspaceServerException
    {
        this.authorizer.checkAuthorizationOfCurrentUser(item, operation, includeDeleted);
    }
}
