/*
 * Mirrors the EPG grid events for search results under Search-suffixed names, so one class can
 * implement both listeners and still tell them apart; long click also passes the view.
 */
package com.brametor.callbacks;

import android.view.View;

import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.elements.epg.search.EpgSearchView;

public interface EpgSearchCallback {

    void onItemSelectedSearch(Channel channel, Program program);

    void onNothingSelectedSearch();

    void onItemClickSearch(Channel channel, Program program);

    void onItemDoubleClickSearch(Channel channel, Program program);

    void onItemLongClickSearch(EpgSearchView epgSearchView, View view, Channel channel, Program program);

}
