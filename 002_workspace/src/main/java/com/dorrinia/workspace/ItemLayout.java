/*
 * Reads and rewrites an item's layout string, a JSON object giving its column, its position and
 * whether its title is shown inside its parent. Each public entry point wraps the item in a
 * short-lived instance that parses the layout. That instance may merge client changes through
 * update and re-rank the siblings through moveTo, then writes its JSON back with apply. moveTo
 * renumbers positions 0..n-1 in the target column, and also in the source column when the item
 * leaves it, writing the sibling layouts directly. The boolean returned by apply reports only
 * whether title visibility changed.
 */
package com.dorrinia.workspace;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility representing layout property of workspace item.
 * Layout property is JSON object serialized as String with following entries:
 *  <pre>
 *      column: column (String)
 *      position: position (integer) in column
 *      hasTitle: does the item have visible title
 *  </pre>
 */
public class ItemLayout
{
    private final Item item;
    private JSONObject json;
    private boolean changed;

    private static final String COLUMN_PROPERTY = "column";
    private static final String POSITION_PROPERTY = "position";
    private static final String HAS_TITLE_PROPERTY = "hasTitle";
    private static final boolean HAS_TITLE_DEFAULT = true;

    /**
     * Sorts by stored position; a layout without a position sorts as 0.
     */
    private static final Comparator<ItemLayout> POSITION_COMPARATOR = new Comparator<ItemLayout>()
        {
            @Override
            public int compare(ItemLayout o1, ItemLayout o2)
            {
                return o1.getPosition(0) - o2.getPosition(0);
            }
        };

    private ItemLayout(Item item)
    {
        this.item = item;
        this.json = toJSON(item);
        this.changed = false;
    }

    /**
     * Adopts the client's changes as the new layout, after JSONUtils.copyIfHas carries the stored
     * column and position into them. For example, a stored layout of
     * {column:"left",position:2,hasTitle:true} with changes {hasTitle:false} keeps the left column
     * and position 2, and marks the layout changed because the title visibility flipped.
     */
    private ItemLayout update(JSONObject changes)
    {
        boolean hasTitle = hasTitle();

        if (this.json != null) {
            try {
                JSONUtils.copyIfHas(COLUMN_PROPERTY, this.json, changes);
                JSONUtils.copyIfHas(POSITION_PROPERTY, this.json, changes);
            } catch (JSONException ex) {
            }
        }
        this.json = changes;

        // update changed status if visibility of title was changed
        if (hasTitle != hasTitle()) {
            this.changed = true;
        }

        return this;
    }

    /**
     * Re-ranks this item among the parent's children and throws if the item has no parent. Under a
     * "Page" parent the default column is "center"; otherwise it is null, and a null target puts
     * all other children in one list. For example, with siblings A, B and C at positions 0, 1 and
     * 2 and a requested position of 1, the list becomes A, item, B, C, numbered 0 to 3.
     */
    private ItemLayout moveTo(String column, int position) throws WorkspaceServerException
    {
        Item parentItem = this.item.getParent();
        if (parentItem == null) {
            throw new InvalidParametersException(String.format("Failed to change position of item (id=%d): parent is null.",
                    item.getId()));
        }

        String defaultColumn = "Page".equals(parentItem.getType()) ? "center" : null;
        String sourceColumn = getColumn(defaultColumn);
        String targetColumn = Strings.isNullOrEmpty(column) ? defaultColumn : column;
        // When the source and target columns are equal there is no old column to close up, so only
        // the target list is renumbered.
        List<ItemLayout> oldSiblings = Objects.equal(sourceColumn, targetColumn) ? null : new ArrayList<ItemLayout>();
        List<ItemLayout> newSiblings = new ArrayList<ItemLayout>();

        for (Item child : parentItem.getChildren()) {
            if (child.equals(this.item)) {
                // item will be processed by this instance
                continue;
            }
            ItemLayout layout = new ItemLayout(child);
            if (targetColumn == null || targetColumn.equals(layout.getColumn(defaultColumn))) {
                newSiblings.add(layout);
            } else if (oldSiblings != null && Objects.equal(sourceColumn, layout.getColumn(defaultColumn))) {
                oldSiblings.add(layout);
            }
        }

        if (oldSiblings != null) {
            // sort and update positions in old column
            Collections.sort(oldSiblings, POSITION_COMPARATOR);
            updatePositions(oldSiblings, sourceColumn);
        }

        // sort and update positions in target column
        Collections.sort(newSiblings, POSITION_COMPARATOR);
        // A position outside the list, such as -1 when none was given, appends the item at the
        // end.
        if (position >= 0 && position < newSiblings.size()) {
            newSiblings.add(position, this);
        } else {
            newSiblings.add(this);
        }
        // This instance is in the list too, so updatePositions writes its new column and position
        // before the caller's final apply.
        updatePositions(newSiblings, targetColumn);

        return this;
    }

