/*
 * Reports selection, loss of selection, click and double click on a recording entry, given as an
 * item and sub-item pair, plus an info click.
 */
package com.brametor.callbacks;

import com.brametor.domain.PvrItem;
import com.brametor.domain.PvrSubItem;

public interface PvrCallback {

    void onItemSelected(PvrItem pvrItem, PvrSubItem pvrSubItem);

    void onNothingSelected();

    void onItemClick(PvrItem pvrItem, PvrSubItem pvrSubItem);

    void onItemDoubleClick(PvrItem pvrItem, PvrSubItem pvrSubItem);

    void onPvrInfoClick();
}
