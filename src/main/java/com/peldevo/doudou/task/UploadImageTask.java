/*
 * Uploads JPEG bytes together with a title and an optional tag name as a multipart request on a
 * background thread, then reports success or failure to a listener on the UI thread.
 * doInBackground URL-encodes the text fields, makes up a file name and posts the bytes under the
 * "picture" field. It then reads the boolean "result" from the JSON reply, and onPostExecute
 * passes it on to onSuccess or onFail. An exception at any step counts as failure.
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

public class UploadImageTask extends AsyncTask<String, Integer, Boolean> {

    private String title;
    private byte[] imageData;
	private String tagname;
	private LoadFinishListener mSuccessListener;
    
    public UploadImageTask(String title, byte[] data, String tagname, LoadFinishListener onSuccessLoaded) {
        this.title = title;
        this.imageData = data;
        this.tagname = tagname;
        mSuccessListener = onSuccessLoaded;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean isLoadSuccess = false;
        try {
        	String url = "http://api.picapp.example/i/items/additem.json";
        	
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("title", StringUtils.encodeURL(title));
            
            // A null or empty tag name leaves the "tagname" parameter out of the request entirely.
            if (tagname != null && tagname.length() > 0) {
            	paramMap.put("tagname", StringUtils.encodeURL(tagname));
            }
            
            // The name is the current milliseconds plus a random int from 0 to 99. For example,
            // 1700 plus 42 gives "1742.jpg".
            String filename = String.valueOf(System.currentTimeMillis() + (int)(100 * Math.random()))+".jpg";
            String result = HttpClient.callAPIByUpload(url, paramMap, "picture", imageData, filename, "image/jpeg");
            // Success is what the server says in "result", as for the other tasks.
        	isLoadSuccess = new JSONObject(result).getBoolean("result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLoadSuccess;
    }
    
    /**
     * A missing "time" or "like_num" becomes 0, but a missing "user" object throws JSONException
     * to the caller.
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
        // isLoadSuccess is never null, so unboxing here cannot throw.
        if(result) {
            mSuccessListener.onSuccess();
        } else {
            mSuccessListener.onFail();
        }
    }
    

}