    private boolean apply()
    {
        this.item.setLayout(this.json == null ? null : this.json.toString());
        return this.changed;
    }

    private boolean hasTitle()
    {
        // The title counts as shown when there is no layout or no hasTitle key.
        return this.json == null ? HAS_TITLE_DEFAULT : this.json.optBoolean(HAS_TITLE_PROPERTY, HAS_TITLE_DEFAULT);
    }

    private String getColumn(String defaultColumn)
    {
        return this.json == null ? defaultColumn : this.json.optString(COLUMN_PROPERTY, defaultColumn);
    }

    private int getPosition(int defaultPosition)
    {
        return this.json == null ? defaultPosition : this.json.optInt(POSITION_PROPERTY, defaultPosition);
    }

    private void setPosition(String column, int position)
    {
        if (this.json == null) {
            this.json = new JSONObject();
        }
        try {
            // A null column removes the key, so later reads fall back to the parent's default
            // column.
            if (column == null) {
                this.json.remove(COLUMN_PROPERTY);
            } else {
                this.json.put(COLUMN_PROPERTY, column);
            }
            this.json.put(POSITION_PROPERTY, position);
        } catch (JSONException ex) {
            LogService.mainLogger().error("Failed to change position of item id={}", this.item.getId());
        }
    }

    private static void updatePositions(List<ItemLayout> siblings, String column)
    {
        for (int i = 0; i < siblings.size(); i++) {
            ItemLayout layout = siblings.get(i);
            // Only siblings whose column or position differ are rewritten. A missing position
            // reads as -1 and so always differs, while a missing column matches a null target
            // column.
            if (!Objects.equal(column, layout.getColumn(null)) || i != layout.getPosition(-1)) {
                layout.setPosition(column, i);
                layout.apply();
            }
        }
    }

    public static boolean isTitleVisible(Item item)
    {
        return (new ItemLayout(item)).hasTitle();
    }

    public static boolean onItemCreate(Item item, JSONObject layout) throws WorkspaceServerException
    {
        if (layout == null) {
            return false;
        }
        String column = layout.optString(COLUMN_PROPERTY, null);
        int position = layout.optInt(POSITION_PROPERTY, -1);
        layout.remove(POSITION_PROPERTY); // position is updated after create
        // Returns true only when the given layout changes title visibility from the stored value.
        return (new ItemLayout(item)).update(layout).moveTo(column, position).apply();
    }

    public static boolean onItemUpdate(Item item, JSONObject layout)
    {
        if (layout == null) {
            return false;
        }

        return (new ItemLayout(item)).update(layout).apply();
    }

    public static void onItemMoveTo(Item item, JSONObject layout) throws WorkspaceServerException
    {
        if (layout == null) {
            return;
        }
        String column = layout.optString(COLUMN_PROPERTY, null);
        int position = layout.optInt(POSITION_PROPERTY, -1);
        (new ItemLayout(item)).moveTo(column, position).apply();
    }

    /**
     * Returns null when the item has no layout or an empty one.
     */
    public static JSONObject toJSON(Item item)
    {
        String layout = item.getLayout();
        if (Strings.isNullOrEmpty(layout)) {
            return null;
        }
        return JSONUtils.fromString(layout, "layout of item", item.getId());
    }
}
