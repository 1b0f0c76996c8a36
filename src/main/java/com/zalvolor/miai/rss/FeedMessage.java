package com.zalvolor.miai.rss;

/**
 * One item of a feed.
 */
public class FeedMessage {
    String title = "";
    String description = "";
    String link = "";
    String author = "";
    String guid = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
