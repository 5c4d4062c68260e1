/*
 * Holds shared keys, request and result codes, mode values and broadcast action strings. Nothing
 * here has behavior, so a value matters only by being distinct within its group and by matching
 * between the code that writes it and the code that reads it.
 */
package com.peldevo.doudou.util;

public class Constants {
    /**
     * A complete address ending in a file name, unlike the prefix constants further down.
     */
    public static final String APP_ICON_URL         = "http://static.cdn.example/client/tag/images/icon.jpg";
    public static final String FROM_SOURCE          = "from_source";

    /**
     * These FROM_ values are plain strings, so changing one breaks any match against the old text.
     */
    public static final String FROM_PUSH            = "from_push";
    public static final String FROM_WIDGET          = "from_widget";
    public static final String FROM_RECOMMEND       = "from_recommend";
    public static final String FROM_SUBSCRIPTION_PREVIEW       = "from_subscription_preview";
    public static final String FROM_HOME            = "from_home";
    public static final String FROM_HOT             = "from_hot";
    public static final String FROM_HOME_LIST	    = "from_home_list";
    public static final String FROM_ITEM_LIST	    = "from_item_list";
    public static final String FROM_ITEM_GRID	    = "from_item_grid";
    public static final String FROM_ITEM_FAV_LIST	= "from_item_fav_list";
    public static final String FROM_ITEM_FAV_GRID	= "from_item_fav_grid";
    public static final String FROM_DETAIL	        = "from_detail";
    public static final String FROM_DETAIL_ADS	    = "from_detail_ads";
    public static final String FROM_PERSONAL_PAGE	= "from_personal_page";
    
    public static final int DEFAULT_POOL_SIZE = 2;
    /**
     * 200 * 1024 * 1024 is 209,715,200 bytes, which fits in an int; anything above 2,047 MB
     * written this way would overflow.
     */
    public static final int SDCARD_CACHE_SIZE = 200 * 1024 * 1024; //200M bytes
    /**
     * Message types start at 1 while the MINE_ values start at 0, so zero has a meaning only in
     * the MINE_ group.
     */
    public static final int MESSAGE_TYPE_MESSAGE = 1;
    public static final int MESSAGE_TYPE_ACTION  = 2;
    public static final int MESSAGE_TYPE_COMMENT = 3;
    public static final int MINE_ACTION = 0;
    public static final int MINE_LIKE = 1;
    public static final int MINE_PUBLISH = 2;
    public static final int MINE_COMMENT = 3;
    
    public static final int DEFAULT_FONT_SIZE = 40;
    public static final int DEFAULT_FONT = 0;
    public static final int CUSTOM_FONT = 1;
    
    /**
     * IMAGE_MODE is 1 and TEXT_MODE is 2, the reverse of their listed order, with 0 as the
     * default; compare against the constants, not positions.
     */
    public static final int DEFAULT_READ_MODE = 0;
    public static final int TEXT_MODE = 2;
    public static final int IMAGE_MODE = 1;
    
    /**
     * Request codes 1 to 6, together with 264 and 776 below, are distinct so one onActivityResult
     * can tell which launched screen returned. A new code must not reuse any of them.
     */
    public static final int REQUEST_FOR_LOGIN = 1;
    public static final int REQUEST_FOR_REGISTER = 2;    
    public static final int REQUEST_IMAGE_ALBUM = 3;
    public static final int REQUEST_IMAGE_CAPTURE = 4;
    public static final int REQUEST_SHARE_PANEL = 5;
    public static final int REQUEST_TAB_MANAGE = 6;
    
    public static final int SUPPORT_ITEM = 1;
    public static final int SUPPORT_COMMENT = 2;
    
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    
    public static final String UPLOAD_TAG = "upload_tag";
    public static final String UPLOAD_BITMAP = "upload_bitmap";
    
    public static final String ITEM_POSITION = "item_position";
    public static final String ORIGINAL_IMAGE_URL = "originalImageUrl";
    
    /**
     * Written in hex, 0x09 is 9, 0x05 is 5 and 0x07 is 7, which sit beside a plain 6, so all four
     * types stay distinct.
     */
    public static final int PELDEVO_ACCOUNT = 0x09;
    public static final int TYPE_SNS  = 0x05;
    public static final int TYPE_XGREADER = 0x07;
    public static final int TYPE_USERDEFINED = 6;
    
