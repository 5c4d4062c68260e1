/*
 * Sends a delete request for one item in the background and reports the outcome to a
 * LoadFinishListener on the UI thread. doInBackground posts the item ID with a fixed deltype to
 * the delete endpoint. The call counts as successful only when the reply is non-empty JSON whose
 * result field is true, and onPostExecute then calls onSuccess or onFail. The arguments passed to
 * execute are never read, so everything the request needs must be given to the constructor.
 */
package com.peldevo.doudou.task;

import android.os.AsyncTask;

import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.model.Comment;
import com.peldevo.doudou.model.User;
import com.peldevo.doudou.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTask extends AsyncTask<String, Integer, Boolean> {
	
	private LoadFinishListener	mSuccessListener;
	private String mItemID;
	
	public DeleteTask(String itemID,LoadFinishListener onSuccessLoaded ) {
		mItemID = itemID;
		mSuccessListener = onSuccessLoaded;
	}
    
    @Override
    protected Boolean doInBackground(String... params) {
    	
        Boolean isLoadSuccess = false;
        try {
        	String url = "http://api.feedapp.example/i/items/delpost.json";
            
            Map<String, String> paramMap = new HashMap<String, String> ();
            
            paramMap.put("itemid", mItemID);
            paramMap.put("deltype", "1");
            
            String result = HttpClient.callAPI(url, paramMap);
            // An empty reply counts as failure without parsing. Malformed JSON or a missing result
            // key throws instead, and the catch below also turns that into false.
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
    
    /**
     * Builds a Comment from one JSON object. A missing user object throws JSONException, while a
     * missing time or like_num becomes 0 through optInt.
     */
    public Comment parseComment(JSONObject json) throws JSONException {
    	
		Comment comment = new Comment();
		comment.setCommentID(StringUtils.getJsonString(json, "comment_id"));
		comment.setContent(StringUtils.getJsonString(json, "content"));
		comment.setCreateDate(json.optInt("time"));
		comment.setLikeNum(json.optInt("like_num"));
		comment.setUser(new User(json.getJSONObject("user")));
		comment.setNextIndex(StringUtils.getJsonString(json, "next_index"));
		return comment;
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
