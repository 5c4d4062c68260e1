/*
 * Loads one page of comments for an Item in the background, writes them into that Item, then
 * notifies a LoadFinishListener. The mode decides both the request and the write. In more mode,
 * the Item's comment next index is sent as maxid. The reply must be a bare JSON array, and
 * parseComment maps each element to a Comment. Refresh mode replaces the Item's list, while every
 * other mode appends to it. The Item is changed on the worker thread, before onPostExecute fires
 * the callback.
 */
package com.peldevo.doudou.task;

import android.os.AsyncTask;

import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.model.Comment;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.model.User;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadCommentListTask extends AsyncTask<String, Integer, Boolean> {
	
	private LoadFinishListener	mSuccessListener;
	
	private Item mItem;
	private int mode;
	
	public LoadCommentListTask(Item item,int mode, LoadFinishListener onSuccessLoaded) {
		mItem = item;
		this.mode = mode;
		mSuccessListener = onSuccessLoaded;
	}
    
    @Override
    protected Boolean doInBackground(String... params) {
    	
        Boolean isLoadSuccess = false;
        try {
        	String url = "http://api.feedapp.example/i/comments/commentslist.json";
            
            Map<String, String> paramMap = new HashMap<String, String> ();
            
            paramMap.put("itemid", mItem.getItemId());
            
        	if (mode == Constants.MODE_MORE)
        	{
        		// Without a next index there is no later page: a request without maxid would
        		// append the first page again.
        		if (mItem.getCommentNextIndex() == null)
        		{
        			return false;
        		}
        		paramMap.put("maxid", mItem.getCommentNextIndex());
        	}
        	
            String json = HttpClient.callAPI(url, paramMap);
    		ArrayList<Comment> commentList = new ArrayList<Comment>();
    		
    		JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject itemJson = jsonArray.getJSONObject(i);
				Comment comment = parseComment(itemJson);
				commentList.add(comment);
			}
			

			// Only refresh replaces the list. Every other mode, more included, appends with
			// addAll, which needs getCommentList to already hold a list, or the exception it
			// throws ends in onFail.
			if(mode == Constants.MODE_REFRESH)
			{
				mItem.setCommentList(commentList);
			}
			else
			{
				mItem.getCommentList().addAll(commentList);
			}
			isLoadSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isLoadSuccess = false;
        }

        return isLoadSuccess;
    }
    
    /**
     * Maps one comment object. The user object is required, since getJSONObject throws if it is
     * absent, while time and like_num default to 0.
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
