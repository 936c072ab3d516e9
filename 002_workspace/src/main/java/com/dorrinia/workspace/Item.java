/*
 * Models one node of a content tree that is persisted through a Hibernate session and indexed for
 * search. Each node holds a type, name, layout, a JSON value kept as text, audit users and times,
 * a visibility flag, a parent, ordered children, memberships, an optional lock and file versions.
 * Static tables built once at class load say which type may sit directly under which, which types
 * can appear anywhere below each type, and which retypes are allowed; the validation methods
 * return true whenever a type is outside the known set. Audit stamping walks upward through
 * parents, while remove, undelete and clonePage walk downward through children. Search support
 * builds highlight text per type and caches text extracted from files and notes in the file store,
 * keyed by the item id. Many methods fetch the current session, the file store or the authorizer
 * from ApplicationServiceProvider, so they need that application context at run time.
 */
package com.dorrinia.workspace;

import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.InputSupplier;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.filestore.FileStoreTmpItem;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.filestore.params.TikaParams;
import com.dorrinia.workspace.login.authorize.Authorizer;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.search.ItemIndexingInterceptor;
import com.dorrinia.workspace.search.Searchable;
import com.dorrinia.workspace.search.TikaTextExtractor;
import com.dorrinia.workspace.search.bridge.ItemClassBridge;
import com.dorrinia.workspace.utils.FileUtils;
import com.dorrinia.workspace.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.constraints.Size;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.search.annotations.ClassBridge;
import org.hibernate.search.annotations.DocumentId;
import org.hibernate.search.annotations.Indexed;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the content tree: a space, a page or a component inside a page.
 */
@Indexed(interceptor = ItemIndexingInterceptor.class)
@ClassBridge(impl = ItemClassBridge.class)
public class Item implements Searchable, Comparable<Item> {

    // Workspace types
    public static final String TYPE_SPACE = "Space";
    public static final String TYPE_PAGE = "Page";
    public static final String TYPE_FILE_LIBRARY = "FileLib";
    public static final String TYPE_FILE_FOLDER = "FileFolder";
    public static final String TYPE_FILE = "File";
    public static final String TYPE_POST = "Post";
    public static final String TYPE_TEXT_NOTE = "TextNote";
    public static final String TYPE_EVENT = "Event";
    public static final String TYPE_EVENT_LIST = "EventList";
    public static final String TYPE_TASK = "Task";
    public static final String TYPE_TASK_LIST = "TaskList";
    public static final String TYPE_LINK = "Link";
    public static final String TYPE_LINK_LIST = "LinkList";
    public static final String TYPE_MASHUP = "Mashup";
    public static final String TYPE_COMMENT = "Comment";
    public static final String TYPE_IMAGE = "Image";
    public static final String TYPE_VIDEO = "Video";
    public static final String TYPE_TABLE = "Table";
    public static final String TYPE_IMAGE_GALLERY = "ImageGallery";

    /**
     * The null entry stands for the root, so a missing parent counts as a known type. TYPE_POST,
     * TYPE_COMMENT and TYPE_TABLE are not added, so every check that involves them takes the
     * unknown-type branch and returns true.
     */
    static final Set<String> knownItemTypes = new HashSet<>();
    /**
     * Maps a child type to the types allowed as its immediate parent. A null element in a list
     * means the child may sit at the root.
     */
    static final Map<String, List<String>> allowedDirectParents = new HashMap<>();
    /**
     * Maps a current type to the types it may be changed to. Known types with no entry cannot be
     * retyped at all.
     */
    static final Map<String, List<String>> allowedTypeChanges = new HashMap<>();
    /**
     * Derived table, filled by precalculateAllowedChildren, that maps a type to every type allowed
     * anywhere below it, at any depth.
     */
    static final Map<String, Set<String>> allowedChildren = new HashMap<>();
    
    /**
     * Fills the three source tables. It must run before precalculateAllowedChildren, because the
     * derived table is computed from allowedDirectParents.
     */
    static void initializeAllowedTypes() {
        // add known types
        Collections.addAll(knownItemTypes,
            null /* root */,
            TYPE_SPACE,
            TYPE_PAGE,
            TYPE_FILE_LIBRARY,
            TYPE_FILE_FOLDER,
            TYPE_FILE,
            TYPE_TEXT_NOTE,
            TYPE_EVENT,
            TYPE_EVENT_LIST,
            TYPE_TASK,
            TYPE_TASK_LIST,
            TYPE_LINK,
            TYPE_LINK_LIST,
            TYPE_MASHUP,
            TYPE_IMAGE,
            TYPE_VIDEO,
            TYPE_IMAGE_GALLERY
        );
        // list of allowed parents
        allowedDirectParents.put(TYPE_SPACE, Arrays.asList(null, TYPE_SPACE));
        // Only a space may sit at the root or nest inside itself. Pages go only under spaces, most
        // components go only under pages, and list entries go only under their matching list type.
        allowedDirectParents.put(TYPE_PAGE, Arrays.asList(TYPE_SPACE));
        allowedDirectParents.put(TYPE_FILE_LIBRARY, Arrays.asList(TYPE_PAGE));
        allowedDirectParents.put(TYPE_FILE_FOLDER, Arrays.asList(TYPE_FILE_LIBRARY, TYPE_FILE_FOLDER));
        // A file is the only type with three possible parents, and one of them, the image gallery,
        // is itself a page component.
        allowedDirectParents.put(TYPE_FILE, Arrays.asList(TYPE_FILE_LIBRARY, TYPE_FILE_FOLDER, TYPE_IMAGE_GALLERY));
        allowedDirectParents.put(TYPE_TEXT_NOTE, Arrays.asList(TYPE_PAGE));
        allowedDirectParents.put(TYPE_EVENT_LIST, Arrays.asList(TYPE_PAGE));
        allowedDirectParents.put(TYPE_EVENT, Arrays.asList(TYPE_EVENT_LIST));
        allowedDirectParents.put(TYPE_TASK_LIST, Arrays.asList(TYPE_PAGE));
        allowedDirectParents.put(TYPE_TASK, Arrays.asList(TYPE_TASK_LIST));
        allowedDirectParents.put(TYPE_LINK_LIST, Arrays.asList(TYPE_PAGE));
        allowedDirectParents.put(TYPE_LINK, Arrays.asList(TYPE_LINK_LIST));
        allowedDirectParents.put(TYPE_MASHUP, Arrays.asList(TYPE_PAGE));
        allowedDirectParents.put(TYPE_IMAGE, Arrays.asList(TYPE_PAGE));
        allowedDirectParents.put(TYPE_VIDEO, Arrays.asList(TYPE_PAGE));
        allowedDirectParents.put(TYPE_IMAGE_GALLERY, Arrays.asList(TYPE_PAGE));
        
        // list of allowed type changes
        allowedTypeChanges.put(TYPE_FILE_FOLDER, Arrays.asList(TYPE_FILE_LIBRARY));
        // The two types convert into each other in both directions. Every other known type has no
        // entry, so canBeRetypedTo returns false for it.
        allowedTypeChanges.put(TYPE_FILE_LIBRARY, Arrays.asList(TYPE_FILE_FOLDER));
    }
    
