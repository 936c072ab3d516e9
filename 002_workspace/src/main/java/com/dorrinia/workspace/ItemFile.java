/*
 * Records one version of an item's file: its name, version number, creator, timestamps, the linked
 * FileData with its size and hash, activity stories and a JSON properties string. The properties
 * string is parsed on demand. setPageCount rewrites it, and so does getPropertiesJSON, which also
 * caches an image size computed from the stored file through ImageUtils when none is present.
 * toJSON assembles all of these into one JSON object, and file type checks go to a
 * FileTypeResolver fetched at construction.
 */
package com.dorrinia.workspace;

import com.google.common.io.Closeables;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.ImageSize;

import java.io.IOException;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemFile
{
    /**
     * Default value of activities, shared by instances until setActivities replaces it.
     */
    private static final SortedSet EMPTY_SORTED_SET = new TreeSet();

    public static final int FIRST_VERSION = 1;
    private FileTypeResolver fileTypeResolver;

    public ItemFile()
    {
        // Fetched at construction so that isPdf, isOfficeDocument and the image check in
        // getPropertiesJSON work on every instance.
        this.fileTypeResolver = ApplicationServiceProvider.getInstance(FileTypeResolver.class);
    }

    public FileData getFileData ()
    {
        return this.fileData;
    }

    public void setFileData (FileData fileData)
    {
        this.fileData = fileData;
    }


    public User getCreatedBy ()
    {
        return this.createdBy;
    }

    public void setCreatedBy (User createdBy)
    {
        this.createdBy = createdBy;
    }

    public long getId()
    {
        return id;
    }

    protected void setId(long id)
    {
        this.id = id;
    }

    public Item getItem ()
    {
        return this.item;
    }

    public void setItem (Item item)
    {
        this.item = item;
    }

    public int getVersion ()
    {
        return this.version;
    }

    public void setVersion (int version)
    {
        this.version = version;
    }

    public String getName ()
    {
        return this.name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public SortedSet<ActivityStory> getActivities()
    {
        return this.activities;
    }

    public void setActivities(SortedSet<ActivityStory> activities)
    {
        this.activities = activities;
    }

    public String getProperties()
    {
        return this.properties;
    }

    public void setProperties(String properties)
    {
        this.properties = properties;
    }

    /**
     * Requires fileData to be set; getSize has the same requirement.
     */
    public long getFileDataId()
    {
        return this.fileData.getId();
    }

    public long getSize()
    {
        return this.getFileData().getSize();
    }

    public Date getCreatedTime()
    {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime)
    {
        this.createdTime = createdTime;
    }

    public Date getCreatedTimeFS()
    {
        return createdTimeFS;
    }
    public void setCreatedTimeFS(Date createdTimeFS)
    {
        this.createdTimeFS = createdTimeFS;
    }

    public Date getModifiedTimeFS()
    {
        return modifiedTimeFS;
    }
    public void setModifiedTimeFS(Date modifiedTimeFS)
    {
        this.modifiedTimeFS = modifiedTimeFS;
    }


    public boolean isPdf ()
    {
        return this.fileTypeResolver.isPdf(getName());
    }

    public boolean isFirstVersion()
    {
        return getVersion() == FIRST_VERSION;
    }

    public boolean isOfficeDocument()
    {
        return this.fileTypeResolver.isOfficeDocument(getName());
    }

    /**
     * Keeps the existing properties, or starts from an empty object if they are missing or
     * unparsable, then sets pageCount. A null count is stored as JSON null, so the key stays
     * present. For example, {"a":1} with a count of 12 becomes {"a":1,"pageCount":12}.
     */
    public void setPageCount(Integer pageCount)
    {
        JSONObject props;
        if (getProperties() != null) {
            try {
                props = new JSONObject(getProperties());
            } catch (JSONException ex) {
                props = new JSONObject();
            }
        } else {
            props = new JSONObject();
        }
        try {
            if (pageCount == null) {
                props.put("pageCount", JSONObject.NULL);
            } else {
                props.put("pageCount", pageCount);
            }
        } catch (JSONException e) {}

        setProperties(props.toString());
    }

    /**
     * Returns properties JSON object. Sets imageSize property, if the file is an image.
     *
     * @return properties JSON object.
     * @throws JSONException
     */
    public JSONObject getPropertiesJSON() throws JSONException
    {
        JSONObject props = null;
        if (getProperties() != null) {
            props = new JSONObject(getProperties());
        } else {
            props = new JSONObject();
        }

        // The size is computed only when imageSize is missing or null and the name resolves to an
        // image type. Because setProperties below stores it, the file is read once and later calls
        // use the cached value.
        if (props.isNull("imageSize") && this.fileTypeResolver.isImage(getName())) {
            FileStoreItem imageFile = null;
            ImageSize size = null;
            try {
                // The file store item is looked up by the FileData id, and the finally block
                // closes it even when the lookup or measurement fails.
                imageFile = ApplicationServiceProvider.getFileStoreOperations().get(new FileParams(getFileDataId()));
                size = ImageUtils.getImageSize(imageFile, getName());
            } catch (IOException ex) {
            } finally {
                Closeables.closeQuietly(imageFile);
            }
            // A failed read or measurement leaves imageSize unset, so the next call tries again.
            if (size != null) {
                props.put("imageSize", new JSONObject().put("width", size.width).put("height", size.height));
            }
        }
        // Writes the properties back, including any newly computed size. Unlike setPageCount,
        // unparsable stored text here throws JSONException to the caller.
        setProperties(props.toString());
        return props;
    }

    /**
     * Requires fileData and createdBy to be set. getPropertiesJSON may read the file store and
     * rewrite properties as a side effect. A JSONException is logged, and the partly filled object
     * is returned.
     */
    public JSONObject toJSON(boolean includeActivity)
    {
        JSONObject rv = new JSONObject();

        try {
            rv.put("name", getName());
            rv.put("version", getVersion());
            rv.put("size", getFileData().getSize());
            rv.put("hash", getFileData().getHash());

            JSONObject jsonProps = getPropertiesJSON();
            if (jsonProps != null) {
                rv.put("properties", jsonProps);
            }

            if (includeActivity && !getActivities().isEmpty()) {
                JSONArray activitiesJson = new JSONArray();
                for (ActivityStory story : getActivities()) {
                    activitiesJson.put(story.toJSON());
                }
                rv.put("activities", activitiesJson);
            }

            rv.put("createdBy", getCreatedBy().toSimpleJSON());
            rv.put("createdTime", DateHelper.formatISO8601(getCreatedTime()));

            // The file-system timestamps are optional and are left out of the result when unset.
            if (getCreatedTimeFS() != null) {
                rv.put("createdTimeFS", DateHelper.formatISO8601(getCreatedTimeFS()));
            }
            if (getModifiedTimeFS() != null) {
                rv.put("modifiedTimeFS", DateHelper.formatISO8601(getModifiedTimeFS()));
            }
        } catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Failed to convert ItemFile object id=%d to JSON", getId()), ex);
        }
        return rv;
    }

    private long id;

    private FileData fileData;

    private User createdBy;

    /**
     * Defaults to the moment the object is constructed.
     */
    private Date createdTime = new Date();

    private Date createdTimeFS;
    private Date modifiedTimeFS;

    private Item item;

    private int version;

    @Size(max = 255)
    private String name;

    private SortedSet<ActivityStory> activities = ItemFile.EMPTY_SORTED_SET;

    @Size(max = 20000)
    private String properties;
}
