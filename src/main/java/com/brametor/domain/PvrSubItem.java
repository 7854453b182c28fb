/*
 * Tags one of the five parts of a PvrItem and gives it a view id, with the TAG constants matching
 * the positions PvrItem builds.
 */
package com.brametor.domain;

import java.util.Random;

public class PvrSubItem {

    public static final int TAG_INFO = 0;
    public static final int TAG_NAME = 1;
    public static final int TAG_TIME = 2;
    public static final int TAG_STATUS = 3;
    public static final int TAG_DELETE = 4;

    public int viewId;
    public int tag;

    public PvrSubItem(int tag) {
        // A new Random per instance supplies the id, so it can be any int, negative included.
        this.viewId = new Random().nextInt();
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "PvrSubItem{" +
                "viewId=" + viewId +
                ", tag=" + tag +
                '}';
    }
}
