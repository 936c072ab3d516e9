/*
 * Keeps users and groups imported from an LDAP directory in line with it, both on a schedule and
 * on demand. start() creates a one-thread scheduler that runs SyncAction passes; each pass calls
 * syncAll. syncAll loads the local imported groups and users through Hibernate units of work, then
 * pages through directory entries modified since the last sync, merging each match in its own
 * transaction together with its memberships and photo. syncUser and syncGroup refresh a single
 * entity directly. A shared Status counts progress across a pass, and subclasses supply the
 * directory-specific membership lookups.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.UserGroup;
import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.TransactionUnit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.springframework.ldap.control.PagedResult;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.GreaterThanOrEqualsFilter;

public abstract class SynchronizedDS extends DirectoryService {
    
    /**
     * Created by start(), so scheduleIncrementalSync and schedulefullSync need start() to have run
     * first.
     */
    protected ScheduledExecutorService cron;
    /**
     * Shared with SyncAction, which resets it at the start of each pass; syncAll and its helpers
     * grow the quantity and the done count as they go.
     */
    protected Status status = new Status();
    protected UserPictures userPictures;
    
    public SynchronizedDS(DirectoryServiceConfig config, UserPictures userPictures, Database database) throws DirectoryServiceException {
        super(config, database);
        this.userPictures = userPictures;
    }

    public void start() {
        // A single thread means periodic passes and manually requested passes run one after
        // another and never overlap.
        cron = Executors.newScheduledThreadPool(1);
        scheduleCron();
    }
    
    public void shutdown() {
        // Does nothing if start() was never called or the scheduler is already shut down;
        // shutdownNow interrupts a running pass and drops queued ones.
        if (cron != null && !cron.isShutdown()) {
            cron.shutdownNow();
        }
    }
    
    // ************************************************************************
    // *****************  synchronization of all users and groups *************
    
    protected void syncAll(Date lastSyncTime) throws WorkspaceServerException, DirectoryServiceException {
        // Fixed work units are added up front and completed only after both passes, so progress
        // cannot reach 100% before the end. With 50 groups, 100 users and one page each, the pass
        // stands at 150 of 350 (about 43%) until the final increment brings it to 350 of 350.
        final int quantum = 200;
        LogService.directoryDebugLogger().debug("Synchronizing from {}.", lastSyncTime);
        status.addQuantity(quantum);
        syncAllGroups(lastSyncTime);
        syncAllUsers(lastSyncTime);
        status.increment(quantum);
    }
       
    // ***********************  user synchronization   ***********************************
    
    protected void syncAllUsers(Date lastSyncTime) throws DirectoryServiceException {
        List<User> users;
        // Loads the local users returned by the named query remoteUsers in their own unit of work;
        // getUsers returns null when start() reports failure.
        users = new UnitOfWork() {
            List<User> users;

            @Override
            protected void process(Session session) throws Exception {
                Query query = session.getNamedQuery("remoteUsers");
                users = query.list();
            }

            public List<User> getUsers() {
                if (!start()) {
                    return null;
                }
                return users;
            }
        }.getUsers();

        // A null cookie asks for the first page, and each response's cookie requests the next. The
        // loop ends when the directory returns no cookie or a cookie without content.
        PagedResultsCookie cookie = null;
        status.addQuantity(users.size());
        do {
            PagedResult pagedChanges = listChangedUsers(lastSyncTime, cookie);
            cookie = pagedChanges.getCookie();
            List<DirectoryUser> remoteChangedUsers = pagedChanges.getResultList();
            // Every local user still unmatched is compared with every entry on the current page.
            // Matched users are removed so later pages skip them, and status advances once per
            // remaining user per page.
            for (Iterator<User> userIterator = users.iterator(); userIterator.hasNext();) {
                User user = userIterator.next();
                for (Iterator<DirectoryUser> remoteUsersIterator = remoteChangedUsers.iterator(); remoteUsersIterator.hasNext();) {
                    DirectoryUser remoteUser = remoteUsersIterator.next();
                    if (remoteUser == null) {
                        continue;
                    }
                    boolean found = syncSingleUser(user, remoteUser);
                    if (found) {
                        userIterator.remove();
                    }
                }
                status.increment();
            }
        } while (!(cookie == null || cookie.getCookie() == null));
    }
    
    private boolean syncSingleUser(final User user, final DirectoryUser remoteUser) {
        // Only entries with the same directory UUID match; a mismatch returns false before any
        // transaction is opened.
        if (!remoteUser.getDirectoryUuid().equals(user.getDirectoryUuid())) {
            return false;
        }
        return new UnitOfWork() {
            private long userId;
            private String principalName;
            
            @Override
            protected void process(Session session) throws Exception {
                // The detached user is merged into this session, and the directory data is applied
                // to the managed copy that merge returns.
                User usr = (User) session.merge(user);
                userUpdateHook(usr, remoteUser);
                // Id and name are kept in fields so postprocess can log them and sync the photo
                // once process() is done.
                userId = usr.getId();
                principalName = user.getPrincipalName();
            }

            @Override
            protected void onError(Exception ex) {
                LogService.mainLogger().warn(String.format("User %s with id=%d cannot be synchronized, so it was skipped.", user.getName(), user.getId()), ex);
            }
            
            @Override
            protected void postprocess() {                
                LogService.directoryDebugLogger().debug("User {} with id={} was synchronized.", principalName, userId);
                syncImage(userId, principalName, remoteUser);
            }
        }.start();
    }
    
    private void syncImage(long userId, String principalName, DirectoryUserBase directoryUserBase) {        
        byte[] photoBytes = directoryUserBase.getPhoto();
        // An entry without a photo leaves the stored picture untouched.
        if (photoBytes == null) {
            return;
        }
        try {
            LogService.directoryDebugLogger().debug("Synchronizing image for {} with id={}.", principalName, userId);
            userPictures.saveNewPicture(userId, null, photoBytes.length, new ByteArrayInputStream(photoBytes));
        } catch (IOException ex) {
            // The IOException is logged and not rethrown, so a picture failure does not abort the
            // user or group sync that called this method.
            LogService.mainLogger().error(String.format("Server could not download profile image for user %s [id=%d].", principalName, userId), ex);
        }
    }

    /**
     * Subclasses may override this to change how a directory entry is applied to a local user; the
     * default copies fields through updateFromDirectory.
     */
    protected void userUpdateHook(User user, DirectoryUser remoteUser) throws DirectoryServiceException {
       user.updateFromDirectory(remoteUser);
    }
 
    // *******************  group synchronization   ***********************************

    protected void syncAllGroups(Date lastSyncTime) throws DirectoryServiceException {
  
        // Imported groups are those with a non-null domainName. They are loaded in their own unit
        // of work, and getGroups returns null if start() reports failure.
        List<UserGroup> importedGroups = new UnitOfWork() {
            private List<UserGroup> importedGroups;
            
            @Override
            protected void process(Session session) throws Exception {
                Criteria query = session.createCriteria(UserGroup.class);
                query.add(Restrictions.isNotNull("domainName"));
                importedGroups = query.list();
            }
            
            private List<UserGroup> getGroups() {
                if (!start()) {
                    return null;
                }
                return importedGroups;
            }
        }.getGroups();
        
        status.addQuantity(importedGroups.size());
        
        PagedResultsCookie cookie = null;
        do {
            PagedResult pagedChangedGroups = listChangedGroups(lastSyncTime, cookie);
            cookie = pagedChangedGroups.getCookie();
            List<DirectoryGroup> changedGroups = pagedChangedGroups.getResultList(); 
            for (Iterator<UserGroup> groupIterator = importedGroups.iterator(); groupIterator.hasNext();) {
                UserGroup ug = groupIterator.next();
                boolean founded = false;
                // Each local group takes at most one entry from the page. A match removes that
                // entry from the page list and stops the inner search, so later groups are not
                // compared with it.
                for(Iterator<DirectoryGroup> changedIterator = changedGroups.iterator(); changedIterator.hasNext();) {
                    DirectoryGroup dg = changedIterator.next();
                    if (dg == null) {
                        continue;
                    }
                    if (syncSingleGroup(ug, dg)) {
                        changedIterator.remove();
                        founded = true;
                        break;
                    }
                }
                // Groups matched on this page are removed from the list so later pages skip them.
                if (founded) {
                    groupIterator.remove();
                }
                status.increment();
            }
        } while (!(cookie == null || cookie.getCookie() == null));  
    }
        
    private boolean syncSingleGroup(final UserGroup userGroup, final DirectoryGroup directoryGroup) {
        // A directory group without a UUID never matches, even when the local group's UUID is also
        // null.
        if (directoryGroup.getDirectoryUuid() == null || !directoryGroup.getDirectoryUuid().equals(userGroup.getDirectoryUuid())) {
            return false;
        }
        
        return new UnitOfWork() {
            private long groupId;
            private String groupName;
            
            @Override
            protected void process(Session session) throws Exception {
                UserGroup group = (UserGroup) session.merge(userGroup);
                group.updateFromDirectory(directoryGroup);
                // Members are reconciled on the merged, managed group inside this same unit of
                // work.
                syncGroupMembers(group);
                groupId = group.getId();
                groupName = group.getGroupName();
            }

            @Override
            protected void onError(Exception ex) {
                LogService.mainLogger().warn(String.format("User group %s with id= %d couod not be synchronized, so it was skipped. ", userGroup.getName(), userGroup.getId()), ex);
            }

            @Override
            protected void postprocess() {
                LogService.directoryDebugLogger().debug("Group {} with id={} was synchronized.", groupName, groupId);
                // not every directory has image
                syncImage(groupId, groupName, directoryGroup);
            }
            
        }.start();
    }
    
    // ************************************************************************
    // *****************  synchronization of individual users and groups ******
    
    public void syncUser(User user) throws DirectoryServiceException {
        // The passed user is changed in place, without a UnitOfWork. If the directory has no entry
        // for its UUID, nothing happens.
        DirectoryUser remoteUser = findUserByUuid(user.getDirectoryUuid(), true);
        if (remoteUser != null) {
            user.updateFromDirectory(remoteUser);
            // The directory's group UUIDs for this user decide which imported groups it joins or
            // leaves.
            syncBase(user, userMemberOfUuids(remoteUser));
            syncImage(user.getId(), user.getPrincipalName(), remoteUser);
        }
    }

    public void syncGroup(UserGroup group) throws DirectoryServiceException {
        DirectoryGroup remoteGroup = findGroupByUuid(group.getDirectoryUuid(), true);
        if (remoteGroup != null) {
            group.updateFromDirectory(remoteGroup);
            syncBase(group, groupMemberOfUuids(remoteGroup));
            // A group is reconciled in both directions: first its own memberships in other groups
            // through syncBase, then its member list through syncGroupMembers.
            syncGroupMembers(group);
            syncImage(group.getId(), group.getGroupName(), remoteGroup);
        }
    }

    /**
     * Assure that user is the member of the correct imported groups and that he
     * is not the member of imported groups he no longer belongs to.
     */
    protected void syncBase(UserBase base, Collection<String> remoteGroupsUuids) throws DirectoryServiceException {        
        // Example: local groups A (uuid a) and B (uuid b), both imported, and remote UUIDs [a, c].
        // The UUID a matches A and both are removed, while c matches nothing. B therefore remains
        // in localGroups and loses base as a member, and c remains in remoteGroupsUuids, so base
        // is added to the imported group with that UUID.
        Set<UserGroup> localGroups = base.getMemberOf();
        // needs to delete user-group associations where associated group isn't imported from directory
        
        for (Iterator<String> remoteGroupsUuidsIterator = remoteGroupsUuids.iterator(); remoteGroupsUuidsIterator.hasNext();) {
            // Matched UUIDs are removed through the iterator, so the collection passed in must
            // allow removal.
            String remoteGroupUuid = remoteGroupsUuidsIterator.next();
            // Each remote UUID removes at most one matching local group; afterwards localGroups
            // holds only stale links and remoteGroupsUuids only groups still to join.
            for (Iterator<UserGroup> localGroupsIterator = localGroups.iterator(); localGroupsIterator.hasNext();) {
                UserGroup localGroup = localGroupsIterator.next();
                // groups not imported from a directory are dropped
                if (localGroup.getDomainName() == null) {
                    localGroupsIterator.remove();
                    continue;
                }
                if (remoteGroupUuid.equals(localGroup.getDirectoryUuid())) {
                    remoteGroupsUuidsIterator.remove();
                    localGroupsIterator.remove();
                    break;
                }
            }
        }
        
        // Every group still in localGroups after matching loses base as a member, and each removal
        // is logged to both loggers.
        for (UserGroup g : localGroups) {
            g.getMembers().remove(base);
            String log = String.format("Member %s removed from group %s", base.getFullName(), g.getName());
            LogService.configLogger().info(log);
            LogService.directoryDebugLogger().debug(log);
        }

        // i'am not in the group and group has been imported from given directory
        List<UserBase> importedSiblings = DirectoryUserBase.getImportedSiblings(remoteGroupsUuids);
        for (UserBase sibling : importedSiblings) {
            if (sibling == null || !(sibling instanceof UserGroup)) { // shouldn't happen
                continue;
            }
            ((UserGroup) sibling).getMembers().add(base);
            String log = String.format("New member %s added to group %s", base.getFullName(), ((UserGroup) sibling).getName());
            LogService.configLogger().info(log);
            LogService.directoryDebugLogger().debug(log);
        }
    }

    protected void syncGroupMembers(UserGroup group) throws DirectoryServiceException {
        // Example: members u (imported, uuid x) and m (no domainName), with remote UUIDs [x, y].
        // The UUID x matches u, so u stays. For y, getImportedSibling is consulted and the result
        // is added if found. Since m never matches, it stays in localMembers and is removed from
        // the group at the end.
        Set<UserBase> managedMembers = group.getMembers();
        List<UserBase> localMembers = new ArrayList<>(managedMembers); // need to clone list to be able to remove one item from it
        // membersUuids returns a fresh list, which the loop below trims as it goes.
        List<String> remoteMembersUuids = membersUuids(group.getDirectoryUuid());
        // compare list of current local members and current remote members (only members from this directory)
        for (Iterator<String> remoteIteartor = remoteMembersUuids.iterator(); remoteIteartor.hasNext();) {
            String remoteMemeberUuid = remoteIteartor.next();
            // skip null member uuids
            if (remoteMemeberUuid == null) {
                remoteIteartor.remove();
                continue;
            }
            
            boolean contains = false;
            for (Iterator<UserBase> localIterator = localMembers.iterator(); localIterator.hasNext();) {
                UserBase localMember = localIterator.next();
                // members which are not imported from directory stay in localMembers and are removed below
                if (!(localMember.getDomainName() != null && remoteMemeberUuid.equals(localMember.getDirectoryUuid()))) {
                    continue;
                }
                // its already a member of local group
                contains = true;
                localIterator.remove();
                remoteIteartor.remove();
                break;
            }
            
            if (!contains) {
                // find object from another directory
                UserBase alreadyImported = DirectoryUserBase.getImportedSibling(remoteMemeberUuid);
                if (alreadyImported != null) {
                    // Added to the managed set itself, so the group's membership changes directly
                    // rather than the copy.
                    managedMembers.add(alreadyImported);
                    String log = String.format("New member %s added to group %s", alreadyImported.getFullName(), group.getName());
                    LogService.configLogger().info(log);
                    LogService.directoryDebugLogger().debug(log);
                } 
                // Otherwise the member hasn't been imported, so it is skipped.
                remoteIteartor.remove();
            }
        }

        // remove local members that are no longer members of the remote group
        managedMembers.removeAll(localMembers);
        
        // Logs each member of localMembers, which holds the members just removed from the group.
        for (UserBase removed : localMembers) {
            String log = String.format("Member %s removed from group %s", removed.getFullName(), group.getName());
            LogService.configLogger().info(log);
            LogService.directoryDebugLogger().debug(log);
        }        
    }

    // ************************************************************************
    // **********************  helper methods *********************************
    
    protected List<String> membersUuids(String directoryUuid) {
        // Group UUIDs come first, then user UUIDs, in a new ArrayList that callers may trim.
        List<String> memberUuids = new ArrayList<>();
        memberUuids.addAll(groupMembersUuids(directoryUuid));
        memberUuids.addAll(userMembersUuids(directoryUuid));
        return memberUuids;
    }
          
    protected PagedResult listChangedGroups(Date lastSyncTime, PagedResultsCookie cookie) {
        // Paged Spring LDAP search under the groups search base. A null cookie fetches the first
        // page, and the returned PagedResult carries the cookie for the next page.
        return ldapTemplate.search(getGroupsSearchBase(), 
                getChangedGroupsFilter(lastSyncTime).encode(),
                null, EXTENDED_CONTROLS, GROUPS_CONTEXT_MAPPER, cookie);
    }
     
    protected PagedResult listChangedUsers(Date lastSyncTime, PagedResultsCookie cookie) {
        return ldapTemplate.search(getUsersSearchBase(), 
                getChangedUsersFilter(lastSyncTime).encode(),
                null, EXTENDED_CONTROLS, USER_CONTEXT_MAPPER, cookie);
    }
    
    protected Filter getChangedGroupsFilter(Date lastSyncTime) {
        // Combines the configured group filter with modifyTimeStamp >= lastSyncTime, so only
        // entries changed since then are returned. With Date(0), as a full sync passes, the time
        // clause admits every entry.
        return new AndFilter().
                and(getGroupSearchFilter()).
                and(new GreaterThanOrEqualsFilter("modifyTimeStamp", formatGeneralizedTime(lastSyncTime)));
    }
    
    protected Filter getChangedUsersFilter(Date lastSyncTime) {
        // Applies the same time clause to the configured user filter.
        return new AndFilter().
                and(getUserSearchFilter()).
                and(new GreaterThanOrEqualsFilter("modifyTimeStamp", formatGeneralizedTime(lastSyncTime)));
    }
        
    private void scheduleCron() {
        // The interval is read as seconds; a value of zero or less makes scheduleWithFixedDelay
        // throw IllegalArgumentException.
        long INTERVAL = config.getSyncInterval(); // seconds

        // The first run comes one interval after start(), and each later run starts one interval
        // after the previous pass finishes.
        cron.scheduleWithFixedDelay(new SyncAction(this), INTERVAL, INTERVAL, TimeUnit.SECONDS);
    }
    
    public void scheduleIncrementalSync() {
        // Queued on the same single thread, so it runs after any pass already in progress.
        cron.submit(new SyncAction(this));
    }
        
    public void schedulefullSync() {
        // A full sync passes Date(0) as the start time, so every directory entry is read again.
        cron.submit(new SyncAction(true, this));
    }
    
    public Status getStatus() {
        return status;
    }

    /**
     * Returns the UUIDs of groups the remote user belongs to. syncBase removes matched entries
     * from the result, so it must be modifiable.
     */
    public abstract Collection<String> userMemberOfUuids(DirectoryUser remoteUser);

    /**
     * Same as above for a group's parent groups; used by syncGroup.
     */
    public abstract Collection<String> groupMemberOfUuids(DirectoryGroup remoteGroup) throws DirectoryServiceException;
    
    /**
     * Supply the UUIDs of the user and group members of the group with this directory UUID;
     * membersUuids joins the two.
     */
    protected abstract Collection<String> userMembersUuids(String directoryUuid);

    protected abstract Collection<String> groupMembersUuids(String directoryUuid);    
    
    /**
     * Transaction unit used throughout this class. After opening a transaction it enables the
     * Hibernate filters visibleItems and notDeletedObjects on the session, so queries in process()
     * are restricted by them.
     */
    private class UnitOfWork extends TransactionUnit {
        
        @Override
        protected Transaction startTransaction(Session session) {
            Transaction t = super.startTransaction(session);
            session.enableFilter("visibleItems");
            session.enableFilter("notDeletedObjects");
            return t;
        }        
    }

}
