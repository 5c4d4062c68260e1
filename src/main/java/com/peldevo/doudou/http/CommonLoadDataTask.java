/*
 * Base AsyncTask that takes string parameters, reports integer progress and yields an Object.
 * onPreExecute cancels the task before doInBackground runs when isNeedCancel is set.
 */
package com.peldevo.doudou.http;

import android.os.AsyncTask;

public class CommonLoadDataTask extends AsyncTask<String, Integer, Object>
{
    private boolean isNeedCancel;
    
    @Override
    protected void onPreExecute() 
    {
        //标记为需要取消时，直接取消执行
        if (isNeedCancel)
        {
            // Cancelling here, before the background step starts, sends the task down AsyncTask's
            // cancelled path instead of onPostExecute.
            this.cancel(true);
        }
    }
    
    @Override
    protected Object doInBackground(String... params)
    {
        return null;
    }

}
