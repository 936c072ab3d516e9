package com.dorrinia.workspace.export;

import com.dorrinia.workspace.ActivityReply;
import com.dorrinia.workspace.ActivityStory;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.DefaultFavorite;
import com.dorrinia.workspace.FileData;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.Role;
import com.dorrinia.workspace.StrSubstitutorFactory;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserGroup;
import com.dorrinia.workspace.Utf8ZipDriver;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.events.EventBus;
import com.dorrinia.workspace.events.FileUploadedEvent;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.validation.Validator;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TConfig;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TVFS;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.hibernate.Session;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.Search;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Imports an archive of sample items into the database for one user. Instances keep state across
 * items, so each import needs a fresh importer.
 */
public class DemoContentImporter {

    /**
     * Mapping between item IDs from the imported archive and the items in database
     * (i.e. if demo category in a file has ID 1000 and was imported to database
     * as item X, then there will be association 1000 -> X in the map)
     */
    private Map<Long, Item> importedItemMap = new HashMap<Long, Item>();

    /**
     * Loaded in importSampleContent. It stays null until then, so importItem must not run before
     * it.
     */
    private User importingUser = null;

    private final Database database;

    private final FileStoreOperations fileStoreOperations;

    private final EventBus eventBus;

    private final long userId;

    private StrSubstitutor strSubstitutor = StrSubstitutorFactory.createStrSubstitutor(Collections.<String, String>emptyMap());

    /**
     * Matches links to workspace pages; groups 1 and 5 hold the attributes around href,
     * groups 2-4 the linked page id
     */
    public static final Pattern workspaceLinkPattern = Pattern.compile("<a(?>((?:\\s++[a-zA-Z]++(?:\\s*+=\\s*+(?:\"[^\"]*+\"|'[^']*+'|[\\w-.]++))?+)*?)\\s++href(?=[^a-zA-Z]))\\s*+=\\s*+(?:\"\\s*+#page-(\\d++)[^\"]*+\"|'\\s*+#page-(\\d++)[^']*+'|#page-(\\d++)[\\w-.]*+)((?:\\s++[a-zA-Z]++(?:\\s*+=\\s*+(?:\"[^\"]*+\"|'[^']*+'|[\\w-.]++))?+)*+)\\s*+>", Pattern.CASE_INSENSITIVE);

    public DemoContentImporter(long userId, Database database, FileStoreOperations fileStoreOperations, EventBus eventBus) {
        this.database = database;
        this.fileStoreOperations = fileStoreOperations;
        this.eventBus = eventBus;
        this.userId = userId;
        // TConfig.get() returns the current TrueZIP configuration, and this changes it. Files
        // ending in .tmp or .temp are then read as ZIP archives through the UTF-8 driver, besides
        // those already detected (the backup's .part archives).
        TConfig tconfig = TConfig.get();
        tconfig.setArchiveDetector(new TArchiveDetector(tconfig.getArchiveDetector(), "tmp|temp", new Utf8ZipDriver()));
    }

    /**
     * Returns User that is making the changes during import
     * Can be overriden by library user to provide custom logic
     * (e.g. to specify changing user in the parameters)
     */
    protected User getCurrentUser() {
        return importingUser;
    }

    /**
     * Sets a map of replacements to apply in the text fields during the import - template -> replacement value
     * The strings in the template in the form "${key}" will be replaced with value of the property <code>key</code>
     * A null parameter is ignored
     */
    public void setPlaceholderValues(Map<String, String> placeholderValues) {
        if (placeholderValues != null)
            this.strSubstitutor = StrSubstitutorFactory.createStrSubstitutor(placeholderValues);
    }

    /**
     * Imports the sample content from the archive
     * @param sampleFile archive containing data.xml and the item files
     * @return Set of the imported top-level items, empty if the archive does not exist or can't be read
     */
    public Set<Item> importSampleContent(File sampleFile) throws WorkspaceServerException, IOException {
        // Looked up before any item is created, because every item, file, story and reply records
        // this user as creator. An unknown id yields null.
        importingUser = (User) database.getSession().get(User.class, userId);
        return importArchive(sampleFile);
    }

