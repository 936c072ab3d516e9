/*
 * Computes a SHA-1 fingerprint of an item's place in the item tree, combining its ancestors' names
 * with the names of every item in its subtree. Items are loaded one query at a time into
 * lightweight Item objects holding only id, name and parent id, so the cost grows with the depth
 * and size of the hierarchy. One digester is threaded through the ancestor pass and then the
 * subtree pass, and its final digest is returned as lowercase hex.
 */
package com.dorrinia.workspace.watch;

import com.google.common.base.Charsets;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.Item;

import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.hibernate.Query;
import org.hibernate.transform.ResultTransformer;

@Singleton
public class FileLibraryHash {

    private final Database database;

    @Inject
    public FileLibraryHash(Database database) {
        this.database = database;
    }

    /**
     * Calculate hash of hierarchy of specified item.
     *
     * @param id ID of item.
     * @return Hash of item's hierarchy or null when item cannot be found in database.
     * @throws Exception
     */
    public String getHierarchyHash(long id) throws Exception {
        Query getItemByIdQuery = database.getSession().createQuery("select item.id, item.name, item.parent.id from Item item where id = :id");
        getItemByIdQuery.setLong("id", id);
        getItemByIdQuery.setResultTransformer(new ItemResultTransformer());

        Object uniqueResult = getItemByIdQuery.uniqueResult();
        if (uniqueResult == null) {
            return null;
        }

        Item item = (Item) uniqueResult;

        MessageDigest digester = MessageDigest.getInstance("SHA-1");

        getUpperHierarchyHash(item, digester);
        getLowerHierarchyHash(item, digester);

        byte[] sha1 = digester.digest();
        return new String(Hex.encodeHex(sha1));
    }

    /**
     * Recurses to the root first, then on the way back replaces the digester state with the
     * parent's name followed by the digest of everything above it. For root R, parent A and item
     * X, the state left is name(A), a zero byte, then SHA-1 of name(R) and a zero byte; an item
     * without a parent leaves the digester untouched.
     */
    private void getUpperHierarchyHash(Item item, MessageDigest digester) {
        Item parent = getParent(item);
        if (parent == null) {
            return;
        }

        getUpperHierarchyHash(parent, digester);
        // digest() also resets the digester, so the following reset only makes that explicit.
        byte[] parentBytes = digester.digest();

        digester.reset();
        updateWithName(parent, digester);
        if (parent.getParent() != null) {
            digester.update(parentBytes);
        }
    }

    /**
     * Adds names depth first, each item before its children and children in ascending id order, so
     * renaming, adding or removing any descendant changes the hash.
     */
    private void getLowerHierarchyHash(Item item, MessageDigest digester) {
        updateWithName(item, digester);

        List<Item> children = getChildren(item);

        if (children == null || children.isEmpty()) {
            return;
        }

        for (Item child : children) {
            getLowerHierarchyHash(child, digester);
        }
    }

    private static void updateWithName(Item item, MessageDigest digester) {
        String name = item.getName();
        if (name != null) {
            digester.update(name.getBytes(Charsets.UTF_8));
        }

        // The zero byte separates names, so "ab","c" and "a","bc" hash differently, and a null
        // name still contributes a separator.
        digester.update((byte) 0);
    }

    private List<Item> getChildren(Item parent) {
        Query childrenQuery = database.getSession().createQuery("select item.id, item.name from Item item where parent.id = :parentId order by id");
        childrenQuery.setLong("parentId", parent.getId());
        childrenQuery.setResultTransformer(new ItemResultTransformer());
        return childrenQuery.list();
    }

    private Item getParent(Item item) {
        if (item.getParent() == null) {
            return null;
        }

        Query parentQuery = database.getSession().createQuery("select item.id, item.name, item.parent.id from Item item where id = :parentId");
        parentQuery.setLong("parentId", item.getParent().getId());
        parentQuery.setResultTransformer(new ItemResultTransformer());
        Object result = parentQuery.uniqueResult();
        return result == null ? null : (Item) result;
    }

    private static class ItemResultTransformer implements ResultTransformer {

        @Override
        public Object transformTuple(Object[] tuple, String[] aliases) {
            Item i = new Item();
            i.setId((Long) tuple[0]);
            i.setName((String) tuple[1]);
            // Two-column tuples, from the children query, or a null third column yield an item
            // with no parent; otherwise the parent is a stub holding only its id.
            if (tuple.length > 2 && tuple[2] != null) {
                Item parent = new Item();
                parent.setId((Long) tuple[2]);
                i.setParent(parent);
            }

            return i;
        }

        @Override
        public List transformList(List collection) {
            return collection;
        }

    }
}
