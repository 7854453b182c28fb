/*
 * Refreshes the local VOD caches from the remote JSON API on a background thread, reconciling each
 * cached list against what the server returns. Every sync method follows the same pattern: read a
 * JSONArray through the shared jsonApi client, load the ids currently cached, add or overwrite
 * each returned item while striking its id from that list, then delete whatever ids remain.
 * doInBackground creates jsonApi before any sync runs, refreshes the slideshow and
 * continue-watching lists, posts a progress update and then starts a VodUpdateHelper. The
 * category, sub-category and smart-category methods apply the same pattern one level deeper,
 * syncing each category record and then the vods it lists.
 */
package com.brametor.player.business;

import android.os.AsyncTask;
import android.os.Bundle;

import com.brametor.business.JsonClient;
import com.brametor.business.JsonClient.ApiMethod;
import com.brametor.database.VodCategoryDataAdapter;
import com.brametor.database.VodContinueWatchingDataAdapter;
import com.brametor.database.VodDataAdapter;
import com.brametor.database.VodSlideshowDataAdapter;
import com.brametor.database.VodSmartCategoryDataAdapter;
import com.brametor.database.VodSubCategoryDataAdapter;
import com.brametor.domain.Img_1080;
import com.brametor.domain.Img_720;
import com.brametor.domain.Vod;
import com.brametor.domain.VodCategory;
import com.brametor.domain.VodContinueWatchingItem;
import com.brametor.domain.VodSlideshowItem;
import com.brametor.domain.VodSmartCategory;
import com.brametor.domain.VodSubCategory;
import com.brametor.utils.Helper;
import com.brametor.utils.VodStorage;
import com.brametor.utils.task.VodUpdateHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AsyncTask with no parameters, no progress values and no result; all of its work is side effects
 * on the data adapters and VodStorage.
 */
public class VodMonitor extends AsyncTask<Void, Void, Void> {

    /**
     * Created anew in each doInBackground call; every sync method reads through it, so none may
     * run before it is set or the read would throw a NullPointerException.
     */
    private JsonClient jsonApi = null;

    @Override
    protected Void doInBackground(Void... params) {

        Helper.log("VodMonitor doInBackground");

        // init jsonApi client
        jsonApi = new JsonClient();

        // get the slideshow vods data
        getVodSlideshowData();

        // Runs after the slideshow sync on the same client; each sync catches errors item by item,
        // so a malformed slideshow entry does not stop this one.
        getVodContinueWatchingData();

        // publish the progress
        publishProgress();

        // update all vod
        new VodUpdateHelper().execute();

        // The Void result carries nothing; the outcome lives only in the refreshed caches.
        return null;
    }