    private Set<Item> importArchive(File sampleFile) throws WorkspaceServerException, IOException {
        TFile archive = new TFile(sampleFile);
        // A missing archive is not an error. It returns an empty set and leaves the database
        // untouched.
        if (!archive.exists())
            return Collections.emptySet();

        Document xdoc;
        try {
            SAXReader reader = new SAXReader();
            // The three features below turn off external entities and DTD loading. data.xml then
            // resolves nothing outside the archive.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            xdoc = reader.read(new TFileInputStream(new TFile(archive, "data.xml")));
        } catch (DocumentException | SAXException ex) {
            LogService.mainLogger().error("Error reading XML", ex);
            return Collections.emptySet();
        }

        Set<Item> importedTopLevelItems = new HashSet<Item>();

        Element root = xdoc.getRootElement();
        List<Node> itemNodes = root.selectNodes("item");
        for (Node itemNode: itemNodes) {
            Element itemElement = (Element)itemNode;
            // The recursion fills importedItemMap with the whole tree first. Link rewriting and
            // indexing below depend on that map being complete.
            Item baseItem = importItem(archive, itemElement, null);
            importedTopLevelItems.add(baseItem);
            DefaultFavorite favorite = new DefaultFavorite(baseItem);
            database.getSession().save(favorite);
        }

        // This must run after every item is imported. A link may point to an item that appears
        // later in data.xml.
        replaceTextLinks(sampleFile.getName());

        FullTextSession fts = Search.getFullTextSession(database.getSession());
        // Indexing happens after the link rewrite, so the index sees the final text.
        for (Item item: importedItemMap.values())
            if (item.isIndexedType())
                fts.index(item);

        // Unmounting commits and releases the TrueZIP archive. An exception earlier skips this
        // step.
        TVFS.umount(archive);
        return importedTopLevelItems;
    }

    /**
     * Creates one item, its file, its child items and its stories, depth first. The archive's id
     * attribute must parse as a long, or NumberFormatException stops the import.
     */
    private Item importItem(TFile archive, Element element, Item parentItem)
            throws WorkspaceServerException, IOException {
        Session s = database.getSession();

        Long importedId = Long.parseLong(element.attributeValue("id"));

        Node typeEl = element.selectSingleNode("type");

        // Creating new item
        Item newItem = new Item(parentItem, typeEl.getText(), getCurrentUser());

        // Setting name
        Node nameEl = element.selectSingleNode("name");
        if (nameEl != null)
            newItem.setName(strSubstitutor.replace(nameEl.getText()));

        // Setting layout
        Node layoutEl = element.selectSingleNode("layout");
        if (layoutEl != null)
            newItem.setLayout(layoutEl.getText());

        // Setting value
        Node valueEl = element.selectSingleNode("value");
        if (valueEl != null)
            newItem.setValue(valueEl.getText());

        Validator.validate(newItem);
        s.save(newItem);
        // Saved first: children are ordered by id. Indexing a page below reads its children.
        if (parentItem != null)
            parentItem.getChildren().add(newItem);

        // The key is the id from the archive, not the database id. If two elements share an id,
        // the later one wins.
        importedItemMap.put(importedId, newItem);

        // If it's a top-level item, make current user owner, give everyone
        // the role from the archive and add it to the user's favorites
        if (parentItem == null) {
            newItem.addMember(getCurrentUser(), Role.ADMIN.toString());

            // A missing or unknown role attribute falls back to EDITOR for the everyone group.
            Role everyoneRole;
            try {
                everyoneRole = Role.getValue(element.attributeValue("role"));
            } catch (Exception ex) {
                everyoneRole = Role.EDITOR;
            }
            newItem.addMember(UserGroup.getEveryoneGroup(), everyoneRole.toString());

            getCurrentUser().getFavorites().add(newItem);
        }

        // If File is connected to this item, read file data and store it in new file object
        Element fileEl = (Element)element.selectSingleNode("file");
        if (fileEl != null) {
            String fileId = fileEl.attributeValue("id");
            TFile src = new TFile(archive, String.format("files/%s", fileId));
            // The length and SHA-1 hash of the archived file find any existing FileData with the
            // same content.
            long len = src.length();

            TFileInputStream stream = new TFileInputStream(src);
            String hash = DigestUtils.shaHex(stream);
            stream.close();

            ItemFile newFile = new ItemFile();
            newFile.setVersion(1);
            newFile.setName(fileEl.attributeValue("name"));
            newFile.setCreatedBy(getCurrentUser());
            FileData.FileDataEntry newFileData = FileData.getByHash(len, hash);
            newFile.setFileData(newFileData.fileData);
            Validator.validate(newFile);

            newFile.setItem(newItem);

            newItem.getFiles().add(newFile);
            newItem.setCurrentFile(newFile);

            // Ensure file creation before uploading file
            s.flush();

            // Uploading file unless the same data is already in the filestore
            FileItemParams params = new FileParams(newFile.getFileDataId()).withLength(src.length());
            // The content is uploaded unless FileData reports a duplicate that the store already
            // holds. A duplicate record whose blob is missing is written again.
            if (!newFileData.isDuplicate || !fileStoreOperations.getInfo(params).exists())
                fileStoreOperations.put(params, new TFileInputStream(src));

            eventBus.optFireEvent(new FileUploadedEvent(newItem, newFile));
        }

        // Iterate over children and import them all
        List<Element> childEls = (List<Element>)element.selectNodes("children/item");
        // Children are imported before stories. A story's relatedItem can then point to a child
        // already in the map.
        for (Element childEl: childEls)
            importItem(archive, childEl, newItem);

        // Stories (activity feed stream)
        List<Element> storyEls = (List<Element>)element.selectNodes("activities/story");
        for (Element storyEl: storyEls)
            importStory(storyEl, newItem);

        return newItem;
    }

