/*
 * Holds one bookmark or history entry's id, title and url in public fields, which the getters
 * return as they stand, and hands them to the list display: the title is both the shown item and
 * the spoken string, and the url is the description.
 */
package com.elvator.browser.bean;

import com.elvator.common.ListItem;

/**
 * A bookmark or history entry as listed by BrowserActivity and backed up as JSON.
 */
public class BookmarkItem extends ListItem {
    public long id;
    public String title;
    public String url;

    public BookmarkItem(long id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected String getItem() {
        return title;
    }

    @Override
    protected String getDescription() {
        return url;
    }

    @Override
    protected String getSpeakString() {
        return title;
    }
}