    /**
     * Mirrors the server's slideshow list into VodSlideshowDataAdapter, storing each item's index
     * in the response as its position, so the third element gets position 2. Matched ids are
     * removed with Integer.valueOf so List.remove matches by value instead of treating the int as
     * an index to remove.
     */
    private void getVodSlideshowData() {
        // get the slide show data
        JSONArray jsonArray = jsonApi.read(ApiMethod.vod, "slideshow", null);

        Helper.log("getVodSlideshowData: " + jsonArray);

        // A null array skips the whole sync, including deletion, so a null response leaves the
        // cached slideshow untouched rather than clearing it.
        if (jsonArray != null) {

            // all slideshow vod ids currently cached locally
            List<Integer> vodSlideshowVodIds = VodSlideshowDataAdapter.getAllSlideshoItems();

            // An empty array skips the loop and reaches the deletion step with the full cached id
            // list, so every cached slideshow item is removed. The list from getAllSlideshoItems
            // must be mutable because ids are removed from it.
            for (int i = 0; i < jsonArray.length(); i++) {

                // The try covers one item at a time: a parse error is logged and the loop
                // continues, but that item's id stays in vodSlideshowVodIds, so any cached copy of
                // it is deleted after the loop.
                try {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // img_1080
                    Img_1080 img_1080 = null; // img_1080_item
                    // img_1080 is optional; when the key is absent the item is built with a null
                    // Img_1080.
                    if(jsonObject.has("img_1080")) {
                        JSONObject img_1080_json_obj = jsonObject.getJSONObject("img_1080");
                        if (img_1080_json_obj != null) {
                            // slideshow, poster, playscreen
                            String _1080_poster = img_1080_json_obj.getString("poster");
                            String _1080_slideshow = img_1080_json_obj.getString("slideshow");
                            String _1080_playscreen = img_1080_json_obj.getString("playscreen");
                            // The constructor takes slideshow first, then poster, then playscreen,
                            // which differs from the order the strings are read.
                            img_1080 = new Img_1080(_1080_slideshow, _1080_poster, _1080_playscreen);
                        }
                    }

                    // img_720
                    Img_720 img_720 = null; // img_720_item
                    if(jsonObject.has("img_720")) {
                        JSONObject img_720_json_obj = jsonObject.getJSONObject("img_720");
                        if (img_720_json_obj != null) {
                            // slideshow, poster, playscreen
                            String _720_poster = img_720_json_obj.getString("poster");
                            String _720_slideshow = img_720_json_obj.getString("slideshow");
                            String _720_playscreen = img_720_json_obj.getString("playscreen");
                            img_720 = new Img_720(_720_slideshow, _720_poster, _720_playscreen);
                        }
                    }

                    // Each getInt, getString and getDouble throws a JSONException when its key is
                    // missing, sending the whole item to the catch below.
                    int vodId = jsonObject.getInt("vod_id");
                    String name = jsonObject.getString("name");
                    String description = jsonObject.getString("description");
                    String director = jsonObject.getString("director");
                    String actors = jsonObject.getString("actors");
                    String b_image = jsonObject.getString("b_image");
                    String s_image = jsonObject.getString("s_image");
                    String img_720_s = jsonObject.getJSONObject("img_720").getString("slideshow");
                    String url = jsonObject.getString("url");
                    double price = jsonObject.getDouble("price");
                    String rating = jsonObject.getString("rating");
                    String duration = jsonObject.getString("duration");
                    String production_year = jsonObject.getString("production_year");
                    String quality = jsonObject.getString("quality");

                    // Slideshow items
                    VodSlideshowItem vodSlideshowItem = new VodSlideshowItem(vodId,
                            name,
                            description,
                            director,
                            actors,
                            b_image,
                            s_image,
                            img_720_s,
                            url,
                            price,
                            rating,
                            duration,
                            production_year,
                            quality,
                            i,
                            img_1080,
                            img_720
                    );

                    // local cache storage
                    VodSlideshowDataAdapter.add(vodSlideshowItem);

                    // this slideshow vod finished caching.. still exists on
                    // remote storage.. don't remove
                    vodSlideshowVodIds.remove(Integer.valueOf(vodSlideshowItem.vodId));

                } catch (Exception e) {
                    Helper.logError("unable to get vod slideshow item", e);
                }

            }

            // The ids left are cached items absent from the response; for example cached [5, 7, 9]
            // with a response holding 7 and 9 leaves [5], which is deleted here.
            if (!vodSlideshowVodIds.isEmpty()) {
                for (Integer vodIdToDelete : vodSlideshowVodIds) {
                    // remove the slideshow item from cached storage
                    Helper.log("deleting vod slideshow item " + vodIdToDelete);
                    VodSlideshowDataAdapter.delete(vodIdToDelete);
                }
            }

        }

    }

