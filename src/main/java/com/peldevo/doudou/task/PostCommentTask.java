/*
 * Posts a comment on an Item in the background and reports to a LoadFinishListener whether the
 * server's result flag was true. The item ID and the text both come from the constructor. The
 * Item's own comment list is not changed by this task.
 */
package com.peldevo.doudou.task;

import android.os.AsyncTask;

import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.model.Item;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PostCommentTask extends AsyncTask<String, Integer, Boolean> {
	
	private LoadFinishListener	mSuccessListener;
	private Item mItem;
	private String content;
	
	public PostCommentTask(Item item,String content, LoadFinishListener onSuccessLoaded) {
		mItem = item;
		this.content = content;
		mSuccessListener = onSuccessLoaded;
	}
    
    @Override
    protected Boolean doInBackground(String... params) {
    	
        Boolean isLoadSuccess = false;
        try {
        	String url = "http://api.feedapp.example/i/comments/comment.json";
        	
        	Map<String, String> paramMap = new HashMap<String, String> ();
        	
        	paramMap.put("itemid", mItem.getItemId());
        	paramMap.put("content", content);
        	
        	String result = HttpClient.callAPI(url, paramMap);
        	// An empty reply or a false result gives false directly. Unparsable JSON or a missing
        	// result key throws, and the catch turns that into false.
        	if(!result.equals("")){
        		JSONObject json = new JSONObject(result);
            	if(json.getBoolean("result")){
            		isLoadSuccess = true;
            	}else{
            		isLoadSuccess = false;
            	}
        	}else{
        		isLoadSuccess = false;
        	}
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
