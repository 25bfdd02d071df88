package com.elvator.common;

/**
 * Hard-coded view ids for views this library looks up by name, in the style of ResourceIds:
 * package 0x7f, type 0x0d, then the entry index. res/values/public.xml pins each to this id.
 */
public final class ViewIds {
    public static final int linearlayout = 0x7f0d0000;
    public static final int text = 0x7f0d0001;
}
