/*
 * Fetches the vod_ad list through JsonClient on a background thread and converts the JSON array
 * into a list of VodBanner with Gson. The finished list is only logged under the class's simple
 * name.
 */
package com.brametor.utils.task;

import android.os.AsyncTask;
import android.util.Log;

import com.brametor.business.JsonClient;
import com.brametor.domain.VodBanner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONArray;

public class VodBannersTask extends AsyncTask<Void, Void, List<VodBanner>> {

	@Override
	protected List<VodBanner> doInBackground(Void... params) {
		JsonClient jsonClient = new JsonClient();
		JSONArray response = jsonClient.read(JsonClient.ApiMethod.vod_ad);
		// A null response yields a null result, which onPostExecute skips.
		if (response != null) {
			Gson gson = new Gson();
			return gson.fromJson(response.toString(), new TypeToken<List<VodBanner>>(){}.getType());
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(List<VodBanner> result) {
		super.onPostExecute(result);
		if (result != null) {
			Log.d(getClass().getSimpleName(), result.toString());
		}
	}

}
