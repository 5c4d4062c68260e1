/*
 * Submits a free-text feedback message in the background and tells a LoadFinishListener whether
 * the server accepted it. The text is fixed at construction and sent as the content parameter, and
 * the arguments given to execute are not read. Success needs a non-empty reply whose JSON result
 * field is true, and onPostExecute calls onSuccess or onFail on the UI thread.
 */
package com.peldevo.doudou.task;

import android.os.AsyncTask;

import com.peldevo.doudou.http.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedBackTask extends AsyncTask<String, Integer, Boolean> {
	
	private LoadFinishListener	mSuccessListener;
	private String content;
	
	public FeedBackTask( String content,LoadFinishListener onSuccessLoaded) {
		this.content = content;
		mSuccessListener = onSuccessLoaded;
	}
    
    @Override
    protected Boolean doInBackground(String... params) {
    	
        Boolean isLoadSuccess = false;
        try {
        	 String url = "http://api.feedapp.example/i/users/feedback.json";
            
            Map<String, String> paramMap = new HashMap<String, String> ();
            
            paramMap.put("content", content);
            
            String result = HttpClient.callAPI(url, paramMap);
            // An empty reply means failure. Malformed JSON or a missing result key throws, and the
            // catch also returns false.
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
