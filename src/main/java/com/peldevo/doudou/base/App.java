/*
 * Holds process-wide state for the app: a static instance set in onCreate, a string-keyed object
 * cache used with the KEY_ constants, weak references to open activities, and in-memory copies of
 * the liked and read maps, the account, the ad list and the message lists. onCreate loads the
 * liked and read maps and the ad list from FileCache, records whether this is the first launch,
 * then starts GetADTask. setAccount and setAdList write through to FileCache at once, while the
 * two maps are written only when saveLikeDict or saveMessageReadedDict is called. Activities
 * register with addActivity and pass the returned reference to removeActivity; exit finishes every
 * one still alive.
 */
package com.peldevo.doudou.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import cn.sharesdk.framework.utils.UIHandler;

import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.model.Account;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.model.Message;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.model.SectionType;
import com.peldevo.doudou.task.GetADTask;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.doudou.util.CompatUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class App extends Application {
	public static final String KEY_CURRENT_SECTION = "CurrentSection";

	public static final String KEY_NEWS_DATA = "NewsData";
	public static final String KEY_COMMENT_DATA = "CommentData";
	public static final String KEY_LOCAL_COLLECT_DATA = "LocalCollectData";
	public static final String KEY_LISTEN_DATA = "LisntenData";

	public static final String KEY_FOCUS_IMG_DATA = "focusImgData";
	public static final String KEY_COMMENT_FOCUS_IMG_DATA = "CommentFocusImgData";
	public static final String KEY_LISTEN_FOCUS_IMG_DATA = "ListenFocusImgData";
	public static final String KEY_FOCUS_IMG_ITEM = "focusImgItem";
	public static final String KEY_NEWS_ITEM_ID_LIST = "NewsItemIdList";
	public static final String KEY_NEWS_VIDEO_URL_LIST = "NewsVideoUrlList";
	public static final String KEY_COMMENT_VIDEO_URL_LIST = "CommentVideoUrlList";
	public static final String KEY_COMMENT_ITEM_ID_LIST = "CommentItemIdList";
	public static final String KEY_LISTEN_ITEM_ID_LIST = "ListenItemIdList";
	public static final String KEY_ASK_TYPES = "askTypes";
	public static final String KEY_ASK_DOMAINS = "askDomains";
	public static final String KEY_TEXT_DETAIL_LIST = "TextDetailList";
	public static final String KEY_SLIDING_MENU = "SlidingMenu";
	public static final String KEY_SLIDING_CHILD_MENU = "SlidingChildMenu";
	public static final String KEY_CURRENT_SELECT_NAME = "currentSelectName";
	public static final String KEY_CURRENT_NEWS_ITEM = "CurrentNewsItem";
	public static final String KEY_CURRENT_NAME = "currentName";
	public static final String KEY_COVER_MENU = "CoverMenu";
	public static final String KEY_USER_ID = "UserId";
	public static final String KEY_YO_TIMES = "YoTimes";
	public static final String KEY_USER_NAME = "UserName";
	public static final String KEY_CURRENT_MENU_TYPE = "SlidingMenuType";
	public static final String KEY_CURRENT_MENU_ID = "SlidingMenuId";
	public static final String KEY_CURRENT_MENU_NAME = "SlidingMenuName";
	public static final String KEY_SYSTEM_MAX_MEMORY = "system_max_memory";// 系统最大内存
	public static final String KEY_TOPIC_DATA = "topicData";
	public static final String KEY_TOPIC_GROUP_DATA = "topicGroupData";
	public static final String KEY_FORUM_LIST = "forumList";
	public static final String KEY_FORUM = "forum";
	public static final String KEY_IMAGE_COMMEND = "ImageCommendKey";

	public static final String KEY_COVER_IMAGE_PATH = "CoverImagePath";
	public static String KEY_APP_UPGRADE_CHECKED = "app_upgrade_checked";
	/**
	 * Message code posted to the main activity through UIHandler when setMessageList receives an
	 * unread message.
	 */
	public static final int MSG_NEW_MESSAGE_DOWNLOADED = 0x1;
	/**
	 * Weak references keep this registry from holding activities in memory; add, remove and exit
	 * synchronize on the list itself.
	 */
	private List<WeakReference<Activity>> mActivities = new LinkedList<WeakReference<Activity>>();
	/**
	 * Lives only in memory and is empty again after the process restarts; it is not synchronized.
	 */
	private HashMap<String, Object> cache = new HashMap<String, Object>();
	private static App instance = null;
	private ArrayList<Section> sectionList;
	/**
	 * Never null once onCreate has run, because initMessageReadedDict falls back to an empty map.
	 */
	private HashMap<String, Boolean> messageReadedDict;
	private HashMap<String, Boolean> likeDict;

	private boolean isFirstRun = false;
	private Account account;
	private Section hotSection;
	private Section likeSection;
	private Section pubulishSection;
	private ArrayList<Message> messageList;
	private ArrayList<Message> commentList;
	private ArrayList<Message> actionList;
	private ArrayList<Item> adList;

	/**
	 * Receives new-message notices and the logout callback; null until setMainActivity is called.
	 */
	private MainTabActivity mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initLikeDict();
		checkIsFirstRun();
		initMessageReadedDict();
		initAdList();
		MobclickAgent.openActivityDurationTrack(false);
	}

	/**
	 * The counter defaults to 0 when absent: the first launch reads 0, sets first run to true and
	 * stores 1; the next launch reads 1 and sets false. commit writes synchronously.
	 */
	private void checkIsFirstRun() {
		SharedPreferences preferences = getSharedPreferences("run_count",
				Context.MODE_PRIVATE);
		int countNum = preferences.getInt("run_count", 0);
		if (countNum == 0) {
			setFirstRun(true);
		} else {
			setFirstRun(false);
		}
		SharedPreferences.Editor editor = preferences.edit();
		countNum += 1;
		editor.putInt("run_count", countNum);
		editor.commit();
	}

	private void initMessageReadedDict() {
		setMessageReadedDict(FileCache.unserializeReadedMap());
		if (getMessageReadedDict() == null) {
			setMessageReadedDict(new HashMap<String, Boolean>());
		}
	}

	/**
	 * Nothing saves this map automatically, so callers must call this after changing it.
	 */
	public void saveMessageReadedDict() {
		FileCache.serializeReadedMap(getMessageReadedDict());
	}

	/**
	 * Falls back to an empty map when FileCache returns null, so getLikeDict is non-null after
	 * onCreate.
	 */
	private void initLikeDict() {
		setLikeDict(FileCache.unserializeLikedMap());
		if (getLikeDict() == null) {
			setLikeDict(new HashMap<String, Boolean>());
		}
	}

	public void saveLikeDict() {
		FileCache.serializeLikedMap(getLikeDict());
	}

	/**
	 * The cached list is set first, so it is available at once while GetADTask runs in the
	 * background through CompatUtils.
	 */
	private void initAdList() {
		setAdList(FileCache.unserializeADList());
		GetADTask adTask = new GetADTask();
		CompatUtils.executeAsyncTask(adTask);
	}

	public void saveAdList() {
		FileCache.serializeAdList(adList);
	}

	/**
	 * The returned reference is the key for removeActivity; WeakReference keeps Object equality,
	 * so only this same object removes the entry.
	 */
	public WeakReference<Activity> addActivity(Activity activity) {
		synchronized (mActivities) {
			WeakReference<Activity> weakRef = new WeakReference<Activity>(
					activity);
			mActivities.add(weakRef);
			return weakRef;
		}
	}

	public int getCurrentRunningActivitySize() {
		return mActivities.size();
	}

	/**
	 * Asks the ActivityManager for just the front task and returns null when no task comes back.
	 */
	public String getTopActivity() {
		ActivityManager am = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			return runningTaskInfos.get(0).topActivity.getClassName();
		} else
			return null;
	}

	public void removeActivity(WeakReference<Activity> activity) {
		synchronized (mActivities) {
			mActivities.remove(activity);
		}
	}

	/**
	 * Activities that were already collected are skipped, then the registry is emptied.
	 */
	public void exit() {
		synchronized (mActivities) {
			for (WeakReference<Activity> activityRef : mActivities) {
				Activity act = activityRef.get();
				if (act != null)
					act.finish();
			}
			mActivities.clear();
		}
	}

	/**
	 * Throws when called before onCreate has set instance.
	 */
	public static App getInstance() {
		if (instance == null) {
			throw new NullPointerException("app not create should be terminated!");
		}
		return instance;
	}

	/**
	 * Returns 16 until a value has been stored with saveSystemMaxMemory.
	 */
	public int getSystemMaxMemory() {
		Integer max = (Integer) cache.get(KEY_SYSTEM_MAX_MEMORY);
		if (max == null) {
			return 16;
		}
		return max;
	}

	public void saveSystemMaxMemory(int max) {
		cache.put(KEY_SYSTEM_MAX_MEMORY, max);
	}

	public Object get(String key) {
		return cache.get(key);
	}

	public Object remove(String key) {
		return cache.remove(key);
	}

	public void put(String key, Object value) {
		cache.put(key, value);
	}

	public void clearCache() {
		cache.clear();
	}

	public void setUserId(String userId) {
		cache.put(KEY_USER_ID, userId);
	}

	/**
	 * Created on first use with type HOT; later calls return the same object.
	 */
	public Section getHotSection() {
		if (hotSection == null) {
			hotSection = new Section();
			hotSection.setSectionType(SectionType.HOT);
		}
		return hotSection;
	}

	/**
	 * While the field is null, each call reads from FileCache again, including after logOut.
	 */
	public Account getAccount() {
		if (account == null) {
			account = FileCache.unserializeAccount();
		}
		return account;
	}

	/**
	 * Clears the account both in memory and in FileCache through setAccount, then calls back the
	 * main activity, which must already be set.
	 */
	public void logOut() {
		setAccount(null);
		mainActivity.onLogin();
	}

	/**
	 * Finishes all registered activities on the way out.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		exit();
	}

	public Typeface getAppDefaultFont() {
		return null;
	}

	public ArrayList<Section> getSectionList() {
		return sectionList;
	}

	public void setSectionList(ArrayList<Section> sectionList) {
		this.sectionList = sectionList;
	}

	/**
	 * Returns null when no section has been saved under KEY_CURRENT_SECTION.
	 */
	public Section getCurrentSection() {
		Section section = (Section) cache.get(KEY_CURRENT_SECTION);
		return section;
	}

	public void saveCurrentSection(Section section) {
		cache.put(KEY_CURRENT_SECTION, section);

	}

	public boolean isHomeEdit() {
		return false;
	}

	public HashMap<String, Boolean> getLikeDict() {
		return likeDict;
	}

	public void setLikeDict(HashMap<String, Boolean> likeDict) {
		this.likeDict = likeDict;
	}

	public ArrayList<Message> getMessageList() {
		return messageList;
	}

	/**
	 * Stops at the first unread message, so one call posts at most one notice. For example, with
	 * three messages where the second is unread, one message is sent and the loop ends. The list
	 * is stored whether or not a notice went out.
	 */
	public void setMessageList(ArrayList<Message> messageList) {
		for (Message message : messageList) {
			if (!message.isReaded()) {
				if (mainActivity != null) {
					UIHandler.sendEmptyMessage(MSG_NEW_MESSAGE_DOWNLOADED,
							mainActivity);
				}
				break;
			}
		}

		this.messageList = messageList;
	}

	/**
	 * Changes only the in-memory messages; the read map and FileCache are not touched.
	 */
	public void setMessageAllReaded() {
		if (messageList != null) {
			for (Message msg : messageList) {
				msg.setReaded(true);
			}
		}
	}
	
	public ArrayList<Message> getActionList() {
		return actionList;
	}

	public void setActionList(ArrayList<Message> actionList) {
		this.actionList = actionList;
	}

	public ArrayList<Message> getCommentList() {
		return commentList;
	}

	public void setCommentList(ArrayList<Message> commentList) {
		this.commentList = commentList;
	}

	/**
	 * Writes through to FileCache, null included.
	 */
	public void setAccount(Account account) {
		this.account = account;
		FileCache.serializeAccount(account);
	}

	/**
	 * Created with type LIKE on first use; setting it to null makes the next call create a fresh
	 * one.
	 */
	public Section getLikeSection() {
		if (likeSection == null) {
			likeSection = new Section();
			likeSection.setSectionType(SectionType.LIKE);
		}
		return likeSection;
	}

	public void setLikeSection(Section likeSection) {
		this.likeSection = likeSection;
	}

	/**
	 * Same lazy pattern as the like section, using type PUBLISH.
	 */
	public Section getPubulishSection() {
		if (pubulishSection == null) {
			pubulishSection = new Section();
			pubulishSection.setSectionType(SectionType.PUBLISH);
		}
		return pubulishSection;
	}

	public void setPubulishSection(Section pubulishSection) {
		this.pubulishSection = pubulishSection;
	}

	public MainTabActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainTabActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public HashMap<String, Boolean> getMessageReadedDict() {
		return messageReadedDict;
	}

	public void setMessageReadedDict(HashMap<String, Boolean> messageReadedDict) {
		this.messageReadedDict = messageReadedDict;
	}

	public ArrayList<Item> getAdList() {
		return adList;
	}

	/**
	 * Every call serializes the list again, so the load in onCreate writes back what it has just
	 * read.
	 */
	public void setAdList(ArrayList<Item> adList) {
		this.adList = adList;
		saveAdList();
	}

	public boolean isFirstRun() {
		return isFirstRun;
	}

	public void setFirstRun(boolean isFirstRun) {
		this.isFirstRun = isFirstRun;
	}

}
