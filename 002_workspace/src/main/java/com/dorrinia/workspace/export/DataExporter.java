/*
 * Builds a zip export of items the user may read and streams it to the HTTP response. The zip
 * holds a data.xml that describes each item tree, and each item's current file under files/
 * followed by its file data id. Exported items get new ids numbered from 1 in order of first
 * appearance. These ids are kept in itemIdMap, which writeItem, text link rewriting and activity
 * stories all share, so every reference to an item resolves to the same exported id. exportItem
 * fetches every requested item for READ, writes the trees, commits the transaction and only then
 * sends the archive. The temporary file is deleted whether or not the export succeeds.
 */
package com.dorrinia.workspace.export;

import com.google.common.io.Closeables;
import com.dorrinia.workspace.ActivityReply;
import com.dorrinia.workspace.ActivityStory;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.ItemAuthorizer;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.logs.LogService;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.file.TVFS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;
import org.json.JSONObject;

public class DataExporter {
  private final Database database;
  private final FileStoreOperations storeOperations;
  private final ItemAuthorizer itemAuthorizer;
  /**
   * Maps a database item id to its exported id; like nextItemIdCounter it is never reset, so a
   * second exportItem on the same instance continues the numbering.
   */
  private Map<Long, Long> itemIdMap = new HashMap<Long, Long>();
  private long nextItemIdCounter = 1;

  @Inject
  public DataExporter(Database database, FileStoreOperations storeOperations, ItemAuthorizer itemAuthorizer) {
    this.database = database;
    this.storeOperations = storeOperations;
    this.itemAuthorizer = itemAuthorizer;
  }

  /**
   * Returns the item's exported id, giving it the next counter value the first time it is seen;
   * for example, items 40, 17, 40 map to 1, 2, 1.
   */
  private long addToExportedMap(Item item) {
    Long exportedId = itemIdMap.get(item.getId());
    if (exportedId == null) {
      exportedId = nextItemIdCounter++;
      itemIdMap.put(item.getId(), exportedId);
    }
    return exportedId;
  }
  
  public void exportItem(APIChannel ch, List<Long> idList) throws WorkspaceServerException, IOException {

    List<Item> items = new ArrayList<Item>();
    for (long id : idList)
      items.add(itemAuthorizer.getItemWithAuthorization(id, Operation.READ));

    // createTempFile reserves a unique name; the plain file is then removed so TrueZIP can create
    // an archive at that path, which TArchiveDetector.ALL recognises as a zip by its .zip suffix.
    File exportFile = File.createTempFile("dataexport", ".zip");
    try {
      TFile.rm(exportFile);

      TFile zipFile = new TFile(exportFile, TArchiveDetector.ALL);
      // mkdirs on an archive-detected TFile creates the empty zip archive.
      zipFile.mkdirs();

      Document xmlDoc = DocumentHelper.createDocument();
      Element rootElement = xmlDoc.addElement("items");

      // Each requested item acts as the base item for its own subtree; that base appears in the
      // broken-link log messages.
      for (Item item : items)
        writeItem(item, item, zipFile, rootElement);

      TFile xmlFile = new TFile(zipFile, "data.xml");
      TFileOutputStream xmlOutput = new TFileOutputStream(xmlFile);
      XMLWriter xmlWriter = new XMLWriter(xmlOutput, OutputFormat.createPrettyPrint());
      xmlWriter.write(xmlDoc);
      xmlWriter.close();
      xmlOutput.close();

      // umount writes the virtual archive out, so the zip on disk is complete before it is read
      // back for the response.
      TVFS.umount(zipFile);
      database.commitTransaction();

      HttpServletResponse response = ch.getResponse();
      response.setHeader("Content-Type", "application/zip");
      // An Expires date of 0 is already in the past, so clients treat the download as stale and do
      // not reuse a cached copy.
      response.setDateHeader("Expires", 0);
      response.setHeader("Content-Disposition", "attachment; filename=data.zip");
      InputStream fileStream = new FileInputStream(exportFile);
      OutputStream out = response.getOutputStream();
      IOUtils.copy(fileStream, out);
      fileStream.close();
    }
    finally {
      // The temporary zip is removed on success and on any exception thrown above.
      exportFile.delete();
    }
  }

