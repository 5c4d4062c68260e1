/*
 * Signs in with social-network credentials in the background, stores the resulting Account on the
 * App and notifies a LoadFinishListener. The secret and the SNS type are always sent, and
 * secretKey is added only when it is non-empty. No result flag is read here. Success means the
 * reply parsed into a JSON object that the Account constructor accepted, and any exception along
 * the way leaves the App's account untouched and reports failure.
 */
package com.peldevo.doudou.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.model.Account;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Integer, Boolean> {
	
	private LoadFinishListener	mSuccessListener;
	
	private String secret;
	
	private String secretKey;
	
	private int snsType;
	
	public LoginTask(String secret,String secretKey,int snsType, LoadFinishListener onSuccessLoaded) {
		
		this.secret = secret;
		this.secretKey = secretKey;
		this.snsType = snsType;
		mSuccessListener = onSuccessLoaded;
	}
    
    @Override
    protected Boolean doInBackground(String... params) {
    	
        Boolean isLoadSuccess = false;
        try {
        	String url = "https://api.feedapp.example/i/users/snslogin.json";
            
            Map<String, String> paramMap = new HashMap<String, String> ();
            
            paramMap.put("secret", secret);
            
            // TextUtils.isEmpty treats null and the empty string alike, so either one leaves
            // secretKey out of the request.
            if(!TextUtils.isEmpty(secretKey)){
            	paramMap.put("secretKey", secretKey);
            }
            paramMap.put("snstype", String.valueOf(snsType));
            
            String json = HttpClient.callAPI(url, paramMap);
        	
        	Account account = new Account(new JSONObject(json));
    		App.getInstance().setAccount(account);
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
