/*
 * Holds a debug log helper, screen size fields and a plain null-or-empty string test.
 */
package com.peldevo.doudou.util;

import android.util.Log;

public class Common{
	public static final void log(String info){
		Log.d("Test",info);
	}
	
	/**
	 * These stay 0 until some code stores the screen size.
	 */
	public static int WIDTH_SCREEN = 0;
    public static int HEIGHT_SCREEN = 0;
    
    /**
     * 判断当前String是空或者为””
     * @param srcString
     * @return
     */
    public static boolean isNullOrEmpty(String srcString){
    	// Unlike CheckUtils.isEmptyStr, this doesn't trim, so "  " is not empty.
    	if(null == srcString || "".equals(srcString))
    		return true;
    	return false;
    }
}