    /**
     * Mirrors the server's continue-watching list into VodContinueWatchingDataAdapter with the
     * same add-then-sweep steps as the slideshow sync; each item keeps its response index as its
     * position and carries its pause_sec value.
     */
    private void getVodContinueWatchingData() {
        // get the Vod continue watching data
        JSONArray jsonArray = jsonApi.read(ApiMethod.vod, "continue", null);

        Helper.log("getVodContinueWathhingData: " + jsonArray);

        // A null array leaves the cached continue-watching list untouched; an empty one makes the
        // sweep below delete every cached item.
        if (jsonArray != null) {

            // all continue watching vod ids currently cached locally
            List<Integer> vodContinueWatchingVodIds = VodContinueWatchingDataAdapter.getAllItems();

            for (int i = 0; i < jsonArray.length(); i++) {

                // A malformed item is logged and skipped, and because its id is never removed from
                // the list, any cached copy of it is deleted below.
                try {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // 0_id,1pause_sec,2name,3description,4director,5actors,6s_image,7b_image,8url,9price
                    // 10rating,11duration,12production_year,13playtime
                    int vodId = jsonObject.getInt("vod_id");
                    int pause_sec = jsonObject.getInt("pause_sec");
                    String name = jsonObject.getString("name");
                    String description = jsonObject.getString("description");
                    String director = jsonObject.getString("director");
                    String actors = jsonObject.getString("actors");
                    String s_image = jsonObject.getString("s_image");
                    String b_image = jsonObject.getString("b_image");
                    String url = jsonObject.getString("url");
                    double price = jsonObject.getDouble("price");
                    String rating = jsonObject.getString("rating");
                    String duration = jsonObject.getString("duration");
                    String production_year = jsonObject.getString("production_year");
                    // playtime is the only optional field here: a missing key gives 0 instead of
                    // throwing, while a missing key for any other field drops the item.
                    int playtime = (jsonObject.has("playtime")) ? jsonObject.getInt("playtime") : 0;
                    String quality = jsonObject.getString("quality");

                    // Continue watching items
                    VodContinueWatchingItem vodContinueWatchingItem = new VodContinueWatchingItem(vodId,
                            pause_sec,
                            name,
                            description,
                            director,
                            actors,
                            s_image,
                            b_image,
                            url,
                            price,
                            rating,
                            duration,
                            production_year,
                            playtime,
                            quality,
                            i
                    );

                    // local cache storage
                    VodContinueWatchingDataAdapter.add(vodContinueWatchingItem);

                    // this vod item finished caching.. still exists on
                    // remote storage.. don't remove
                    vodContinueWatchingVodIds.remove(Integer.valueOf(vodContinueWatchingItem.vodId));

                } catch (Exception e) {
                    Helper.logError("unable to get vod continue watching item", e);
                }

            }

            // Deletes each cached id the response did not contain, one adapter call per id.
            if (!vodContinueWatchingVodIds.isEmpty()) {
                for (Integer vodIdToDelete : vodContinueWatchingVodIds) {
                    Helper.log("deleting vod continue watching item " + vodIdToDelete);
                    VodContinueWatchingDataAdapter.delete(vodIdToDelete);
                }
            }

        }

    }

    /**
     * Syncs the category tree: each category from pkg_subpkg_vod is stored and its vods refreshed
     * through getVodsForCategory, then its arr_subpkg entries are stored and refreshed through
     * getVodsForSubCategory. Stale sub-categories are deleted per category inside the loop; stale
     * categories are deleted once after it.
     */
    private void updateVodCategoryAndSubCategory() {

        JSONArray jsonArray = jsonApi.read(ApiMethod.pkg_subpkg_vod);

        // A null array skips everything, so no category, sub-category or vod is deleted on a null
        // response.
        if (jsonArray != null) {

            // for all vodCats still in cached storage locally
            List<Integer> categoryIdsToDelete = VodCategoryDataAdapter.getExistingVodCategoriesIds();

            for (int index = 0; index < jsonArray.length(); index++) {

                // One try covers the whole category including its sub-category loop, which has no
                // try of its own: a missing arr_subpkg key or one malformed sub-category aborts
                // the rest of that category's sub-categories and skips their deletion step, though
                // the category itself was already stored and kept.
                try {

                    JSONObject jsonObject = jsonArray.getJSONObject(index);

                    //restore vodCat from remote data object
                    VodCategory vodCategory = new VodCategory(jsonObject.getInt("pkg_id"),
                            jsonObject.getString("name"),
                            jsonObject.getString("description"));

                    //store the category in local cached storage
                    VodCategoryDataAdapter.add(vodCategory);

                    //this vod cat is updated, remove from deletion list (if exists)
                    categoryIdsToDelete.remove(Integer.valueOf(vodCategory.pkgId));

                    //update all vods for category
                    getVodsForCategory(vodCategory.pkgId);

                    // get all vod sub categories from cached storage
                    List<Integer> vodSubCategoryIdsToDelete = VodSubCategoryDataAdapter.getExistingVodSubCategoriesIds(vodCategory.pkgId);

                    // get all sub categories associated with the category
                    JSONArray vodSubCategoriesJsonArray = jsonObject.getJSONArray("arr_subpkg");

                    // With an empty arr_subpkg the loop is skipped and every cached sub-category
                    // of this category is deleted below.
                    if (vodSubCategoriesJsonArray != null && vodSubCategoriesJsonArray.length() > 0) {
                        for (int sci = 0; sci < vodSubCategoriesJsonArray.length(); sci++) {

                            // Sub-categories are processed in response order, each stored under
                            // the current category's pkgId before its vods are fetched.
                            JSONObject vodSubCategoryJsonObject = vodSubCategoriesJsonArray.getJSONObject(sci);

                            // restore the vod sub category from remote data object
                            VodSubCategory vodSubCategory = new VodSubCategory(vodSubCategoryJsonObject.getInt("subpkg_id"),
                                    vodSubCategoryJsonObject.getString("name"),
                                    vodSubCategoryJsonObject.getString("description"),
                                    vodCategory.pkgId);

                            // add the sub category associated with the category
                            VodSubCategoryDataAdapter.add(vodSubCategory);

                            // don't delete.. vod sub cat alive host storage
                            vodSubCategoryIdsToDelete.remove(Integer.valueOf(vodSubCategory.subPkgId));

                            //try to update all the vods for the sub category in the local cached storage
                            getVodsForSubCategory(vodSubCategory.subPkgId, vodCategory.pkgId);

                        }
                    }

                    // delete sub categories not alive anymore
                    if (!vodSubCategoryIdsToDelete.isEmpty()) {
                        // Deletion is keyed by both the sub-category id and this category's pkgId,
                        // matching the per-category id list it was drawn from.
                        for (Integer vscidToDelete : vodSubCategoryIdsToDelete) {
                            Helper.log("deleting sub category " + vscidToDelete + " for category " + vodCategory.pkgId);
                            VodSubCategoryDataAdapter.delete(vscidToDelete, vodCategory.pkgId);
                        }
                    }

                } catch (Exception e) {
                    Helper.logError("unable to get vod category", e);
                }

            }

            // free all remaining categories in local cached storage
            if (!categoryIdsToDelete.isEmpty()) {
                // Runs only after every returned category was processed, so a category is deleted
                // only when no parsed response entry carried its pkg_id.
                for (Integer cidToDelete : categoryIdsToDelete) {
                    // remove the category for the vod from cached storage
                    Helper.log("deleting category " + cidToDelete);
                    VodCategoryDataAdapter.delete(cidToDelete);
                }
            }

        }

    }

