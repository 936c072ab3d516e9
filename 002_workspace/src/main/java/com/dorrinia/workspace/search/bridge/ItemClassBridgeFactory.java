/*
 * Maps an item type string to a new field bridge instance. Several types share one bridge kind:
 * the four list types share one, Mashup, Image and Video share another, and Link reuses the
 * list-item bridge. Types outside these branches, including null, get DummyBridge, so callers
 * never receive null.
 */
package com.dorrinia.workspace.search.bridge;

import org.hibernate.search.bridge.FieldBridge;

/**
 * Creates the field bridge for an item type
 */
public class ItemClassBridgeFactory {

    /**
     * Each comparison puts the literal first, so a null type falls through every branch without a
     * NullPointerException.
     */
    public static FieldBridge create(String type) {
        FieldBridge bridge = null;
        if ("Page".equals(type)) {
            bridge = new PageBridge();
        } else if ("Space".equals(type)) {
            bridge = new SpaceBridge();
        } else if ("File".equals(type)) {
            bridge = new FileBridge();
        } else if ("FileFolder".equals(type)) {
            bridge = new FileFolderBridge();
        } else if ("Event".equals(type)) {
            bridge = new EventBridge();
        } else if ("Task".equals(type)) {
            bridge = new TaskBridge();
        } else if ("Link".equals(type)) {
            bridge = new ListItemBridge();
        } else if ("TextNote".equals(type)) {
            bridge = new TextNoteBridge();
        } else if ("EventList".equals(type) || "TaskList".equals(type) || "LinkList".equals(type) || "Comment".equals(type)) {
            bridge = new ListBridge();
        } else if ("Mashup".equals(type) || "Image".equals(type) || "Video".equals(type)) {
            bridge = new ComponentItemBridge();
        } else if ("FileLib".equals(type)) {
            bridge = new FileLibraryBridge();
        } else if ("Post".equals(type)) {
            bridge = new PostBridge();
        } else if ("Table".equals(type)) {
            bridge = new TableBridge();
        }
        if (bridge == null) {
            bridge = new DummyBridge();
        }
        return bridge;
    }
}
