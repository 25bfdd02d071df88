package com.elvator.common;

/**
 * One entry of a ListTouchFormActivity list: the text shown, the line shown under it and the text
 * spoken when the user moves onto it. Holds no fields of its own (subclasses go to JSON).
 */
public abstract class ListItem {
    protected abstract String getItem();

    protected abstract String getDescription();

    protected abstract String getSpeakString();
}