    /**
     * Syncs the flat list of smart categories from smtpkg_vod: each is stored with its id and name
     * and its vods refreshed through getVodsForSmartCategory, then cached smart categories the
     * response lacks are deleted.
     */
    private void updateVodSmartCategory() {

        // get all vod smart categories
        JSONArray jsonArray = jsonApi.read(ApiMethod.smtpkg_vod);

        // A null array leaves the cached smart categories untouched; an empty array deletes all of
        // them.
        if (jsonArray != null) {

            // for all smart cats still in cached storage
            List<Integer> smartCategoryIdsToDelete = VodSmartCategoryDataAdapter.getExistingVodSmartCategoriesIds();

            for (int i = 0; i < jsonArray.length(); i++) {

                // A smart category that fails to parse keeps its id in the deletion list, so its
                // cached copy is removed after the loop.
                try {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // restore the vod smart category from remote data object
                    VodSmartCategory vodSmartCategory = new VodSmartCategory(jsonObject.getInt("smtpkg_id"),
                            jsonObject.getString("name"));

                    // store the smart category in local cached storage
                    VodSmartCategoryDataAdapter.add(vodSmartCategory);

                    // don't delete from cache
                    smartCategoryIdsToDelete.remove(Integer.valueOf(vodSmartCategory.smtPkgId));

                    // try to update all vod for smart cat in cached storage
                    getVodsForSmartCategory(vodSmartCategory.smtPkgId);

                } catch (Exception e) {
                    Helper.logError("unable to get vod smart category", e);
                }

            }

            // remove all vod smart categories that not exists anymore on remote host storage
            if (!smartCategoryIdsToDelete.isEmpty()) {
                // Each leftover id is deleted separately through
                // VodSmartCategoryDataAdapter.delete.
                for (Integer sci : smartCategoryIdsToDelete) {
                    // remove the category for the vod
                    Helper.log("deleting category " + sci);
                    VodSmartCategoryDataAdapter.delete(sci);
                }
            }

        }

    }

