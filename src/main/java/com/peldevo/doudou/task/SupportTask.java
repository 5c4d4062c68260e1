/*
 * Sends a support or unsupport vote for an item or a comment to the server on a background thread,
 * then reports the outcome to a listener on the UI thread. The constructor stores the target id,
 * the target type and the unsupport flag. doInBackground builds the request parameters from them
 * and turns the boolean "result" field of the JSON reply into the task's result. onPostExecute
 * then calls either onSuccess or onFail. Any exception raised while calling or parsing counts as a
 * failure.
 */
package com.peldevo.doudou.task;

import android.os.AsyncTask;

import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.model.Comment;
import com.peldevo.doudou.model.User;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportTask extends AsyncTask<String, Integer, Boolean> implements Serializable{

	private static final long serialVersionUID = 1817770741694022455L;
	/**
	 * Holds either an item id or a comment id, and type decides which request key it is sent
	 * under.
	 */
	private String mItemID = "";
    private LoadFinishListener mSuccessListener;
	private int type;
	/**
	 * Sent unchanged as the decimal string of the "unsupport" parameter.
	 */
	private int isUnSpport;
    
    public SupportTask(String itemID, int type,int isUnSpport, LoadFinishListener onSuccessLoaded) {
        this.mItemID = itemID;
        this.setType(type);
        mSuccessListener = onSuccessLoaded;
        this.setIsUnSpport(isUnSpport);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Starts false, so an empty reply, a false "result" and any caught exception all end as
        // failure.
        Boolean isLoadSuccess = false;
        try {
        	String url = "http://api.picapp.example/i/items/support.json";
            Map<String, String> paramMap = new HashMap<String, String>();
            // SUPPORT_ITEM supports an item, any other type supports a comment
            if(this.getType() == Constants.SUPPORT_ITEM) {
            	paramMap.put("itemid", mItemID);
            }else {
            	paramMap.put("commentid", mItemID);
            }
            
            // The type is sent as its own parameter as well, even though it already chose the id
            // key.
            paramMap.put("type",String.valueOf(this.getType()));
            paramMap.put("unsupport", String.valueOf(this.getIsUnSpport()));
            
        	String result = HttpClient.callAPI(url, paramMap);
        	// An empty reply skips parsing. A null reply throws at equals and lands in the catch
        	// below.
        	if (!result.equals("")) {
        		JSONObject obj = new JSONObject(result);
        		// getBoolean throws JSONException when "result" is missing or is not a boolean,
        		// and that also ends as failure.
        		if(obj.getBoolean("result")) {
        			isLoadSuccess = true;
        		}
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLoadSuccess;
    }
    
    /**
     * Builds a Comment from one JSON object. A missing "time" or "like_num" becomes 0 through
     * optInt, but a missing "user" object throws JSONException to the caller.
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
        // doInBackground always returns a non-null Boolean, so this unboxing cannot fail. The
        // listener passed to the constructor must not be null.
        if(result) {
            mSuccessListener.onSuccess();
        } else {
            mSuccessListener.onFail();
        }
    }

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIsUnSpport() {
		return isUnSpport;
	}

	public void setIsUnSpport(int isUnSpport) {
		this.isUnSpport = isUnSpport;
	}
    

}
