/*
 * Builds the VOD catalogue from several server lists and stores it in one go. execute reads the
 * category and smart-category lists, walks each category and sub-category in turn, and calls
 * readVods for each one. All these calls fill one shared map of vods keyed by id, so a vod listed
 * in several categories becomes a single Vod that carries a CatRef for each category. Categories
 * are stored only after every read has succeeded, and vods are stored only when that store reports
 * success.
 */
package com.brametor.utils.task;

import android.os.Bundle;
import android.util.Log;

import com.brametor.business.JsonClient;
import com.brametor.business.JsonClient.ApiMethod;
import com.brametor.database.VodService;
import com.brametor.domain.Img_1080;
import com.brametor.domain.Img_720;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the whole VOD catalogue (categories with their sub-categories, smart categories, and the first page of
 * vods of each) and stores it through VodService. Blocking: it runs on the caller's background thread, and nothing
 * is stored unless every list arrived.
 */
public class VodUpdateHelper {

    public static String TAG = "VodUpdateHelper";

    public void execute() {
        JsonClient client = new JsonClient();
        List<Category> categories = new ArrayList<>();
        // A LinkedHashMap keeps each vod once, in the order it was first met, and the list built
        // from its values at the end follows that same order.
        Map<Integer, Vod> vods = new LinkedHashMap<>();

        try {
            // Both top-level lists are read before any per-category list, so if either one is
            // missing the run stops before any further request is made.
            JSONArray packages = client.read(ApiMethod.pkg_subpkg_vod);
            JSONArray smartPackages = client.read(ApiMethod.smtpkg_vod);
            if (packages == null || smartPackages == null) {
                Log.d(TAG, "categories not received");
                return;
            }

            // categories gets each top category followed at once by its sub-categories, and all
            // the smart categories come after them; parentId stays null except on sub-categories.
            for (int i = 0; i < packages.length(); i++) {
                JSONObject pkg = packages.getJSONObject(i);
                Category category = new Category();
                category.id = pkg.getInt("pkg_id");
                category.name = pkg.getString("name");
                category.description = pkg.getString("description");
                category.type = Category.Type.category;
                categories.add(category);
                // A false return means this category's vod list did not arrive, and returning here
                // drops everything read so far, including the categories already built.
                if (!readVods(client, ApiMethod.pkg_vod_channel, "pkg_id", category.id, vods))
                    return;

                // optJSONArray gives null when arr_subpkg is absent or is not an array, and the
                // loop's null test then skips the sub-categories.
                JSONArray subPackages = pkg.optJSONArray("arr_subpkg");
                for (int j = 0; subPackages != null && j < subPackages.length(); j++) {
                    JSONObject subPkg = subPackages.getJSONObject(j);
                    Category subCategory = new Category();
                    subCategory.id = subPkg.getInt("subpkg_id");
                    subCategory.parentId = category.id;
                    subCategory.name = subPkg.getString("name");
                    subCategory.description = subPkg.getString("description");
                    subCategory.type = Category.Type.sub_category;
                    categories.add(subCategory);
                    if (!readVods(client, ApiMethod.subpkg_vod_channel, "subpkg_id", subCategory.id, vods))
                        return;
                }
            }

            for (int i = 0; i < smartPackages.length(); i++) {
                JSONObject smartPkg = smartPackages.getJSONObject(i);
                Category smartCategory = new Category();
                smartCategory.id = smartPkg.getInt("smtpkg_id");
                // Smart categories carry no description and no parent, so both of those fields
                // stay null.
                smartCategory.name = smartPkg.getString("name");
                smartCategory.type = Category.Type.smart_category;
                categories.add(smartCategory);
                if (!readVods(client, ApiMethod.smtpkg_vod_channel, "smtpkg_id", smartCategory.id, vods))
                    return;
            }
        } catch (JSONException e) {
            // A missing or mistyped key in any category record ends the whole run here, whereas
            // readVods skips a bad vod record and goes on.
            Log.d(TAG, "categories unreadable: " + e);
            return;
        }

        // updateVods also takes the categories, and it runs only when updateCategories returned
        // true.
        if (VodService.updateCategories(categories))
            VodService.updateVods(new ArrayList<>(vods.values()), categories);
    }

