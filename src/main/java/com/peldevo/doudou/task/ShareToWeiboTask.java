/*
 * Reports the share of one item to the server in the background and passes the outcome to a
 * LoadFinishListener. The request always sends a fixed snstype along with the stored secret and
 * item ID. Success needs a non-empty reply whose JSON result field is true. The type and
 * isUnSpport fields are reached only through their getters and setters and never enter the
 * request.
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

/**
 * 分享数据上报
 *
 */
public class ShareToWeiboTask extends AsyncTask<String, Integer, Boolean> {

	private LoadFinishListener mSuccessListener;
	private String mItemID;
	private String tokenSecret;
	private int type;
	private int isUnSpport;

	public ShareToWeiboTask(String itemID, String secret,
			LoadFinishListener onSuccessLoaded) {
		mItemID = itemID;
		tokenSecret = secret;
		setType(type);
		mSuccessListener = onSuccessLoaded;
		setIsUnSpport(isUnSpport);
	}

	@Override
	protected Boolean doInBackground(String... params) {

		Boolean isLoadSuccess = false;
		try {
			String url = "https://api.feedapp.example/i/views/sharedata.json";
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("snstype", "1");
			paramMap.put("secret", tokenSecret);
			paramMap.put("itemid", mItemID);

			String result = HttpClient.callAPI(url, paramMap);
			// An empty reply is a failure. Bad JSON or a missing result key throws, and the catch
			// turns that into false.
			if (!result.equals("")) {
				JSONObject json = new JSONObject(result);

				if (json.getBoolean("result")) {
					isLoadSuccess = true;
				} else {
					isLoadSuccess = false;
				}
			} else {
				isLoadSuccess = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isLoadSuccess = false;
		}

		return isLoadSuccess;
	}

	/**
	 * Builds a Comment from one JSON object. The user object is required and throws if absent,
	 * while time and like_num fall back to 0 through optInt.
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
		// AsyncTask runs this on the UI thread after doInBackground returns, so listener code may
		// touch views.
		if (result) {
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
