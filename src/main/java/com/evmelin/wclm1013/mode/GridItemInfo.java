/*
 * Plain holder for one grid entry: a title, an image address and a target address. The fields are
 * set and read through setters and getters with no checks, so any of them may stay null.
 */
package com.evmelin.wclm1013.mode;

public class GridItemInfo {
    private String title;
    private String imageUrl;
    private String imageToUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageToUrl() {
        return imageToUrl;
    }

    public void setImageToUrl(String imageToUrl) {
        this.imageToUrl = imageToUrl;
    }
}