    /**
     * Adds the first page of vods of one category to vods, each with a reference to the category in the server's
     * order; false when the list did not arrive.
     */
    private static boolean readVods(JsonClient client, ApiMethod method, String idName, int categoryId, Map<Integer, Vod> vods) {
        Bundle params = new Bundle();
        params.putString(idName, String.valueOf(categoryId));
        // Only page 1 is requested, so vods past the first page of a category never reach the
        // catalogue.
        params.putString("page", "1");
        JSONArray items = client.read(method, params);
        if (items == null) {
            Log.d(TAG, method.name() + " " + categoryId + " not received");
            return false;
        }

        // order is the item's index in the server list, and unreadable items are counted too. If
        // item 1 fails, the others get orders 0 and 2.
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);
                int vodId = item.getInt("vod_id");
                // A vod already met in an earlier category keeps the fields read there, and this
                // item only adds a CatRef. Example: vod 7 at index 0 of package 1 and at index 2
                // of sub-package 10 ends as one Vod with refs (1, 0) and (10, 2).
                Vod vod = vods.get(vodId);
                if (vod == null) {
                    vod = new Vod();
                    vod.id = vodId;
                    vod.name = item.getString("name");
                    vod.description = item.getString("description");
                    vod.director = item.getString("director");
                    vod.actors = item.getString("actors");
                    vod.productionYear = item.getString("production_year");
                    vod.duration = item.getString("duration");
                    vod.quality = item.getString("quality");
                    vod.rating = item.getString("rating");
                    vod.price = item.getDouble("price");
                    vod.expiry = item.getString("expiry");
                    vod.url = item.getString("url");
                    // Images are optional: without the key the field stays null. An image object
                    // that lacks any of its three strings throws, and then the whole vod is
                    // dropped.
                    if (item.has("img_1080")) {
                        JSONObject img = item.getJSONObject("img_1080");
                        vod.img_1080 = new Img_1080(img.getString("slideshow"), img.getString("poster"), img.getString("playscreen"));
                    }
                    if (item.has("img_720")) {
                        JSONObject img = item.getJSONObject("img_720");
                        vod.img_720 = new Img_720(img.getString("slideshow"), img.getString("poster"), img.getString("playscreen"));
                    }
                    // The vod goes into the map only after all its fields were read, so a record
                    // that throws midway leaves no half-filled Vod behind.
                    vods.put(vodId, vod);
                }
                CatRef catRef = new CatRef();
                catRef.id = categoryId;
                catRef.order = i;
                vod.categories.add(catRef);
            } catch (JSONException e) {
                Log.d(TAG, method.name() + " " + categoryId + ": vod " + i + " unreadable: " + e);
            }
        }
        return true;
    }

    /**
     * One entry of the category tree. The outer class fills its fields directly, so name and
     * description have getters only.
     */
    public static class Category {

        /**
         * Tells which server list the entry came from, and so which id key it carried.
         */
        public enum Type { category, sub_category, smart_category }

        private Integer id;
        private Integer parentId;
        private Type type;
        private String name;
        private String description;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public Integer getParentId() {
            return parentId;
        }

        public void setParentId(Integer parentId) {
            this.parentId = parentId;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }

    public static class Vod {

        private Integer id;
        private String name;
        private String description;
        private String director;
        private String actors;
        private String expiry;
        private String rating;
        private String duration;
        private String productionYear;
        private String url;
        private double price;
        private String quality;
        private Img_1080 img_1080;
        private Img_720 img_720;
        /**
         * Every vod in the map has at least one entry here, because its ref is added right after
         * the vod is put into the map.
         */
        private final List<CatRef> categories = new ArrayList<>();

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getDirector() {
            return director;
        }

        public String getActors() {
            return actors;
        }

        public String getExpiry() {
            return expiry;
        }

        public String getRating() {
            return rating;
        }

        public String getDuration() {
            return duration;
        }

        public String getProductionYear() {
            return productionYear;
        }

        public String getUrl() {
            return url;
        }

        public double getPrice() {
            return price;
        }

        public String getQuality() {
            return quality;
        }

        public Img_1080 getImg_1080() {
            return img_1080;
        }

        public Img_720 getImg_720() {
            return img_720;
        }

        public List<CatRef> getCategories() {
            return categories;
        }
    }

    /**
     * Links a vod to one category by the category's id and the vod's position in that category's
     * server list.
     */
    public static class CatRef {

        private Integer id;
        private int order;

        public Integer getId() {
            return id;
        }

        public int getOrder() {
            return order;
        }
    }
}