    /**
     * For each child type, computes the transitive closure of allowedDirectParents read downward.
     * Worked for Page: the direct children are FileLib, TextNote, EventList, TaskList, LinkList,
     * Mashup, Image, Video and ImageGallery; the closure then adds FileFolder, File, Event, Task
     * and Link. A leaf type such as File gets an empty set, and the null root type gets no entry
     * at all.
     */
    static void precalculateAllowedChildren() {
        for (String type : allowedDirectParents.keySet()) {
            Set<String> typeSet = findAllChildren(type, new HashSet<String>());
            allowedChildren.put(type, typeSet);
        }
    }
    
    /**
     * Depth-first search over allowedDirectParents that adds every type naming the given type as a
     * parent. The set doubles as the visited guard, so the self-references Space→Space and
     * FileFolder→FileFolder end the recursion instead of looping. The caller's set is filled in
     * place and returned.
     */
    private static Set<String> findAllChildren(String type, Set<String> set) {
        for (String t : allowedDirectParents.keySet()) {
            List<String> list = allowedDirectParents.get(t);
            if (list.contains(type) && !set.contains(t)) {
                set.add(t);
                findAllChildren(t, set);
            }
        }
        return set;
    }
    
    static {
        // The order matters: the derived children table reads the parent table that the first call
        // fills.
        initializeAllowedTypes();
        precalculateAllowedChildren();
    }
    
    /**
     * Used by getBlockedChainHash to turn item names into bytes before hashing.
     */
    private static final Charset DEFAULT_CHARSET = Charset.forName("utf-8");

    /**
     * Because children and recursive result sets are TreeSets, this ordering also decides set
     * membership. Two items with the same id count as a single member, and every unsaved item
     * still has id 0.
     */
    @Override
    public int compareTo(Item o) {
        // items are ordered by id
        return (this == o || this.getId() == o.getId()) ? 0 : ((this.getId() < o.getId()) ? -1 : 1);
    }

    // Mapped attributes
    /** If set, this item is not indexed. */
    private boolean doNotIndex = false;
    /**
     * The Hibernate Search document id. It is also the key for the cached extracted text
     * (TikaParams) and the sort key used by compareTo.
     */
    @DocumentId private long id;
    private String type;
    @Size(max = 1000) private String name;
    @Size(max = 2000) private String layout;
    /**
     * Holds a JSON object serialized as text. It is written by setValue or setValueFiltered and
     * parsed again on every getValueJSON call.
     */
    @Size(max = 100000) private String value;

    private User createdBy;
    private Date createdTime;
    private User updatedBy;
    private Date updatedTime;
    private User deletedBy;
    private Date deletedTime;
    /**
     * Cleared by remove and set again by undelete; together with the deleted stamps it marks a
     * soft-deleted item.
     */
    private boolean visible = true;

    /**
     * Creates a default item of specified type.
     */
    public Item(Item parentItem, String type, User byUser) {
        // Parent and type are set before onCreate because onUpdate reads both: the type decides
        // row locking and the parent chain receives the update stamps. Only this item's parent
        // field is set; the parent's children set is not touched here.
        setParent(parentItem);
        setType(type);
        onCreate(byUser, new Date());
    }

    /**
     * Leaves every field at its default, with no audit stamps, no parent and an empty children
     * set.
     */
    public Item() {
    }