    /**
     * Fetches vods for one category and reconciles its cached vod list. Only page 1 is requested,
     * so if the server pages its results, vods cached for this category that sit on later pages
     * stay in the deletion list and are removed.
     */
    private void getVodsForCategory(int categoryId) {
        // A key-only VodCategory carrying just the id, with null name and description, used to
        // look up and link vods in the adapters.
        VodCategory vodCat = new VodCategory(categoryId, null, null);

        Bundle data = new Bundle();
        // Bundle values are strings, so the id is sent as its decimal text, e.g. 12 becomes "12".
        data.putString("pkg_id", String.valueOf(categoryId));
        data.putString("page", "1"); // first page

        JSONArray vodsArray = jsonApi.read(ApiMethod.pkg_vod_channel, data);

        // A null array skips the sync, leaving this category's cached vods and VodStorage
        // unchanged.
        if (vodsArray != null) {

            Helper.log("cat vods response for cat id " + categoryId + " response: " + vodsArray.toString());

            //get all vod IDs from local catched storage
            List<Integer> vodIdsToDelete = VodCategoryDataAdapter.getAllVodIdsForCategory(vodCat);

            //all vods fetched for current category
            List<Vod> vods = new ArrayList<>();

            // Parsed vods are also collected in vods and handed to VodStorage.saveVods after the
            // loop, a step the sub-category and smart-category syncs do not have; an item that
            // fails to parse is absent from that list.
            for (int i = 0; i < vodsArray.length(); i++) {

                // Each vod is parsed and stored inside its own try, so one malformed entry is
                // logged and skipped while the rest continue.
                try {

                    JSONObject jsonObject = vodsArray.getJSONObject(i);

                    // img_1080
                    Img_1080 img_1080 = null;
                    if(jsonObject.has("img_1080")) {
                        JSONObject img_1080_json_obj = jsonObject.getJSONObject("img_1080");
                        if (img_1080_json_obj != null) {
                            // slideshow, poster, playscreen
                            String _1080_poster = img_1080_json_obj.getString("poster");
                            String _1080_slideshow = img_1080_json_obj.getString("slideshow");
                            String _1080_playscreen = img_1080_json_obj.getString("playscreen");
                            img_1080 = new Img_1080(_1080_slideshow, _1080_poster, _1080_playscreen);
                        }
                    }

                    // img_720
                    Img_720 img_720 = null;
                    if(jsonObject.has("img_720")) {
                        JSONObject img_720_json_obj = jsonObject.getJSONObject("img_720");
                        if (img_720_json_obj != null) {
                            // slideshow, poster, playscreen
                            String _720_poster = img_720_json_obj.getString("poster");
                            String _720_slideshow = img_720_json_obj.getString("slideshow");
                            String _720_playscreen = img_720_json_obj.getString("playscreen");
                            img_720 = new Img_720(_720_slideshow, _720_poster, _720_playscreen);
                        }
                    }

                    Integer vodId = jsonObject.getInt("vod_id");
                    String name = jsonObject.getString("name");
                    String description = jsonObject.getString("description");
                    String director = jsonObject.getString("director");
                    String actors = jsonObject.getString("actors");

                    String production_year = jsonObject.getString("production_year");
                    String duration = jsonObject.getString("duration");
                    String quality = jsonObject.getString("quality");
                    String rating = jsonObject.getString("rating");
                    String bImage = jsonObject.getString("b_image");
                    String sImage = jsonObject.getString("s_image");
                    double price = jsonObject.getDouble("price");
                    // expiry is required for category vods; a missing key throws and drops the
                    // item, unlike the slideshow and continue-watching records, which have no
                    // expiry.
                    String expiry = jsonObject.getString("expiry");
                    String url = jsonObject.getString("url");
                    // With isCategorized true, the three flags passed after categoryId are true,
                    // false, false; the sub-category and smart-category syncs pass false, true,
                    // false and false, false, true, so each source sets exactly one.
                    boolean isCategorized =  true;

                    Vod vod = new Vod(vodId, name, description, director, actors, production_year, duration,
                            quality, rating, bImage, sImage, price, expiry, url, categoryId, isCategorized,
                            !isCategorized, false, i, img_720, img_1080 );

                    Helper.log("VIDEO ON DEMAND CAT: " + vod);

                    // add the vod for category
                    VodDataAdapter.addForCategory(vod, vodCat);

                    //save vod for later
                    vods.add(vod);

                    //vod is updated, remove from local catched categories list
                    vodIdsToDelete.remove(vod.vodId);

                } catch (Exception e) {
                    Helper.logError("error getting vod for category", e);
                }

            }

            //save the fetched vods
            VodStorage.saveVods(vods);

            // Leftover ids are handed to VodDataAdapter.deleteAll in a single call rather than one
            // delete per id.
            if (!vodIdsToDelete.isEmpty()) {
                //vods no longer returned by the server, delete them from the local cache
                VodDataAdapter.deleteAll(vodIdsToDelete);
            }

        }

    }

