/*
 * Fetches the ad list in the background and stores it on the App singleton, reporting to no
 * listener. The reply must be a JSON object holding an itemlist array, and each entry in that
 * array becomes an Item.
 */
package com.peldevo.doudou.task;

import android.os.AsyncTask;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetADTask extends AsyncTask<String, Integer, Boolean> {
	
	private App mApp;
	
	public GetADTask() {
		mApp = App.getInstance();
	}
    
    @Override
    protected Boolean doInBackground(String... params) {
    	
        Boolean isLoadSuccess = false;
        try {
        	String url = "http://api.feedapp.example/i/views/getads.json";
        	
        	Map<String, String> paramMap = new HashMap<String, String> ();
        	
        	String json = HttpClient.callAPI(url, paramMap);
        	
        	ArrayList<Item> newitemList = new ArrayList<Item>();
    		
    		JSONArray jsonArray = new JSONObject(json).getJSONArray("itemlist");
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject itemJson = jsonArray.getJSONObject(i);
				Item item = new Item(itemJson);
				newitemList.add(item);
			}
			// The new list reaches the App only after every entry has parsed, so any parse failure
			// leaves the previous ad list in place.
			isLoadSuccess = true;
			App.getInstance().setAdList(newitemList);
        } catch (Exception e) {
            e.printStackTrace();
            isLoadSuccess = false;
        }

        return isLoadSuccess;
    }
    
    /**
     * This does nothing, so the Boolean result is dropped and the outcome shows only through the
     * App's ad list.
     */
    @Override
    protected void onPostExecute(Boolean result) {
    }
}
