/*
 * Merges a list of VOD entries into a JSON array kept under vods_list in the default shared
 * preferences, using Gson to read and write it.
 */
package com.brametor.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brametor.domain.Vod;
import com.brametor.player.main.AppGlobal;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VodStorage {

    public static void saveVods(List<Vod> vods) {
        try {
            // A null or empty list writes nothing.
            if (vods != null && !vods.isEmpty()) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
                List<Vod> vodsGlobal = new ArrayList<>(vods);
                String vodsList = sharedPreferences.getString("vods_list", "");
                boolean result = true;
                // With no stored list, whether empty or the text null, the incoming list is stored
                // as is, duplicates included.
                if(vodsList != null && !vodsList.isEmpty() && !vodsList.equals("null")) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Vod>>(){}.getType();
                    // Each incoming entry is appended only if no stored entry has the same name.
                    // Since appended entries join vodsGlobal, a later incoming entry with a
                    // repeated name is skipped too.
                    vodsGlobal = (List<Vod>)gson.fromJson(vodsList, type);
                    // checking if vod already exists
                    for (Vod vod : vods) {
                        result = true;
                        for (Vod vodCheck : vodsGlobal) {
                            if (vod.name.equals(vodCheck.name)) {
                                result = false;
                                break;
                            }
                        }
                        if(result) {
                            vodsGlobal.add(vod);
                        }
                    }
                }
                SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                Gson gson = new Gson();
                String jsonVodsList = gson.toJson(vodsGlobal);
                preferencesEditor.putString("vods_list", jsonVodsList);
                // commit writes synchronously. Any exception, such as malformed stored JSON, is
                // only logged and leaves the stored list unchanged.
                preferencesEditor.commit();
            }
        } catch (Exception ex) {
            Helper.log(ex.toString());
        }
    }
}
