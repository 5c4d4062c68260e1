/*
 * Loads one page of items for a Section in the background, hands the raw reply to the Section to
 * parse, then notifies a LoadFinishListener. The request carries the section type's value, the tag
 * ID for tag sections and a first-run flag from the App. In more mode it also carries the
 * Section's next index as maxid. parseSectionItemList receives the mode as well, so merging or
 * replacing happens inside Section, on the worker thread, before the callback fires.
 */
package com.peldevo.doudou.task;

import android.os.AsyncTask;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.model.SectionType;
import com.peldevo.doudou.util.Constants;

import java.util.HashMap;
import java.util.Map;

public class LoadSectionDataTask extends AsyncTask<String, Integer, Boolean> {
	
	private LoadFinishListener	mSuccessListener;
	
	private Section mSection;
	private int mode;
	private App mApp;
	
	public LoadSectionDataTask(Section section,int mode, LoadFinishListener onSuccessLoaded) {
		mSection = section;
		mSuccessListener = onSuccessLoaded;
		this.mode = mode;
		mApp = App.getInstance();
	}
    
    @Override
    protected Boolean doInBackground(String... params) {
    	
        Boolean isLoadSuccess = false;
        try {
        	String url = "http://api.feedapp.example/i/items/getlist.json";
            
            Map<String, String> paramMap = new HashMap<String, String> ();
            
            paramMap.put("type", String.valueOf(mSection.getSectionType().getValue()));
            
            if(mSection.getSectionType() == SectionType.TAG){
            	paramMap.put("tagid", mSection.getTagID());
            }
            
            if(App.getInstance().isFirstRun()){
            	paramMap.put("isfirst", "1");
            }
            
            if (mode == Constants.MODE_MORE)
        	{
        		// A more request with no next index fails at once, without a network call, so
        		// onFail fires.
        		if (mSection.getNextIndex() == null)
        		{
        			return false;
        		}
        		paramMap.put("maxid", mSection.getNextIndex());
        	}
            
            String json = HttpClient.callAPI(url, paramMap);
        	
        	mSection.parseSectionItemList(json, mode);
        	isLoadSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isLoadSuccess = false;
        }

        return isLoadSuccess;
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
