package com.elvator.common;

/**
 * Hard-coded layout ids for layouts this library refers to by name, in the style of ResourceIds:
 * package 0x7f, type 0x02, then the entry index. res/values/public.xml pins each to this id.
 */
public final class LayoutIds {
    public static final int dialog_activity = 0x7f020000;
}
