// Stand-in for the share SDK, which no registry serves: a link with its title, description and thumbnail.
package com.umeng.socialize.media;

public class UMWeb {

    private final String url;
    private String title;
    private String description;
    private UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    /**
     * The text to share: title, description, thumbnail URL when there is one, and the link.
     */
    public String toText() {
        String image = thumb == null || thumb.url == null || thumb.url.isEmpty() ? "" : thumb.url + "\n";
        return title + "\n" + description + "\n" + image + url;
    }

    public String getTitle() {
        return title;
    }
}