    /**
     * Creates an activity story and its replies on the given item. The text element is required.
     */
    private void importStory(Element storyEl, Item owningItem) throws WorkspaceServerException {
        Session s = database.getSession();
        String text = importTextLines((Element) storyEl.selectSingleNode("text"));

        ActivityStory activity = new ActivityStory(owningItem, getCurrentUser(), text);

        Element relatedItemEl = (Element) storyEl.selectSingleNode("relatedItem");
        if (relatedItemEl != null) {
            Long relatedItemId = Long.parseLong(relatedItemEl.attributeValue("id"));
            // Only items imported earlier in document order resolve here. A forward or unknown id
            // leaves the related item null.
            activity.setRelatedItem(importedItemMap.get(relatedItemId));
        }

        Validator.validate(activity);
        s.save(activity);

        List<Element> replyEls = (List<Element>)storyEl.selectNodes("replies/reply");
        for (Element replyEl : replyEls) {
            ActivityReply reply = new ActivityReply(activity, getCurrentUser(), importTextLines((Element) replyEl.selectSingleNode("text")));
            Validator.validate(reply);
            s.save(reply);
        }
    }

    /**
     * Joins the direct text nodes with each one trimmed. Every br element becomes a newline; other
     * elements are skipped. For example, "a<br/> b" becomes "a\nb".
     */
    private String importTextLines(Element textEl) {
        StringBuilder rv = new StringBuilder();
        Iterator<Node> nit = textEl.nodeIterator();
        while (nit.hasNext()) {
            Node node = nit.next();
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getName().equals("br"))
                rv.append("\n");
            else if (node.getNodeType() == Node.TEXT_NODE)
                rv.append(node.getText().trim());
        }
        return rv.toString();
    }

    /**
     * Rewrites #page-N links in each item's JSON "text" from archive ids to database ids. An
     * unknown target becomes #page-0 and is logged.
     */
    private void replaceTextLinks(String archiveName) {
        for (Item importedItem : importedItemMap.values()) {
            JSONObject valueJSON = importedItem.getValueJSON();
            if (valueJSON != null && valueJSON.has("text"))
                try {
                    Matcher m = workspaceLinkPattern.matcher(valueJSON.getString("text"));
                    StringBuffer replText = new StringBuffer();
                    while (m.find()) {
                        String exportedLinkedItemIdStr = null;
                        // Only one of groups 2 to 4 matches, depending on whether the href is
                        // double-quoted, single-quoted or unquoted.
                        for (int i = 2; i <= 4; i++) {
                            exportedLinkedItemIdStr = m.group(i);
                            if (exportedLinkedItemIdStr != null)
                                break;
                        }
                        long exportedLinkedItemId = Long.parseLong(exportedLinkedItemIdStr);
                        Item linkedItem = importedItemMap.get(exportedLinkedItemId);
                        long linkedItemId = 0;
                        if (linkedItem != null)
                            linkedItemId = linkedItem.getId();
                        else {
                            String currentItemName = importedItem.getName();
                            LogService.mainLogger().info(String.format("Importing archive '%s', item '%s' (id=%d): Link '%s' is broken",
                                    archiveName, (currentItemName != null ? currentItemName : ""), importedItem.getId(), m.group()));
                        }
                        // The href is rebuilt as double-quoted, and the surrounding attributes are
                        // kept from groups 1 and 5. For example, archive id 1000 stored as item 42
                        // gives href="#page-42".
                        String replLink = String.format("<a%s href=\"#page-%d\"%s>", m.group(1), linkedItemId, m.group(5));
                        m.appendReplacement(replText, Matcher.quoteReplacement(replLink));
                    }
                    m.appendTail(replText);
                    valueJSON.put("text", replText.toString());
                    importedItem.setValue(valueJSON.toString());
                } catch(JSONException e) {
                    // the item value is left unchanged
                }
        }
    }

}