    /**
     * Same steps as getVodsForCategory for one sub-category, with no VodStorage save; the key-only
     * VodSubCategory also carries the parent categoryId, so the adapters can tell sub-categories
     * of different categories apart.
     */
    private void getVodsForSubCategory(int subCategoryId, int categoryId) {
        VodSubCategory vodSubCat = new VodSubCategory(subCategoryId, null, null, categoryId);

        Bundle data = new Bundle();
        // Sent as the subpkg_id parameter, again only for page 1.
        data.putString("subpkg_id", String.valueOf(subCategoryId));
        data.putString("page", "1"); // first page

        JSONArray vodsArray = jsonApi.read(ApiMethod.subpkg_vod_channel, data);

        // A null array leaves this sub-category's cached vods unchanged; an empty one deletes all
        // of them.
        if (vodsArray != null) {

            Helper.log("sub cat vods response for cat id " + subCategoryId + " response: " + vodsArray.toString());

            //get all the existing vod ids for the sub category
            List<Integer> vodIdsToDelete = VodSubCategoryDataAdapter.getAllVodIdsForSubCategory(vodSubCat);

            // Each item's index in the response is stored with the vod as its position.
            for (int i = 0; i < vodsArray.length(); i++) {

                try {

                    JSONObject jsonObject = vodsArray.getJSONObject(i);

                    // img_1080
                    Img_1080 img_1080 = null;
                    if(jsonObject.has("img_1080")) {
                        JSONObject img_1080_json_obj = jsonObject.getJSONObject("img_1080");
                        if (img_1080_json_obj != null) {
                            // slideshow, poster, playscreen
                            String _1080_poster = img_1080_json_obj.getString("poster");
                            String _1080_slideshow = img_1080_json_obj.getString("slideshow");
                            String _1080_playscreen = img_1080_json_obj.getString("playscreen");
                            img_1080 = new Img_1080(_1080_slideshow, _1080_poster, _1080_playscreen);
                        }
                    }

                    // img_720
                    Img_720 img_720 = null;
                    if(jsonObject.has("img_720")) {
                        JSONObject img_720_json_obj = jsonObject.getJSONObject("img_720");
                        if (img_720_json_obj != null) {
                            // slideshow, poster, playscreen
                            String _720_poster = img_720_json_obj.getString("poster");
                            String _720_slideshow = img_720_json_obj.getString("slideshow");
                            String _720_playscreen = img_720_json_obj.getString("playscreen");
                            img_720 = new Img_720(_720_slideshow, _720_poster, _720_playscreen);
                        }
                    }

                    Integer vodId = jsonObject.getInt("vod_id");
                    String name = jsonObject.getString("name");
                    String description = jsonObject.getString("description");
                    String director = jsonObject.getString("director");
                    String actors = jsonObject.getString("actors");
                    String production_year = jsonObject.getString("production_year");
                    String duration = jsonObject.getString("duration");
                    String quality = jsonObject.getString("quality");
                    String rating = jsonObject.getString("rating");
                    String bImage = jsonObject.getString("b_image");
                    String sImage = jsonObject.getString("s_image");
                    double price = jsonObject.getDouble("price");
                    String expiry = jsonObject.getString("expiry");
                    String url = jsonObject.getString("url");
                    boolean isCategorized =  true;

                    // The owning id passed here is the sub-category id, not the parent category
                    // id, and only the second of the three flags is true.
                    Vod vod = new Vod(vodId, name, description, director, actors, production_year, duration,
                            quality, rating, bImage, sImage, price, expiry, url, subCategoryId, !isCategorized,
                            isCategorized, false, i, img_720, img_1080 );

                    // add the vod for sub category
                    VodDataAdapter.addForSubCategory(vod, vodSubCat);

                    //vod is updated, remove from catched list
                    vodIdsToDelete.remove(vod.vodId);

                } catch (Exception e) {
                    Helper.logError("error getting vod for subcategory", e);
                }

            }

            // Vods cached for this sub-category but absent from the response are removed in one
            // deleteAll call.
            if (!vodIdsToDelete.isEmpty()) {
                //vods no longer returned by the server, delete them from the local cache
                VodDataAdapter.deleteAll(vodIdsToDelete);
            }

        }

    }