    /**
     * Ends with a question mark, so a caller appends only its parameters.
     */
    public static final String FEEDBACK_URL = "http://m.site.example/feedback?";
    
    public static final int SHARE_SUCCESS = 201;
    public static final int SHARE_ERROR = 202;

    /**
     * Request and result codes pair up: 264 with result 1 for the detail page, 776 with result 150
     * for settings. A result must never be 0 or -1, which Android uses for RESULT_CANCELED and
     * RESULT_OK.
     */
    public static final int DETAILPAGE_REQUEST_CODE      = 264;
    public static final int DETAILPAGE_NEEDREFRESH = 1;
    
    public static final int SETTINGPAGE_REQUEST_CODE      = 776;
    public static final int SETTINGPAGE_NEEDREFRESH = 150;
        
    public static final int SELECT_PICTURE  = 0;
    public static final int SELECT_CAMER    = 1;
    
    /**
     * Download states run 0 to 3 from prepare to cancel; code that stores them as ints depends on
     * these numbers staying fixed.
     */
    public static final int DOWNLOAD_PREPARE = 0;
    public static final int DOWNLOAD_WORK = 1;
    public static final int DOWNLOAD_OK = 2;
    public static final int DOWNLOAD_CANCEL = 3;
    
    /**
     * Broadcast actions carry a package-style prefix so they don't collide with other apps'
     * actions, and a receiver's filter must match the exact text.
     */
    public static final String OFFLINEDOWNLOAD_STATUS_DATAINIT = "com.peldevo.pad.offlinedownload.status.datainit";
    public static final String OFFLINEDOWNLOAD_STATUS_START    = "com.peldevo.pad.offlinedownload.status.start";
    public static final String OFFLINEDOWNLOAD_STATUS_UPDATE   = "com.peldevo.pad.offlinedownload.status.update";
    public static final String OFFLINEDOWNLOAD_STATUS_END      = "com.peldevo.pad.offlinedownload.status.end";
    
    public static final String  SHORTCUT_SECTION_NAME    = "com.peldevo.pad.sectioname";
    public static final String  SHORTCUT_SECTION_INFO    = "com.peldevo.pad.info";
    
    public static final String HOME_SECTION_OAUTH_INVALID = "com.peldevo.pad.home.section.oauth.invlid";
    public static final String HOME_SECTION_SYNC_FINISH   = "com.peldevo.pad.home.section.sync.finish";
    public static final String HOME_SECTION_UPDATE        = "com.peldevo.pad.home.gridview.section.update";
    
    /**
     * A prefix ending in a slash; a file or path part is appended to it.
     */
    public static final String SECTION_AVATAR_PREFIX = "http://static.cdn.example/cover/android/";
    
    public static final String SECTION_SYNC_AND_UPDATE_FINISH = "com.peldevo.pad.section.sync.and.update.finish";
    public static final String SECTIONTYPE_VALUE         = "value";
    public static final String SECTION_TYPE              = "section_type";
    public static final String SECTION_ID                = "section_id";
    public static final String SOURCE_ACTIVITY           = "source_activity";
    public static final String SECTION_TYPE_VALUE        = "section_type_value";
    public static final String ITEM_ID                   = "item_id";
    
    public static final int SECTION_REFRESH_WIFI_NOLY = 0;
    public static final int SECTION_REFRESH_ALWAYS = 1;
    
    /**
     * Three fling thresholds let screens demand different swipe lengths: 150 in general, 100 on
     * the detail page and only 20 on the cover page.
     */
    public static final int FLING_MIN_DISTANCE = 150;
	public static final int COVERPAGE_FLING_MIN_DISTANCE = 20;
	public static final int DETAIL_FLING_MIN_DISTANCE = 100;
	
   	public static final int MODE_REFRESH = 1;
	public static final int MODE_MORE = 2;
	
    /**
     * Two width caps, 250 and 420, for normal and large images.
     */
    public static final int IMAGE_MAX_WIDTH_NORMAL = 250;
    public static final int IMAGE_MAX_WIDTH_LARGE = 420;
}
