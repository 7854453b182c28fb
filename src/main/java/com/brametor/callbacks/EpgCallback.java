/*
 * Declares the events an EPG grid reports to its listener: selection or its loss, click, double
 * and long click on a channel's program, and an info click with instruction text.
 */
package com.brametor.callbacks;

import android.view.View;

import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.elements.epg.EpgView;

public interface EpgCallback {
    void onItemClick(Channel channel, Program program);

    void onItemSelected(Channel channel, Program program);

    void onNothingSelected();

    void onItemLongClick(EpgView epg, View view, Channel channel, Program program);

    void onItemDoubleClick(Channel channel, Program program);

    void onEpgInfoClick(String instructions);
}
