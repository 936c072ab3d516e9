package com.dorrinia.workspace;

/**
 * An item that every new user gets among his favorites (see User.addDefaultFavorites).
 */
public class DefaultFavorite {

    private long id;
    private Item item;

    protected DefaultFavorite() {
        // for Hibernate
    }

    /**
     * id stays 0 until setId is called.
     */
    public DefaultFavorite(Item item) {
        this.item = item;
    }

    public long getId() {
        return id;
    }

    protected void setId(long id) {
        this.id = id;
    }

    public Item getItem() {
        return item;
    }

    protected void setItem(Item item) {
        this.item = item;
    }
}
