/*
 * Parses a feed entry from JSON and carries its fields, its loaded comments and a like state that
 * works the same way as Comment's. The constructor reads the id, title, time, counts and share
 * url. It builds XGImage and User from nested objects when they are present, and it defaults
 * redirectType to Article. isHasLiked prefers the app-wide like dictionary over the parsed flag.
 * changeLikeStateToServer logs an analytics event and sends the request; on success, saveLikeState
 * or saveUnlikeState updates the dictionary, hasLiked and likeNum.
 */
package com.peldevo.doudou.model;

import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.SupportTask;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Item implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String itemId;

    private String title;

    private String shareUrl;

    private int createDate;

    /**
     * The JSON constructor never sets this, so it stays null until setSectionType is called.
     */
    private SectionType sectionType;

    private RedirectType redirectType;

    private String redirectURL;

    private int likeNum;

    private int commentNum;

    private boolean hasLiked;

    private User user;

    private XGImage image;

    private String preIndex;

    private String nextIndex;

    private String commentNextIndex;

    /**
     * Filled only through setCommentList; the constructor leaves it null.
     */
    private ArrayList<Comment> commentList;

    private String ad_tagID;

    /**
     * Transient pending like request: it is null after deserialization and replaced on each
     * toggle.
     */
    private transient SupportTask supportTask;
    
    /**
     * A missing "img" or "user" object leaves image or user null. Any other exception ends parsing
     * at that point: fields set earlier keep their values, later ones keep their defaults, and the
     * exception is only printed.
     */
    public Item(JSONObject item) {
        try {
            setItemId(StringUtils.getJsonString(item, "item_id"));
            setTitle(StringUtils.getJsonString(item, "title"));
            // optInt returns 0 when the key is missing or not numeric, so a missing time, like_num
            // or comment_num reads as 0.
            setCreateDate(item.optInt("time"));
            if (item.optJSONObject("img") != null) {
                setImage(new XGImage(item.getJSONObject("img")));
            }
            setNextIndex(StringUtils.getJsonString(item, "next_index"));
            setLikeNum(item.optInt("like_num"));
            setCommentNum(item.optInt("comment_num"));
            setShareUrl(StringUtils.getJsonString(item, "share_url"));
            if (item.optJSONObject("user") != null) {
                setUser(new User(item.getJSONObject("user")));
            }

            // The value is read as a string and then parsed. If Integer.parseInt rejects it, the
            // NumberFormatException jumps to the catch, which leaves both redirectType and
            // redirectURL null.
            if (item.has("redirect_type")) {
                setRedirectType(RedirectType.getRedirectType(Integer
                                .parseInt(item.getString("redirect_type"))));
            } else {
                setRedirectType(RedirectType.Article);
            }
            if (item.has("redirect_url")) {
                setRedirectURL(item.getString("redirect_url"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public SectionType getSectionType() {
        return sectionType;
    }

    public void setSectionType(SectionType sectionType) {
        this.sectionType = sectionType;
    }

    public int getCreateDate() {
        return createDate;
    }

    public void setCreateDate(int createDate) {
        this.createDate = createDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public RedirectType getRedirectType() {
        return redirectType;
    }

    public void setRedirectType(RedirectType redirectType) {
        this.redirectType = redirectType;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }

    public XGImage getImage() {
        return image;
    }

    public void setImage(XGImage image) {
        this.image = image;
    }

    public String getNextIndex() {
        return nextIndex;
    }

    public void setNextIndex(String nextIndex) {
        this.nextIndex = nextIndex;
    }

    public int getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    // A locally saved like state takes precedence over the value from the server.
    public boolean isHasLiked() {
        HashMap<String, Boolean> LikeDict = App.getInstance().getLikeDict();
        if (LikeDict.containsKey(getItemLikeSaveKey())) {
            return LikeDict.get(getItemLikeSaveKey());
        }
        return hasLiked;
    }

    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ArrayList<Comment> getCommentList() {
        return commentList;
    }

    public void setCommentList(ArrayList<Comment> commentList) {
        this.commentList = commentList;
    }

    /**
     * Derived from the loaded comments, not from the commentNextIndex field. With three comments
     * it returns the third comment's nextIndex; a null or empty list returns null.
     */
    public String getCommentNextIndex() {
        if (getCommentList() == null || getCommentList().size() <= 0) {
            return null;
        }
        return  commentList.get(commentList.size() - 1).getNextIndex();
    }

    public void setCommentNextIndex(String commentNextIndex) {
        this.commentNextIndex = commentNextIndex;
    }
    
    public void changeLikeState() {
        changeLikeStateToServer();
    }

    /**
     * Steps run in a fixed order. First any pending task is cancelled. Next a Umeng MobclickAgent
     * event is recorded: "unlike" when the item is currently liked, otherwise "like". Then 1 or 0
     * is sent under Constants.SUPPORT_ITEM. The event is logged before the request, whatever the
     * request's outcome.
     */
    public void changeLikeStateToServer() {
        if (supportTask != null) {
            supportTask.cancel(true);
            supportTask = null;
        }
        int like = 0;
        if (isHasLiked()) {
            like = 1;
            MobclickAgent.onEvent(App.getInstance(), "unlike");
        } else {
            MobclickAgent.onEvent(App.getInstance(), "like");
        }
        supportTask = new SupportTask(this.getItemId(), Constants.SUPPORT_ITEM, like, new LoadFinishListener() {
            @Override
            public void onSuccess() {
                // A getIsUnSpport value of 1 saves the unliked state; any other value saves the
                // liked state.
                if (supportTask.getIsUnSpport() == 1) {
                    saveUnlikeState();
                } else {
                    saveLikeState();
                }
            }
            @Override
            public void onFail() {
            }
        });
        CompatUtils.executeAsyncTask(supportTask);
    }

    /**
     * Writes true under the item's key, sets hasLiked and adds one to likeNum before persisting,
     * so 10 becomes 11. Repeated calls keep adding.
     */
    public void saveLikeState() {
        HashMap<String, Boolean> LikeDict = App.getInstance().getLikeDict();
        if (LikeDict.containsKey(getItemLikeSaveKey())) {
            LikeDict.remove(getItemLikeSaveKey());
        }
        LikeDict.put(getItemLikeSaveKey(), true);
        hasLiked = true;
        likeNum++;
        App.getInstance().saveLikeDict();
    }

    /**
     * Mirrors saveLikeState: it stores false and subtracts one, so a likeNum of 0 would become -1.
     */
    public void saveUnlikeState() {
        HashMap<String, Boolean> LikeDict = App.getInstance().getLikeDict();
        if (LikeDict.containsKey(getItemLikeSaveKey())) {
            LikeDict.remove(getItemLikeSaveKey());
        }
        LikeDict.put(getItemLikeSaveKey(), false);
        hasLiked = false;
        likeNum--;
        App.getInstance().saveLikeDict();
    }

    /**
     * itemId "9" gives "9itemLike". The suffix keeps item keys distinct from comment keys in the
     * shared dictionary.
     */
    public String getItemLikeSaveKey() {
        return itemId + "itemLike";
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getAd_tagID() {
        return ad_tagID;
    }

    public void setAd_tagID(String ad_tagID) {
        this.ad_tagID = ad_tagID;
    }

}