    /**
     * Same steps as getVodsForCategory for one smart category, with no VodStorage save; the
     * key-only VodSmartCategory has a null name.
     */
    private void getVodsForSmartCategory(int smartCategoryId) {
        VodSmartCategory vodSmartCategory = new VodSmartCategory(smartCategoryId, null);

        Bundle data = new Bundle();
        // Sent as the smtpkg_id parameter, again only for page 1.
        data.putString("smtpkg_id", String.valueOf(smartCategoryId));
        data.putString("page", "1"); // first page

        JSONArray vodsArray = jsonApi.read(ApiMethod.smtpkg_vod_channel, data);

        // A null array leaves this smart category's cached vods unchanged; an empty one deletes
        // all of them.
        if (vodsArray != null) {

            Helper.log("smart cat vods response for cat id " + smartCategoryId + " response: " + vodsArray.toString());

            //get all the existing vod ids for the smart category
            List<Integer> vodIdsToDelete = VodSmartCategoryDataAdapter.getAllVodIdsForSmartCategory(vodSmartCategory);

            for (int i = 0; i < vodsArray.length(); i++) {

                // A malformed vod is logged and skipped, and its id stays in vodIdsToDelete, so a
                // cached copy is deleted below.
                try {

                    JSONObject jsonObject = vodsArray.getJSONObject(i);

                    // img_1080
                    Img_1080 img_1080 = null;
                    if(jsonObject.has("img_1080")) {
                        JSONObject img_1080_json_obj = jsonObject.getJSONObject("img_1080");
                        if (img_1080_json_obj != null) {
                            // slideshow, poster, playscreen
                            String _1080_poster = img_1080_json_obj.getString("poster");
                            String _1080_slideshow = img_1080_json_obj.getString("slideshow");
                            String _1080_playscreen = img_1080_json_obj.getString("playscreen");
                            img_1080 = new Img_1080(_1080_slideshow, _1080_poster, _1080_playscreen);
                        }
                    }

                    // img_720
                    Img_720 img_720 = null;
                    if(jsonObject.has("img_720")) {
                        JSONObject img_720_json_obj = jsonObject.getJSONObject("img_720");
                        if (img_720_json_obj != null) {
                            // slideshow, poster, playscreen
                            String _720_poster = img_720_json_obj.getString("poster");
                            String _720_slideshow = img_720_json_obj.getString("slideshow");
                            String _720_playscreen = img_720_json_obj.getString("playscreen");
                            img_720 = new Img_720(_720_slideshow, _720_poster, _720_playscreen);
                        }
                    }

                    Integer vodId = jsonObject.getInt("vod_id");
                    String name = jsonObject.getString("name");
                    String description = jsonObject.getString("description");
                    String director = jsonObject.getString("director");
                    String actors = jsonObject.getString("actors");
                    String production_year = jsonObject.getString("production_year");
                    String duration = jsonObject.getString("duration");
                    String quality = jsonObject.getString("quality");
                    String rating = jsonObject.getString("rating");
                    String bImage = jsonObject.getString("b_image");
                    String sImage = jsonObject.getString("s_image");
                    double price = jsonObject.getDouble("price");
                    String expiry = jsonObject.getString("expiry");
                    String url = jsonObject.getString("url");
                    boolean isCategorized =  true;

                    // Both category flags are false and the third flag is true, marking these as
                    // smart-category vods owned by smartCategoryId.
                    Vod vod = new Vod(vodId, name, description, director, actors, production_year, duration,
                            quality, rating, bImage, sImage, price, expiry, url, smartCategoryId, !isCategorized,
                            !isCategorized, true, i, img_720, img_1080 );

                    // add the vod for smart category
                    VodDataAdapter.addForSmartCategory(vod, vodSmartCategory);

                    //vod is updated, remove from cached list
                    vodIdsToDelete.remove(vod.vodId);

                } catch (Exception e) {
                    Helper.logError("error getting vod for subcategory", e);
                }

            }

            // Vods cached for this smart category but absent from the response are removed in one
            // deleteAll call.
            if (!vodIdsToDelete.isEmpty()) {
                //vods no longer returned by the server, delete them from the local cache
                VodDataAdapter.deleteAll(vodIdsToDelete);
            }

        }

    }

}
