/*
 * Loads one page of messages of a given type in the background and stores it in the App list that
 * matches that type, then notifies a LoadFinishListener. getMessageList and setMessageList map the
 * type field to one of three App lists, so reading the cursor, appending and replacing all use the
 * same list. In more mode, the last stored message's next index becomes maxid and the new page is
 * appended. In every other mode, the fetched page replaces the list. The reply must be a JSON
 * array, with one Message built per element.
 */
package com.peldevo.doudou.task;

import android.os.AsyncTask;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.model.Message;
import com.peldevo.doudou.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadMessageTask extends AsyncTask<String, Integer, Boolean> {
	
	private LoadFinishListener	mSuccessListener;
	private App mApp;
	
	/**
	 * 1.消息列表；2.动向列表；3.评论列表
	 */
	private int type;
	/**
	 * This is compared only against Constants.MODE_MORE, and any other value behaves as a fresh
	 * load.
	 */
	private int mode;
	
	public LoadMessageTask(int type,int mode, LoadFinishListener onSuccessLoaded) {
		this.type = type;
		mSuccessListener = onSuccessLoaded;
		this.mode = mode;
		mApp = App.getInstance();
	}
    
    @Override
    protected Boolean doInBackground(String... params) {
    	
        Boolean isLoadSuccess = false;
        try {
        	String url = "http://api.feedapp.example/i/comments/messagelist.json";
        	
        	Map<String, String> paramMap = new HashMap<String, String> ();
        	
        	paramMap.put("type", String.valueOf(type));
        	
        	if(mode == Constants.MODE_MORE){
        		
        		ArrayList<Message> messageList = getMessageList();
        		
        		// When the stored list is empty, no maxid is sent, so a more request fetches the
        		// first page and appends it to the empty list.
        		if(messageList.size()>0){
        			paramMap.put("maxid", messageList.get(messageList.size()-1).getNextIndex());
        		}
        	}
        	
        	String json = HttpClient.callAPI(url, paramMap);
        	
			ArrayList<Message> messageList = new ArrayList<Message>();
    		
    		JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject itemJson = jsonArray.getJSONObject(i);
				Message message = new Message(itemJson);
				messageList.add(message);
			}
			
			if(mode == Constants.MODE_MORE){
				getMessageList().addAll(messageList);
			}else{
				setMessageList(messageList);
			}
			isLoadSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isLoadSuccess = false;
        }

        return isLoadSuccess;
    }
    
    /**
     * A type outside the three constants matches no case, so the fetched page is discarded without
     * being stored.
     */
    private void setMessageList(ArrayList<Message> messageList){
    	switch (type) {
		case Constants.MESSAGE_TYPE_MESSAGE:
			App.getInstance().setMessageList(messageList);
			break;
		case Constants.MESSAGE_TYPE_ACTION:
			App.getInstance().setActionList(messageList);
			break;
		case Constants.MESSAGE_TYPE_COMMENT:
			App.getInstance().setCommentList(messageList);
			break;
		default:
			break;
		}
    }
    
    private ArrayList<Message> getMessageList(){
    	switch (type) {
		case Constants.MESSAGE_TYPE_MESSAGE:
			return App.getInstance().getMessageList();
		case Constants.MESSAGE_TYPE_ACTION:
			return App.getInstance().getActionList();
		case Constants.MESSAGE_TYPE_COMMENT:
			return App.getInstance().getCommentList();
		default:
			break;
		}
		return null;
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
