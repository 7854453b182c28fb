/*
 * Holds one rendition's attributes as public mutable fields, plus a clone that copies each field
 * into a new instance.
 */
package com.brametor.player.controller;

import java.util.ArrayList;

public class HlsRendition
{
    public String type;
    public String uri;
    public String groupId;
    public String language;
    public String assocLanguage;
    public String name;
    public boolean isDefault = false;
    public boolean isAutoSelect = false;
    public boolean isForced = false;
    public String inStreamId;
    public ArrayList<String> characteristics = null;

    @Override
    public HlsRendition clone()
    {
        HlsRendition r = new HlsRendition();

        r.type = type;
        r.uri = uri;
        r.groupId = groupId;
        r.language = language;
        r.assocLanguage = assocLanguage;
        r.name = name;
        r.isDefault = isDefault;
        r.isAutoSelect = isAutoSelect;
        r.isForced = isForced;
        r.inStreamId = inStreamId;
        // The copy gets its own ArrayList, so adding to or removing from one object's list leaves
        // the other's list unchanged; the strings themselves are shared, and a null list stays
        // null.
        r.characteristics = (characteristics != null) ? new ArrayList<String>(characteristics) : null;

        return r;
    }
};