    // Getters and setters
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * Compares with Guava Objects.equal, so a null type matches a null argument. An empty argument
     * list returns false.
     */
    public boolean hasType(String... types) {
        for (String t : types) {
            if (Objects.equal(type, t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only these four types give true; every other type, including a null type, gives false.
     */
    public boolean isIndexedType() {
        return hasType(Item.TYPE_SPACE, Item.TYPE_FILE, Item.TYPE_FILE_FOLDER, Item.TYPE_PAGE);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getValue() {
        return value;
    }
    
    /**
     * Takes the JSON object from the client, changes it in place and stores its serialized form as
     * the value for every type. Returns true only when HTML was passed through HTMLValidator; date
     * conversion alone leaves the result false. The type must be set, and byUser must be non-null
     * for text notes and mashups because its user name goes into the validator's context string.
     * Example: a text note with {"text":"<p>x</p>"} has "text" replaced by the validator output
     * and returns true.
     */
    public boolean setValueFiltered(JSONObject value, User byUser) throws Exception {
        boolean wasFiltered = false;
        if (this.getType().equals(Item.TYPE_TEXT_NOTE)) {
            // With a null default, a missing "text" key skips validation entirely instead of
            // validating an empty string.
            String html = value.optString("text", null);
            if (html != null) {
                String cleanHtml = HTMLValidator.validate(html, false,
                        String.format("text note id=%d, user %s",
                                getId(),
                                byUser.getUserName()));
                value.put("text", cleanHtml);
                wasFiltered = true;
            }
        } else if (this.getType().equals(Item.TYPE_MASHUP)) {
            String html = value.optString("html", null);
            if (html != null) {
                String cleanHtml = HTMLValidator.validate(html, false,
                        String.format("mashup id=%d, user %s",
                                getId(),
                                byUser.getUserName()));
                value.put("html", cleanHtml);
                wasFiltered = true;
            }
        } else if (this.getType().equals(Item.TYPE_TASK) || this.getType().equals(Item.TYPE_EVENT)) {
            // The optional "allday" flag, false by default, tells DateHelper how to convert the
            // date fields of both tasks and events.
            boolean allDay = value.optBoolean("allday", false);
            if (this.getType().equals(Item.TYPE_TASK)) {
                DateHelper.convertJsonDateFromClient(value, "dueDate", allDay);
            }
            else if (this.getType().equals(Item.TYPE_EVENT)) {
                DateHelper.convertJsonDateFromClient(value, "startDate", allDay);
                DateHelper.convertJsonDateFromClient(value, "endDate", allDay);
            }
        }
        // Stored even when nothing was filtered, so the value always reflects the object as the
        // caller passed it.
        this.setValue(value.toString());
        return wasFiltered;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * Parses the stored text into a new object on each call, so edits to the result do not change
     * the item until setValue is called. Returns null when the value is null or is not valid JSON;
     * a parse failure is logged, not thrown. With filtered set, event and task dates are converted
     * for the client, the reverse of the conversion done in setValueFiltered.
     */
    public JSONObject getValueJSON(boolean filtered) {
        JSONObject rv = null;
        if (this.getValue() != null) {
            try {
                rv = new JSONObject(this.getValue());
                if (filtered && (this.getType().equals(Item.TYPE_EVENT) || this.getType().equals(Item.TYPE_TASK))) {
                    boolean allDay = rv.optBoolean("allday", false);
                    if (this.getType().equals(Item.TYPE_EVENT)) {
                        DateHelper.convertJsonDateForClient(rv, "startDate", allDay);
                        DateHelper.convertJsonDateForClient(rv, "endDate", allDay);
                    }
                    else if (this.getType().equals(Item.TYPE_TASK)) {
                        DateHelper.convertJsonDateForClient(rv, "dueDate", allDay);
                    }
                }
            }
            catch (JSONException ex) {
                LogService.mainLogger().error("Cannot parse value JSON of item id={}", getId());
            }
        }
        return rv;
    }
    
    /**
     * Returns the stored JSON without any date conversion for the client.
     */
    public JSONObject getValueJSON() {
        return getValueJSON(false);
    }

    public User getCreatedBy() {
        return createdBy;
    }

    protected void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    protected void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    protected void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    protected void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public User getDeletedBy() {
        return deletedBy;
    }

    protected void setDeletedBy(User deletedBy) {
        this.deletedBy = deletedBy;
    }

    public Date getDeletedTime() {
        return deletedTime;
    }

    protected void setDeletedTime(Date deletedTime) {
        this.deletedTime = deletedTime;
    }

    /**
     * The created stamps are set first, and then the same user and time become the updated stamps.
     * This also bumps every ancestor up to, but not including, the nearest space.
     */
    public void onCreate(User user, Date time) {
        setCreatedTime(time);
        setCreatedBy(user);
        onUpdate(user, time, true);
    }

    /**
     * The public form always passes the stamp up to the parents.
     */
    public void onUpdate(User user, Date time) {
        onUpdate(user, time, true);
    }

    /**
     * Recurses upward through the parent chain. Example: a task in a task list on a page in a
     * space stamps the task, the list and the page; the space is left unchanged, and so are the
     * space's own ancestors. Items passed with updateParent false stamp only themselves.
     */
    private void onUpdate(User user, Date time, boolean updateParent) {
        // For these three item types, lock the persistent row before changing updatedTime so that concurrent
        // updates are serialized.
        if (Item.TYPE_PAGE.equals(this.getType()) || Item.TYPE_FILE_LIBRARY.equals(this.getType())
                || Item.TYPE_FILE_FOLDER.equals(this.getType())) {
            // The session is fetched only for the three locked types; other types never touch the
            // database here.
            Session session = ApplicationServiceProvider.getDatabase().getSession();
            // A brand-new item that the session does not contain skips the lock request, so the
            // constructor can call this method before the item is saved.
            if (session.contains(this)) {
                session.buildLockRequest(LockOptions.UPGRADE).lock(this);
            }
        }

        setUpdatedTime(time);
        setUpdatedBy(user);

        // Update parent's modification timestamp, if requested (unless the parent is a space)
        if (updateParent) {
            Item parentItem = this.getParent();
            // Propagation stops at the first space parent, so a space's update time does not
            // reflect changes made inside it.
            if (parentItem != null && !parentItem.hasType(Item.TYPE_SPACE)) {
                parentItem.onUpdate(user, time, true);
            }
        }
    }

    /**
     * The deleted stamps are set before the update stamps; remove passes updateParent false for
     * descendants so that only the top removed item bumps its ancestors.
     */
    public void onDelete(User user, Date time, boolean updateParent) {
        setDeletedBy(user);
        setDeletedTime(time);
        this.onUpdate(user, time, updateParent);
    }

    public boolean isVisible() {
        return visible;
    }

    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    // Relations to other items
    private Set<ItemFile> files = new HashSet<>();
    /**
     * The file version returned when no positive version is requested; see getFileWithVersion.
     */
    private ItemFile currentFile;
    private Item parent = null;
    /**
     * Ordered by id through compareTo, so iteration over children follows id order.
     */
    private Set<Item> children = new TreeSet<>();
    private Set<Membership> members = new HashSet<>();
    /**
     * Null means unlocked; checkLock and unlock read this field, and unlock also deletes the lock
     * entity.
     */
    private ItemLock lock = null;
    private ExternalSharing externalSharing;

    public Set<ItemFile> getFiles() {
        return files;
    }

    protected void setFiles(Set<ItemFile> files) {
        this.files = files;
    }

    public Item getParent() {
        return parent;
    }

    public void setParent(Item parent) {
        this.parent = parent;
    }

    public Set<Item> getChildren() {
        return children;
    }

    protected void setChildren(Set<Item> children) {
        this.children = children;
    }

    public ItemLock getLock() {
        return lock;
    }

    public void setLock(ItemLock lock) {
        this.lock = lock;
    }

    public Set<Membership> getMembers() {
        return members;
    }

    protected void setMembers(Set<Membership> members) {
        this.members = members;
    }
    
    /**
     * Builds a new list on each call, skipping memberships whose user or group is marked deleted.
     */
    public List<Membership> getVisibleMembers() {
        List<Membership> rv = new ArrayList<>();
        for (Membership m : getMembers()) {
            if (!m.getUserBase().isDeleted()) {
                rv.add(m);
            }
        }
        return rv;
    }

    /**
     * Returns item itself, or nearest parent having any visible members.
     */
    public Item getItemWithMembers() {
        // Walks up through the parents until one has visible members. If none does, it returns the
        // topmost ancestor rather than null.
        Item itemWithMembers = this;
        while(itemWithMembers.getVisibleMembers().isEmpty()) {
            if(itemWithMembers.getParent() == null) {
                break;
            }
            itemWithMembers = itemWithMembers.getParent();
        }
        return itemWithMembers;
    }

    /**
     * Returns member entry assigned to this user, or null if not found.
     */
    public Membership getMemberByUser(UserBase user) {
        // Runs a Hibernate collection filter over the members collection. uniqueResult returns
        // null when there is no match and throws when more than one membership refers to the same
        // user.
        Session session = ApplicationServiceProvider.getDatabase().getSession();
        Query filter = session.createFilter(getMembers(), "where this.userBase = :user");
        filter.setEntity("user", user);
        return (Membership)filter.uniqueResult();
    }

    /**
     * Adds a new membership object with the specified role and user/group.
     */
    public Membership addMember(UserBase userBase, String role) {
        // No check for an existing membership of the same user or group is made here;
        // getMemberByUser throws if duplicates reach the database.
        Membership newMembership = new Membership(this, userBase, role);
        getMembers().add(newMembership);
        return newMembership;
    }

    /**
     * Throws WorkspaceServerException if user is not allowed to perform the operation on the item.
     * @throws WorkspaceServerException
     */
    public void checkAuthorization(User user, Operation operation) throws WorkspaceServerException {
        // Authorization is delegated to the Authorizer instance from the service provider, and a
        // denial arrives as a WorkspaceServerException.
        Authorizer authorizer = ApplicationServiceProvider.getInstance(Authorizer.class);
        authorizer.checkAuthorization(user, this, operation, false);
    }
    
    /**
     * Throws WorkspaceServerException if the currently logged in user can not perform the operation on the item.
     * @throws WorkspaceServerException
     */
    public void checkAuthorizationOfCurrentUser(Operation operation) throws WorkspaceServerException {
        Authorizer authorizer = ApplicationServiceProvider.getInstance(Authorizer.class);
        authorizer.checkAuthorizationOfCurrentUser(this, operation, false);
    }

    /**
     * Returns true if directParent is a valid direct parent of itemType, or when either type is unknown.
     *
     * @param itemType type of the desired child
     * @param directParent the parent to be tested against, or null for root
     * @return false if the new parent is sure to be invalid.
     */
    public static boolean canBeDirectChildOf(String itemType, Item directParent) {
        // A null parent maps to the null root type, which is known. Example: a Page with a null
        // parent gets [Space], which does not contain null, so false; a Space with a null parent
        // gets true.
        String directParentType = directParent != null ? directParent.getType() : null;

        if (!knownItemTypes.contains(itemType) || !knownItemTypes.contains(directParentType)) {
            return true; // unknown type specified, can't say anything
        }
        List<String> allowedTypes = allowedDirectParents.get(itemType);
        // A known type without an entry in the parent table gives false.
        return (allowedTypes != null ? allowedTypes.contains(directParentType) : false);
    }
    
    /**
     * Returns true if directParent is a valid direct parent of this item's type, or when either type is unknown.
     */
    public boolean canBeDirectChildOf(Item directParent) {
        return canBeDirectChildOf(getType(), directParent);
    }
    
    /**
     * Returns true if this.type is a valid direct or indirect parent of the specified type, or when it's unknown type.
     */
    public boolean canContainChild(String type) {
        // unknown type specified, can't say anything
        if (!knownItemTypes.contains(getType()) || !knownItemTypes.contains(type)) {
            return true;
        }
        // Looks up the precomputed closure. Example: a Page can contain a Task through a TaskList,
        // so true; a Page cannot contain a Space, so false; a File contains nothing, so any known
        // type gives false.
        return allowedChildren.get(getType()).contains(type);
    }

    /**
     * Returns true if this item can be converted to newType, or when newType or this.type is unknown.
     */
    public boolean canBeRetypedTo(String newType) {
        // Example: FileFolder to FileLib is true. FileFolder to FileFolder is false, because its
        // list holds only FileLib. Page to Space is false, because Page has no entry.
        if (!knownItemTypes.contains(this.type) || !knownItemTypes.contains(newType)) {
            return true; // unknown type specified, can't say anything
        }
        List<String> allowedTypes = allowedTypeChanges.get(this.type);
        return (allowedTypes != null ? allowedTypes.contains(newType) : false);
    }

    /**
     * Returns true iff this item or any of its parents below the owning page or space is a component created by user.
     */
    public boolean isMeOrParentCreatedBy(User user) {
        // Checks only components: the loop stops at the first space or page, so the creator of the
        // owning page is never compared. Every component on the way must have a creator, because
        // equals is called on it.
        for (Item currentItem = this; currentItem != null && currentItem.isComponent(); currentItem = currentItem.getParent()) {
            if (currentItem.getCreatedBy().equals(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the item is locked, throws exception if it is.
     *
     * @param user
     * @param ignoreMine - if a lock exists but was created by that same user, it won't be checked
     * @throws WorkspaceServerException
     * @throws JSONException
     */
    public void checkLock(User user, boolean ignoreMine) throws WorkspaceServerException, JSONException {
        ItemLock existingLock = getLock();
        // Throws whenever a lock exists, unless ignoreMine is set and the lock owner equals the
        // user. Example: if user A holds the lock, checkLock(A, true) passes while checkLock(A,
        // false) and checkLock(B, true) both throw.
        if (existingLock != null && (!ignoreMine || !existingLock.getCreatedBy().equals(user))) {
            // The lock's JSON is attached to the exception so the caller receives the lock holder
            // and its details with the error.
            JSONObject lockDetails = new JSONObject().put("lock", existingLock.toJSON());
            throw new WorkspaceServerException(ErrorCode.ITEM_LOCKED,
                    String.format("Item is locked by user %s", existingLock.getCreatedBy().getFullName()),
                    lockDetails);
        }
    }

    /**
     * Removes and deletes the lock from the item, make sure to persist the item afterwards.
     *
     * @throws WorkspaceServerException
     * @throws JSONException
     */
    public void unlock(User user, boolean force) throws WorkspaceServerException, JSONException {
        // With no lock this does nothing. Another user's lock throws unless force is set.
        // Otherwise the reference is cleared and the lock entity is deleted through the current
        // session.
        ItemLock existingLock = getLock();
        if (existingLock != null) {
            if (!existingLock.getCreatedBy().equals(user) && !force) {
                JSONObject lockDetails = new JSONObject().put("lock", existingLock.toJSON());
                throw new WorkspaceServerException(ErrorCode.ITEM_LOCKED,
                        String.format("Item is locked by user %s", existingLock.getCreatedBy().getFullName()),
                        lockDetails);
            }
            // The reference is cleared before the delete so that the item no longer points at a
            // deleted entity when it is persisted.
            setLock(null);
            ApplicationServiceProvider.getDatabase().getSession().delete(existingLock);
        }
    }

    /**
     * Set the current file for the item, make sure to persist the item afterwards.
     *
     * @param currentFile, may be null
     */
    public void setCurrentFile(ItemFile currentFile) {
        this.currentFile = currentFile;
    }

    public ItemFile getCurrentFile() {
        return currentFile;
    }
    
    /**
     * A version of zero or less means the current file. A positive version runs a collection
     * filter over files and returns null when no file has that version; it throws if several share
     * it.
     */
    public ItemFile getFileWithVersion(int version) {
        if (version <= 0) {
            return getCurrentFile();
        } else {
            Session session = ApplicationServiceProvider.getDatabase().getSession();
            Query filter = session.createFilter(getFiles(), "where this.version = :version");
            filter.setInteger("version", version);
            return (ItemFile) filter.uniqueResult();
        }
    }

    /**
     * @param name
     * @return the children of item with specified name, compared case-insensitively.
     */
    public List<Item> getChildrenByName(String name) {
        // Both sides are uppercased, so "Notes" matches "NOTES". The result can hold more than one
        // child.
        Session session = ApplicationServiceProvider.getDatabase().getSession();
        Query filter = session.createFilter(getChildren(), "where upper(this.name) = upper(:name)");
        filter.setString("name", name);
        return filter.list();
    }

    /**
     * @return page or space the item belongs to
     */
    public Item getOwningItem() {
        // Includes the item itself when it is a space or page; returns null if there is no such
        // item on the way to the root.
        return getParentOfType(Item.TYPE_SPACE, Item.TYPE_PAGE);
    }

    /**
     * @return dashified name of this item.
     */
    public String getDashifiedName() {
        return StringUtils.dashify(getName());
    }

    /**
     * Builds plain text for search highlighting from the item's type and returns null for types
     * not handled here, such as pages, folders and images. Spaces use the value's "description"
     * and posts its "text". Files and notes read the cached extracted text with a limit of 100000.
     * Events and tasks join the name, the location (events only) and the description. Lists join
     * their children's texts, file libraries join the names of all their descendants, and tables
     * read the value's "indexedText".
     */
    private String getTextForHighlighting() {
        String text = null;
        if (TYPE_SPACE.equals(getType()) || TYPE_POST.equals(getType())) {
            JSONObject valueJSON = getValueJSON();
            if (valueJSON != null) {
                text = valueJSON.optString(TYPE_SPACE.equals(getType()) ? "description" : "text", null);
            }
        } else if (TYPE_TEXT_NOTE.equals(getType()) || TYPE_FILE.equals(getType())) {
            // The file store item is closed in the finally block even when reading fails; Guava
            // closeQuietly accepts null.
            FileStoreItem tikaFile = null;
            try {
                tikaFile = getTikaFileItem();
                if (tikaFile != null) {
                    text = FileUtils.readToString(tikaFile.getContent(), 100000L);
                }
            } catch (IOException e) {
                LogService.searchDebugLogger().debug("Error reading text from reader (item:{})", getId(), e);
            } finally {    
               Closeables.closeQuietly(tikaFile);
            }
        } else if (TYPE_EVENT.equals(getType()) || TYPE_TASK.equals(getType())) {
            JSONObject valueJSON = getValueJSON();
            if (valueJSON != null) {
                StringBuilder sb = new StringBuilder();
                if (getName() != null) {
                    sb.append(getName());
                    sb.append(" ");
                }
                if (TYPE_EVENT.equals(getType())) {
                    sb.append(valueJSON.optString("location", ""));
                    sb.append(" ");
                }
                sb.append(valueJSON.optString("description", ""));
                text = sb.toString().trim();
            }
        } else if (TYPE_LINK.equals(getType())) {
            text = getName();
        } else if (TYPE_EVENT_LIST.equals(getType()) || TYPE_TASK_LIST.equals(getType()) || TYPE_LINK_LIST.equals(getType())) {
            StringBuilder sb = new StringBuilder();
            // Each list entry is rendered through its own type branch, so an event contributes its
            // name, location and description.
            for (Item listItem : getChildren()) {
                String listItemText = listItem.getTextForHighlighting();
                if (listItemText != null && !listItemText.isEmpty()) {
                    sb.append(listItemText);
                    sb.append(" \u00b7 ");
                }
            }
            // Removes the trailing three-character separator. Example: "A · B · " becomes "A · B";
            // an empty builder stays empty.
            if (sb.length() > " \u00b7 ".length()) {
                sb.setLength(sb.length() - " \u00b7 ".length());
            }
            text = sb.toString();
        } else if (TYPE_FILE_LIBRARY.equals(getType())) {
            StringBuilder sb = new StringBuilder();
            for (Item fileOrFolder : getChildrenRecursive(true)) {
                // The length is checked before appending, so the text can exceed 100000 characters
                // by one name and one separator.
                if (sb.length() > 100000) {
                    break;
                }
                String fileOrFolderName = fileOrFolder.getName();
                if (fileOrFolderName != null && !fileOrFolderName.isEmpty()) {
                    sb.append(fileOrFolderName);
                    sb.append(" \u00b7 ");
                }
            }
            if (sb.length() > " \u00b7 ".length()) {
                sb.setLength(sb.length() - " \u00b7 ".length());
            }
            text = sb.toString();
        } else if (TYPE_TABLE.equals(getType())) {
            JSONObject valueJSON;
            try {
                // Any failure, including a null value or a missing "indexedText" key, is caught
                // below and leaves the text null.
                valueJSON = getValueJSON();
                text = valueJSON.getString("indexedText");
            } catch (Exception e) {
                // missing or invalid value JSON, no text
            }
        }

        return text;
    }

    /**
     * @return Item that contains the text of a file or note to be indexed by tika, or null.
     */
    public FileStoreItem getTikaFileItem() {
        // Returns the cached extracted text for files and notes, creating it on a cache miss, or
        // null on any failure. The caller owns the returned item and must close it, as
        // getTextForHighlighting does.
        try {
            // Do it only for notes and files
            if (!TYPE_FILE.equals(getType()) && !TYPE_TEXT_NOTE.equals(getType())) {
                return null;
            }

            FileStoreOperations fileStoreOperations = ApplicationServiceProvider.getFileStoreOperations();
            FileStoreItem indexTextFile = fileStoreOperations.get(new TikaParams(getId()));
            // The monitor is this Java instance, so only threads sharing this object are kept from
            // extracting at the same time.
            synchronized (this) {
                // sync to prevent multiple concurrent extractions
                if (!indexTextFile.exists()) {
                    LogService.searchDebugLogger().debug("Extracting and caching text ({}:{})", getType(), getId());
                    extractAndCacheIndexedText();
                    // we have to get the index text file again because it may have not existed
                    indexTextFile = fileStoreOperations.get(new TikaParams(getId()));
                }
            }
            // Extraction may write nothing, for example for a file with no current file or a note
            // with no text, so the entry is checked again.
            if (!indexTextFile.exists()) {
                LogService.mainLogger().warn("Cannot get indexed text for item id={}, filestore returned no result",
                        getId());
                return null;
            } else {
                return indexTextFile;
            }
        } catch (IOException ex) {
            LogService.mainLogger().warn(String.format("Cannot get indexed text for item id=%d", getId()), ex);
            return null;
        }
    }

    /**
     * Deletes the cached parser file for this item.
     */
    public synchronized void deleteExtractedTextCache() {
        // Uses the same monitor as the extraction block, so a delete never overlaps an extraction
        // on this instance. Afterwards the next getTikaFileItem call finds no cache entry and
        // extracts again.
        try {
            boolean delete = ApplicationServiceProvider.getFileStoreOperations().delete(new TikaParams(getId()));
            if (delete) {
                LogService.searchDebugLogger().debug("Extracted text deleted from cache ({}:{})", getType(), getId());
            }
        } catch (IOException ex) {
            LogService.searchDebugLogger().debug("Unable to delete index file {} from cache.", getId());
        }
    }
    
    /**
     * Extracts the text to be indexed into the file store cache using the appropriate tika utilities.
     * @throws java.io.IOException
     */
    private void extractAndCacheIndexedText() throws IOException {
        // For files, reads the stored data of the current file and passes along its name; for
        // notes, passes the note's HTML "text" with no resource name. Other types, a file without
        // a current file, or a note without text cache nothing.
        if (TYPE_FILE.equals(getType())) {
            ItemFile itemFile = getCurrentFile();
            if (itemFile != null) {
                FileStoreItem file = null;
                try {
                    file = ApplicationServiceProvider.getFileStoreOperations().get(new FileParams(itemFile.getFileDataId()));
                    if (file.exists()) {
                        cacheInputStream(file.getContent(), itemFile.getName());
                    } else {
                        // FileNotFoundException is an IOException, so getTikaFileItem catches it,
                        // logs a warning and returns null.
                        throw new FileNotFoundException(String.format("File id=%s not found.", itemFile.getId()));
                    }
                } finally {
                    Closeables.closeQuietly(file);
                }
            }
        } else if (Item.TYPE_TEXT_NOTE.equals(getType())) {
            JSONObject valueJSON = getValueJSON();
            if (valueJSON != null) {
                // Read as final so that the anonymous supplier below can capture it.
                final String text = valueJSON.optString("text", null);
                if (text != null) {
                    // The supplier delays opening the stream until cacheInputStream calls getInput
                    // inside its own try block, where the stream is closed.
                    cacheInputStream(new InputSupplier<InputStream>() {
                        @Override
                        public InputStream getInput() throws IOException {
                            return IOUtils.toInputStream(text, Charsets.UTF_8.toString());
                        }
                    }, null);
                }
            }
        }
    }

    /**
     * Streams the input through TikaTextExtractor into a UTF-8 writer on a temporary file store
     * item keyed by the item id. The order of steps is what makes it work: open the input, create
     * the temporary item, wrap it in a writer, parse, then mark the item to be saved.
     */
    private void cacheInputStream(InputSupplier<? extends InputStream> inputSupplier, String resourceName) throws IOException {
        FileStoreOperations fileStoreOperations = ApplicationServiceProvider.getFileStoreOperations();
        InputStream input = null;
        OutputStreamWriter output = null;
        FileStoreTmpItem tmpItem = null;
        try {
            input = inputSupplier.getInput();
            tmpItem = fileStoreOperations.put(new TikaParams(getId()));
            // Output is written as UTF-8, matching the charset used for the note text that is fed
            // in.
            output = CharStreams.newWriterSupplier(tmpItem, Charsets.UTF_8).getOutput();
            TikaTextExtractor.parseInputStream(input, output, resourceName, infoString(this));
            // Reached only when parsing returned normally, so a failed parse leaves the save flag
            // unset when the temporary item is closed.
            tmpItem.setSaveOnClose();
        } catch (IOException ex) {
            throw ex;
        } finally {
            Closeables.closeQuietly(input);
            // The writer is closed before the temporary item, so buffered text is flushed before
            // the item's own close runs.
            Closeables.closeQuietly(output);
            Closeables.closeQuietly(tmpItem);
        }
    }

    /**
     * @param checkAuthorization if false, the chain is returned based solely on the source item's parent attribute;
     *                           otherwise it stops at the first item the current user can't read
     * @return the chain of this item and all its parents to root, ordered from this item to root.
     * @throws WorkspaceServerException
     */
    public List<Item> getChain(boolean checkAuthorization) throws WorkspaceServerException {
        // Walks from this item up to the root. With checkAuthorization set, the walk stops at the
        // first item the current user cannot read, and that item is left out. Example: a readable
        // page in an unreadable space gives [page].
        Item currentItem = this;
        List<Item> chain = new ArrayList<>();
        try {
            while (currentItem != null) {
                if (checkAuthorization) {
                    currentItem.checkAuthorizationOfCurrentUser(Operation.READ);
                }
                chain.add(currentItem);
                currentItem = currentItem.getParent();
            }
        } catch (WorkspaceServerException ex) {
            ErrorCode code = ex.getErrorCode();
            // Only not-found and access-denied end the walk quietly; any other error code
            // propagates to the caller.
            if (code != ErrorCode.ITEM_NOT_FOUND && code != ErrorCode.ACCESS_DENIED) {
                throw ex;
            }
        }
        return chain;
    }

    /**
     * Returns a chained SHA-1 hash of the names of the first item the current user can't read and all its parents,
     * or null if the current user can read the whole chain.
     */
    public String getBlockedChainHash() {
        // Collects the first unreadable item and all of its ancestors, then hashes their names
        // from the root downward. The hash depends only on names and nesting, so the same blocked
        // path always yields the same string. Every collected item must have a non-null name.
        Item currentItem = this;
        List<Item> blockedChain = new ArrayList<>();
        boolean add = false;

        while (currentItem != null) {
            // Once the first denial is found, higher ancestors are added without checking them,
            // whether or not they are readable.
            if (!add) {
                try {
                    currentItem.checkAuthorizationOfCurrentUser(Operation.READ);
                } catch (WorkspaceServerException ex) {
                    add = true;
                }
            }
            if(add) {
                blockedChain.add(currentItem);
            }
            currentItem = currentItem.getParent();
        }

        byte[] hash = null;
        MessageDigest digester = null;

        try {
            // SHA-1 is required on every Java platform, so the IllegalStateException is not
            // expected in practice.
            digester = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }

        // process items in backwards order
        for (int i = blockedChain.size() - 1; i >= 0; i--) {
            // Example: for root R and child C the result is SHA1(C, 0, SHA1(R, 0)), where each
            // item's digest covers its name bytes, the zero byte, and the hash of its parent.
            digester.reset();
            digester.update(blockedChain.get(i).getName().getBytes(DEFAULT_CHARSET));
            // The zero byte keeps a name's bytes apart from the parent hash that follows them.
            digester.update((byte) 0); // separator
            if (hash != null) { // mix in the parent's hash
                digester.update(hash);
            }
            hash = digester.digest();
        }
        // An empty blocked chain leaves the hash null, which means the whole chain is readable;
        // otherwise the result is 40 lowercase hex characters.
        return hash == null ? null : new String(Hex.encodeHex(hash));
    }

    // JSON support
    public JSONObject toJSON() {
        // The short form: no layout, no value and no file; file version 0 means the current file,
        // and the role is looked up from the authorizer.
        return toJSON(false, false, 0, null);
    }

    public JSONObject toJSON(boolean includeValue, boolean includeFile) {
        return toJSON(includeValue, includeFile, 0, null);
    }

    /**
     * Extends toSimpleJSON with audit stamps. It optionally adds the layout, the value with dates
     * converted for the client, and the requested file version; it always adds the lock when
     * present. A JSONException is logged and the partly filled object is still returned.
     */
    public JSONObject toJSON(boolean includeValue, boolean includeFile, int fileVersion, Role currentUserRole) {
        JSONObject rv = toSimpleJSON();
        try {
            // The creator and last updater must be set; an item built with the no-arg constructor
            // and never stamped has neither.
            rv.put("createdBy", getCreatedBy().toSimpleJSON());
            rv.put("createdTime", DateHelper.formatISO8601(getCreatedTime()));
            rv.put("updatedBy", getUpdatedBy().toSimpleJSON());
            rv.put("updatedTime", DateHelper.formatISO8601(getUpdatedTime()));
            if (includeValue) {
                rv.putOpt("layout", ItemLayout.toJSON(this));
                rv.putOpt("value", getValueJSON(true));
            }
            if (includeFile) {
                ItemFile itemFile = getFileWithVersion(fileVersion);
                if (itemFile != null) {
                    rv.put("file", itemFile.toJSON(false));
                }
            }
            if (getLock() != null) {
                rv.put("lock", getLock().toJSON());
            }
            
            // The role is added only when a request has a current user, which lets the same method
            // serve calls made without one.
            User currentUser = ApplicationServiceProvider.getInstance(RequestContext.class).getCurrentUser();
            
            if (currentUser != null) {
                // A role supplied by the caller is used as is; otherwise the authorizer computes
                // it for this item.
                rv.put("role", currentUserRole != null ? currentUserRole.toJSONString() : ApplicationServiceProvider.getInstance(Authorizer.class).getRoleOfCurrentUser(this).toJSONString());
            }            
        } catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Cannot convert item id=%d to JSON", getId()), ex);
        }
        return rv;
    }

    /**
     * Carries only id, type, name and dashified name. In org.json, putting a null value removes
     * the key, so a nameless item has no "name" key.
     */
    public JSONObject toSimpleJSON() {
        JSONObject json = new JSONObject();
        try {
            // The chained puts stop at the first exception, which leaves the later keys out.
            json.put("id", getId())
                    .put("type", getType())
                    .put("name", getName())
                    .put("dashifiedName", getDashifiedName());
        } catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Cannot convert item id=%d to JSON", getId()), ex);
        }
        return json;
    }

    // Operation implementation
    public void remove(User user, Date time) {
        // The public entry point always bumps the ancestors of the top item.
        remove(user, time, true);
    }

    private void remove(User user, Date time, boolean updateParent) {
        // Every item in the subtree gets the same time, which is what undelete later matches on.
        setVisible(false);
        onDelete(user, time, updateParent);

        // Descendants are stamped with updateParent false, so only the top item's ancestors
        // receive update stamps; children that were already removed are stamped again with this
        // time.
        for (Item childItem : getChildren()) {
            childItem.remove(user, time, false);
        }
    }

    /**
     * Restores only an invisible item whose deleted time equals the given time, and then repeats
     * for its children. A child with a different deleted time stays deleted, and its subtree is
     * not visited. The update stamp uses the current time, not the deleted time.
     */
    public void undelete(User undeletedBy, Date deletedTime) {
        // The deleted time is compared with equals, so a null deletedTime argument throws.
        if (!isVisible() && deletedTime.equals(getDeletedTime())) {
            setVisible(true);
            setDeletedBy(null);
            setDeletedTime(null);
            // Bumps the ancestors of every restored item, not just the top one.
            this.onUpdate(undeletedBy, new Date());
            for (Item childItem : getChildren()) {
                childItem.undelete(undeletedBy, deletedTime);
            }
        }
    }

    /**
     * Only the parent reference is changed; the old and new parents' children sets are not
     * updated, and the type rules are not checked here. The item is stamped with the move time,
     * which also flows up the new ancestors.
     */
    public void move(User user, Date movedTime, Item newParent) {
        Item oldParent = getParent();
        setParent(newParent);

        onUpdate(user, movedTime);
        // The old parent and its chain are stamped too; a root item has no old parent to stamp.
        if (null != oldParent) {
            oldParent.onUpdate(user, movedTime);
        }
    }

    /**
     * Returns all descendants, not the item itself, in id order. With includeComponents false, a
     * page is included but its components are not. Example: Space→Page→TextNote with false gives
     * {Page}.
     */
    public Set<Item> getChildrenRecursive(boolean includeComponents) {
        Set<Item> rv = new TreeSet<>();
        // Only the page type blocks descent; spaces and components are always expanded.
        if (includeComponents || !getType().equals(Item.TYPE_PAGE)) {
            for (Item child : getChildren()) {
                rv.add(child);
                rv.addAll(child.getChildrenRecursive(includeComponents));
            }
        }
        return rv;
    }
    
    /**
     * Collects descendants of any of the given types and prunes subtrees that, by the type tables,
     * can never contain them. Example: a TaskList asked for Event finds that canContainChild is
     * false and returns an empty set without visiting its children.
     */
    public Set<Item> getAllChildrenOfType(String... types) {
        Set<Item> rv = new TreeSet<>();
        // Pruning happens only when none of the requested types can appear below this type; an
        // unknown type always allows the walk.
        boolean prune = true;
        for (String type : types) {
            if (canContainChild(type)) {
                prune = false;
                break;
            }
        }
        if (!prune) {
            for (Item child : getChildren()) {
                if (child.hasType(types)) {
                    rv.add(child);
                }
                rv.addAll(child.getAllChildrenOfType(types));
            }
        }
        return rv;
    }

    /**
     * Returns children ids of all items specified by itemIds. Does not return the items themselves.
     * @param itemIds
     * @param includeComponents if set to false, only spaces and pages are included
     * @return ids of all descendants of the given items
     */
    public static Set<Long> getChildrenIdsRecursively(Collection<Long> itemIds, boolean includeComponents) {
        // Collects descendant ids one level per query: it selects the ids whose parent is in the
        // current set, then recurses with those ids. The given ids are not included. Example: [1]
        // with children 2 and 3, and 4 under 3, gives {2, 3, 4}. No visibility filter is applied,
        // so soft-deleted items are included.
        Set<Long> result = new HashSet<Long>();
        if (itemIds.isEmpty()) {
            return result;
        }

        Session session = ApplicationServiceProvider.getDatabase().getSession();
        Criteria getChildrenCrit = session.createCriteria(Item.class).setProjection(Projections.id());
        Conjunction conjunction = Restrictions.conjunction();
        // With components excluded, only spaces and pages become parents for the next level, so
        // nothing below a component is reached.
        if (!includeComponents) {
            conjunction.add(Restrictions.disjunction()
                    .add(Restrictions.eq("type", Item.TYPE_SPACE))
                    .add(Restrictions.eq("type", Item.TYPE_PAGE)));
        }
        // An empty id list returns before this line, so the IN restriction never receives an empty
        // collection.
        conjunction.add(Restrictions.in("parent.id", itemIds));
        getChildrenCrit.add(conjunction);
        List critResult = getChildrenCrit.list();
        if (!critResult.isEmpty()) {
            result.addAll(critResult);
            // Each non-empty level triggers one more query; an empty result ends the recursion.
            result.addAll(getChildrenIdsRecursively(critResult, includeComponents));
        }
        return result;
    }

    /**
     * @param types of parent criterion
     * @return this item or the nearest parent of one of these types
     */
    public Item getParentOfType(String... types) {
        // Checks this item first, then each ancestor in turn; null if none of the given types is
        // found.
        for (Item i = this; i != null; i = i.getParent()) {
            if (i.hasType(types)) {
                return i;
            }
        }
        return null;
    }
    
    /**
     * @param id of parent criterion
     * @return this item or the nearest parent with this id.
     */
    public Item getParentWithId(long id) {
        // Checks this item first, then each ancestor in turn; null if no item on the path has the
        // id.
        for (Item i = this; i != null; i = i.getParent()) {
            if (i.getId() == id) {
                return i;
            }
        }
        return null;
    }

    /**
     * Recursively copies this item under parent. The level counts down: 0 copies only this item; a
     * positive n also copies n levels of descendants, with names and layouts but no values. A
     * negative level copies the value and current file at every depth, because it never reaches 0.
     * File library children are copied only when cloneFileLib is set. Example: level 1 on a page
     * copies the page and its components, without their values.
     */
    public Item clonePage(Item parent, User createdBy, int level, boolean cloneFileLib) {
        Session session = ApplicationServiceProvider.getDatabase().getSession();
        // The constructor sets the parent and type, stamps the creation, and bumps the new
        // parent's ancestors up to the nearest space.
        Item clonedItem = new Item(parent, getType(), createdBy);
        clonedItem.setName(getName());
        clonedItem.setLayout(getLayout());
        // Values are copied only for negative levels; see the level rule above.
        if (level < 0) {
            clonedItem.setValue(getValue());
        }
        // Saving assigns the generated id that the children ordering depends on. An unsaved clone
        // still has id 0 and would compare equal to any other unsaved item.
        session.save(clonedItem);
        // Saved first: children are ordered by id.
        parent.getChildren().add(clonedItem);

        if (level < 0) {
            ItemFile itemFile = getCurrentFile();
            if (itemFile != null) {
                ItemFile clonedItemFile = new ItemFile();
                // The new file record refers to the same file data and keeps the same version
                // number; only the current file is copied, not the older versions.
                clonedItemFile.setFileData(itemFile.getFileData());
                clonedItemFile.setName(itemFile.getName());
                clonedItemFile.setProperties(itemFile.getProperties());
                clonedItemFile.setVersion(itemFile.getVersion());
                clonedItemFile.setCreatedBy(createdBy);
                clonedItemFile.setItem(clonedItem);
                clonedItem.getFiles().add(clonedItemFile);
                clonedItem.setCurrentFile(clonedItemFile);
            }
        }
        // A file library's contents are skipped unless cloneFileLib is set, whatever the level.
        if (level != 0 && (!Item.TYPE_FILE_LIBRARY.equals(getType()) || cloneFileLib)) {
            // The map from source child id to clone id is complete only after every child is
            // cloned, since a post may reply to any sibling.
            Map<Long, Long> cloneIds = new HashMap<Long, Long>();
            for (Item child : getChildren()) {
                Item clonedChild = child.clonePage(clonedItem, createdBy, level - 1, cloneFileLib);
                cloneIds.put(child.getId(), clonedChild.getId());
            }
            if (getType().equals(Item.TYPE_COMMENT)) {
                // remap reply ids of the cloned posts to the cloned ids
                for (Item post : clonedItem.getChildren()) {
                    JSONObject postValue = post.getValueJSON();
                    if (postValue != null && postValue.has("reply_id")) {
                        try {
                            // A reply id that points outside the cloned children finds no mapping
                            // and is left as it is; a JSON error on a post leaves that post
                            // unchanged.
                            Long cloneReplyId = cloneIds.get(postValue.getLong("reply_id"));
                            if (cloneReplyId != null) {
                                postValue.put("reply_id", cloneReplyId);
                                post.setValue(postValue.toString());
                            }
                        } catch (JSONException ex) {
                        }
                    }
                }
            }
        }

        return clonedItem;
    }

    /*
     * Searchable interface implementation
     */
    /**
     * @return true unless this item is a space or a page.
     */
    public boolean isComponent() {
        // Any type other than space or page counts as a component, including a null type.
        return (!hasType(TYPE_SPACE, TYPE_PAGE));
    }

    @Override
    public Item getSearchResultItem() {
        // Components other than files and folders are reported as their owning page or space.
        // Example: a task on a page returns that page, and a file returns itself.
        if (isComponent() && !hasType(Item.TYPE_FILE, Item.TYPE_FILE_FOLDER)) {
            return getOwningItem();
        } else {
            return this;
        }
    }

    @Override
    public Item getSearchOwningItem() {
        return getOwningItem();
    }

    @Override
    public String getIndexedNameForHighlight() {
        return getSearchResultItem().getName();
    }

    @Override
    public String getIndexedTextForHighlight() {
        // A page joins, for each child, its name (only when its title is visible) and its
        // highlight text, using the " · " separator and stopping at roughly 100000 characters. A
        // space or a file returns its own text, and a folder returns null. Any other type also
        // gets null.
        String textForHighlight = null;
        if (TYPE_PAGE.equals(getType())) {
            StringBuilder sb = new StringBuilder(1000);
            for (Item component : getChildren()) {
                if (sb.length() > 100000) {
                    break;
                }
                // The name is included only when the component's layout shows its title.
                if (component.getName() != null && component.hasTitle()) {
                    sb.append(component.getName());
                    sb.append(" \u00b7 ");
                }
                String text = component.getTextForHighlighting();
                if (text != null && !text.isEmpty()) {
                    sb.append(text);
                    sb.append(" \u00b7 ");
                }
            }
            // Removes the trailing separator, as in getTextForHighlighting.
            if (sb.length() > " \u00b7 ".length()) {
                sb.setLength(sb.length() - " \u00b7 ".length());
            }
            textForHighlight = sb.toString();
        } else if (TYPE_FILE_FOLDER.equals(getType())) {
            textForHighlight = null;
        } else if (TYPE_SPACE.equals(getType()) || TYPE_FILE.equals(getType())) {
            textForHighlight = getTextForHighlighting();
        }
        return textForHighlight;
    }

    /**
     * Visibility is decided by ItemLayout from this item.
     */
    public boolean hasTitle() {
        return ItemLayout.isTitleVisible(this);
    }

    /**
     * Builds a short label used in log and extraction messages. Example: a Page with id 42 and an
     * empty name gives "Page id=42 (name=none)"; a null item gives "(null)".
     */
    public static String infoString(Item item) {
        if (item == null) {
            return "(null)";
        }

        String itemName = item.getName();
        if (itemName == null || itemName.length() == 0) {
            itemName = "none";
        }

        return String.format("%s id=%d (name=%s)", item.getType(), item.getId(), itemName);
    }

    public boolean isDoNotIndex() {
        return doNotIndex;
    }

    public void setDoNotIndex(boolean doNotIndex) {
        this.doNotIndex = doNotIndex;
    }

    public ExternalSharing getExternalSharing() {
        return externalSharing;
    }

    public void setExternalSharing(ExternalSharing externalSharing) {
        this.externalSharing = externalSharing;
    }

    /**
     * Copies the source's memberships (user or group and role) onto this item, alongside any it
     * already has; nothing is removed. Calling it with this item as the source does nothing; call
     * resetMembers first to replace the members instead.
     */
    public void overrideMembers(Item sourceItemWithMembers) {
        if (sourceItemWithMembers != this) {
            for (Membership m : sourceItemWithMembers.getMembers()) {
                addMember(m.getUserBase(), m.getRole());
            }
        }
    }

    /**
     * Deletes each membership entity through the current session and then empties the collection.
     * The deletes come first because the loop iterates over the same set that clear empties.
     */
    public void resetMembers() {
        Session session = ApplicationServiceProvider.getDatabase().getSession();
        for (Membership m : getMembers()) {
            session.delete(m);
        }
        getMembers().clear();
    }

}