  /**
   * Appends an item element holding the item's exported id, type, optional name and layout, and
   * its value JSON with links rewritten. It then adds the current file, the readable children
   * (written recursively) and the item's activity stories. baseItem stays the top-level item
   * throughout the recursion.
   */
  private void writeItem(Item item, Item baseItem, TFile zipFile, Branch parentXml) {
    Element itemEl = parentXml.addElement("item");
    long exportedId = addToExportedMap(item);
    itemEl.addAttribute("id", Long.toString(exportedId));
    itemEl.addElement("type").addText(item.getType());
    if (item.getName() != null)
      itemEl.addElement("name").addText(item.getName());
    if (item.getLayout() != null)
      itemEl.addElement("layout").addText(item.getLayout());
    JSONObject jsonValue = item.getValueJSON();
    if (jsonValue != null) {
      replaceTextLinks(jsonValue, item, baseItem);
      itemEl.addElement("value").addText(jsonValue.toString());
    }
    ItemFile itemFile = item.getCurrentFile();
    if (itemFile != null) {
      // The copied bytes go to files/ plus this file data id, which is the id the file element
      // records.
      long fileDataId = itemFile.getFileData().getId();
      Element fileEl = itemEl.addElement("file");
      fileEl.addAttribute("id", Long.toString(fileDataId));
      fileEl.addAttribute("name", itemFile.getName());
      FileStoreItem srcFile = null;
      InputStream srcFileStream = null;
      try {
        srcFile = storeOperations.get(new FileParams(itemFile.getFileDataId()));
        srcFileStream = srcFile.getContent().getInput();
        TFile dstFile = new TFile(zipFile, String.format("files/%d", fileDataId));
        TFile.cp(srcFileStream, dstFile);
      }
      catch (IOException ex) {
        // A failed copy is only logged; the item is still exported with its file element, but the
        // archive entry may be missing.
        LogService.mainLogger().error("Data export error", ex);
      }
      finally {
        // Either object may still be null if get or getContent failed; Guava's closeQuietly skips
        // null.
        Closeables.closeQuietly(srcFileStream);
        Closeables.closeQuietly(srcFile);
      }
    }
    Set<Item> children = item.getChildren();
    if (!children.isEmpty()) {
      Element childEl = itemEl.addElement("children");
      for (Item child : children) {
        try {
          // Each child needs its own READ check; a refused child is logged and left out along with
          // its whole subtree, while its parent is still exported.
          child.checkAuthorizationOfCurrentUser(Operation.READ);
          writeItem(child, baseItem, zipFile, childEl);
        }
        catch (WorkspaceServerException wse) {
          LogService.mainLogger().info("No rights to export item id={}", child.getId());
        }
      }
    }
    // Stories are found by owningItem; a story whose related item exists but is not visible is
    // skipped.
    Criteria crit = database.getSession().createCriteria(ActivityStory.class);
    crit.add(Restrictions.eq("owningItem", item));
    List<ActivityStory> activities = crit.list();
    if (!activities.isEmpty()) {
      Element actEl = itemEl.addElement("activities");
      for (ActivityStory story : activities) {
        Item relatedItem = story.getRelatedItem();
        if (relatedItem != null && !relatedItem.isVisible())
          continue;
        writeStory(story, actEl);
      }
    }
  }

  /**
   * Rewrites each link in the value's text that matches DemoContentImporter.workspaceLinkPattern
   * into an anchor pointing at #page- followed by the exported id, keeping groups 1 and 5 around
   * the href. A linked item that is not found gets id 0 and a log line naming the base and current
   * items. A linked item gets an exported id even if it is never written as an item element.
   */
  private void replaceTextLinks(JSONObject valueJSON, Item currentItem, Item baseItem) {
    if (valueJSON.has("text")) {
      try {
        Matcher m = DemoContentImporter.workspaceLinkPattern.matcher(valueJSON.getString("text"));
        StringBuffer replText = new StringBuffer();
        while (m.find()) {
          // The linked item id is captured by the first non-null group of 2..4
          String linkedItemIdStr = null;
          for (int i = 2; i <= 4; i++) {
            linkedItemIdStr = m.group(i);
            if (linkedItemIdStr != null)
              break;
          }
          // For example, if groups 2 and 3 are null and group 4 is "42", the linked id is 42.
          long linkedItemId = Long.parseLong(linkedItemIdStr);
          Item linkedItem = (Item) database.getSession().get(Item.class, linkedItemId);
          long exportedLinkedItemId = 0;
          if (linkedItem != null)
            exportedLinkedItemId = addToExportedMap(linkedItem);
          else {
            String baseItemName = baseItem.getName();
            String currentItemName = currentItem.getName();
            LogService.mainLogger().info(String.format("Exporting item '%s' (id=%d), subitem '%s' (id=%d): Link '%s' is broken",
                    baseItemName != null ? baseItemName : "", baseItem.getId(),
                    currentItemName != null ? currentItemName : "", currentItem.getId(),
                    m.group()));
          }
          // For example, with group 1 as " class='x'", exported id 3 and an empty group 5, the
          // result is <a class='x' href="#page-3">.
          String replLink = String.format("<a%s href=\"#page-%d\"%s>", m.group(1), exportedLinkedItemId, m.group(5));
          // quoteReplacement makes any dollar sign or backslash in the built link count as literal
          // text rather than as a group reference.
          m.appendReplacement(replText, Matcher.quoteReplacement(replLink));
        }
        m.appendTail(replText);
        valueJSON.put("text", replText.toString());
      }
      catch (JSONException ex) {
      }
    }
  }

  /**
   * Writes the story's text as lines, a relatedItem element carrying the exported id, and the text
   * of each reply.
   */
  private void writeStory(ActivityStory story, Branch parentXml) {
    Element storyEl = parentXml.addElement("story");
    writeTextLines(story.getText(), storyEl.addElement("text"));
    Item relatedItem = story.getRelatedItem();
    if (relatedItem != null) {
      long newId = addToExportedMap(relatedItem);
      // A related item without an exported id yet is given the next one, as text links are.
      storyEl.addElement("relatedItem").addAttribute("id", Long.toString(newId));
    }
    Set<ActivityReply> replies = story.getComments();
    if (!replies.isEmpty()) {
      Element repliesEl = storyEl.addElement("replies");
      for (ActivityReply reply : replies) {
        Element replyEl = repliesEl.addElement("reply");
        writeTextLines(reply.getText(), replyEl.addElement("text"));
      }
    }
  }

  /**
   * Splits the text on newlines and puts a br element before every line after the first, adding
   * text only for non-empty lines. For example, "a\n\nb" gives a, br, br, b. Trailing newlines are
   * dropped by split.
   */
  private void writeTextLines(String text, Element textEl) {
    String[] lines = text.split("\n");
    boolean firstLine = true;
    for (String line : lines) {
      if (!firstLine)
        textEl.addElement("br");
      if (!line.isEmpty())
        textEl.addText(line);
      firstLine = false;
    }
  }
}
