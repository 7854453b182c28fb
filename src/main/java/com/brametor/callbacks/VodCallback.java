/*
 * Lets VOD screens switch between main and detail views and toggle categories.
 */
package com.brametor.callbacks;

import com.brametor.domain.Vod;

public interface VodCallback {

    void showMainFragment();

    void showDetailsFragment(Vod vod);

    void toggleVodCategoriesVisibility();

}
