/*
 * Fetches the list of tag sections in the background, builds a Section for each entry and stores
 * the whole list on the App, then notifies a LoadFinishListener. The reply must be a bare JSON
 * array, and parseSection maps each of its elements. The App list is replaced only after every
 * entry has parsed, so a failure part way leaves the earlier list unchanged.
 */
package com.peldevo.doudou.task;

import android.os.AsyncTask;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.model.SectionType;
import com.peldevo.doudou.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadSquareSectionTask extends AsyncTask<String, Integer, Boolean> {
	
	private LoadFinishListener	mSuccessListener;
	private App mApp;
	
	public LoadSquareSectionTask( LoadFinishListener onSuccessLoaded) {
		mSuccessListener = onSuccessLoaded;
		mApp = App.getInstance();
	}
    
    @Override
    protected Boolean doInBackground(String... params) {
    	
        Boolean isLoadSuccess = false;
        try {
        	String url = "http://api.feedapp.example/i/items/taglist.json";
        	
        	Map<String, String> paramMap = new HashMap<String, String> ();
        	
        	String json = HttpClient.callAPI(url, paramMap);
        	
			ArrayList<Section> sectionList = new ArrayList<Section>();
    		
    		JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject itemJson = jsonArray.getJSONObject(i);
				Section section = parseSection(itemJson);
				sectionList.add(section);
			}
			mApp.setSectionList(sectionList);
			isLoadSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isLoadSuccess = false;
        }

        return isLoadSuccess;
    }
    
    /**
     * Builds a Section from one tag object, always with type TAG, whatever the JSON holds. tag_id,
     * tag_name, prev_url and avatar go through StringUtils.getJsonString.
     */
    public Section parseSection(JSONObject json) throws JSONException {
    	
		Section section = new Section();
		section.setTagID(StringUtils.getJsonString(json, "tag_id"));
		section.setTagTitle(StringUtils.getJsonString(json, "tag_name"));
		section.setPreviewCover(StringUtils.getJsonString(json, "prev_url"));
		section.setCover(StringUtils.getJsonString(json, "avatar"));
		section.setSectionType(SectionType.TAG);
		// optInt yields 0 for a missing or non-numeric key, so such a section is not recommended.
		// Only a value of exactly 1 sets the flag.
		section.setRecommand(json.optInt("is_recommend") == 1);
		return section;
	}
    
    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            mSuccessListener.onSuccess();
        } else {
            mSuccessListener.onFail();
        }
    }
}
