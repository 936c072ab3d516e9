/*
 * Holds a preview request as five ints: a page range, a pixel size and a resolution, with no
 * setters. equals and hashCode compare all five fields, so equal requests can serve as map or
 * cache keys. toString renders them for logs.
 */
package com.dorrinia.workspace.previews;

public class PreviewParameters {

    private int firstPage;
    private int lastPage;
    private int width;
    private int height;
    private int dpi;

    public PreviewParameters(int firstPage, int lastPage, int width, int height, int dpi) {
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    public int getDpi() {
        return dpi;
    }

    public int getFirstPage() {
        return firstPage;
    }

    public int getHeight() {
        return height;
    }

    public int getLastPage() {
        return lastPage;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        // Folds each field in with multiplier 97, and int overflow wraps: with every field zero
        // the result is 3·97^5 = 25762020771, which wraps to -7783005.
        int hash = 3;
        hash = 97 * hash + this.firstPage;
        hash = 97 * hash + this.lastPage;
        hash = 97 * hash + this.width;
        hash = 97 * hash + this.height;
        hash = 97 * hash + this.dpi;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance never equals a PreviewParameters.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PreviewParameters other = (PreviewParameters) obj;
        if (this.firstPage != other.firstPage) {
            return false;
        }
        if (this.lastPage != other.lastPage) {
            return false;
        }
        if (this.width != other.width) {
            return false;
        }
        if (this.height != other.height) {
            return false;
        }
        if (this.dpi != other.dpi) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // For pages 1 to 3 at 200x300 and 96 dpi this gives "PreviewParameters{pages 1-3,
        // resolution 200x300, 96dpi}".
        return "PreviewParameters{" + "pages " + firstPage + "-" + lastPage + ", resolution " + width + "x" + height + ", " + dpi + "dpi}";
    }
}
