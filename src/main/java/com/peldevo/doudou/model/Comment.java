/*
 * Holds one comment's fields and its like state. The like state combines a flag from the server
 * with an override saved on the device. Every read goes through the app-wide like dictionary under
 * getCommentLikeSaveKey, so a stored entry wins over hasLiked. changeLikeState sends the request
 * on a background task. Only when that request succeeds does saveLikeState or saveUnlikeState
 * update the dictionary, hasLiked and likeNum together, and then persist the dictionary.
 */
package com.peldevo.doudou.model;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.SupportTask;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.Constants;

import java.io.Serializable;
import java.util.HashMap;

public class Comment implements Serializable {
	private static final long serialVersionUID = -6429203390645435385L;
	
	private String commentID;
	private String content;
	private int createDate;
	private int likeNum;
	private User user;

	/**
	 * Paging cursors; Item.getCommentNextIndex reads nextIndex from the last comment in its list.
	 */
	private String prevIndex;
	private String nextIndex;
	
	private boolean hasLiked;
	
	/**
	 * Transient, so it is null after deserialization; it holds the pending like request so a later
	 * toggle can cancel it.
	 */
	private transient SupportTask supportTask;

	public String getCommentID() {
		return commentID;
	}

	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCreateDate() {
		return createDate;
	}

	public void setCreateDate(int createDate) {
		this.createDate = createDate;
	}

	public int getLikeNum() {
		return likeNum;
	}

	public void setLikeNum(int likeNum) {
		this.likeNum = likeNum;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getNextIndex() {
		return nextIndex;
	}

	public void setNextIndex(String nextIndex) {
		this.nextIndex = nextIndex;
	}

	public String getPrevIndex() {
		return prevIndex;
	}

	public void setPrevIndex(String prevIndex) {
		this.prevIndex = prevIndex;
	}
	
	// A locally saved like state takes precedence over the value from the server.
	public boolean getHasLiked() {
	    HashMap<String, Boolean> LikeDict = App.getInstance().getLikeDict();
	    if (LikeDict.containsKey(getCommentLikeSaveKey())) {
	        return LikeDict.get(getCommentLikeSaveKey());
	    }
        return hasLiked;
    }

    public void setHasLiked(Boolean hasLiked) {
        this.hasLiked = hasLiked;
    }
    
    public void changeLikeState() {
        changeLikeStateToServer();
    }

    /**
     * A request that is still pending is cancelled first, so at most one task is held per comment.
     * The value sent is 1 when the comment currently reads as liked and 0 otherwise.
     */
    public void changeLikeStateToServer() {
        if (supportTask != null) {
            supportTask.cancel(true);
            supportTask = null;
        }
        int like = 0;
        if (getHasLiked()) {
            like = 1;
        } 
        supportTask = new SupportTask(this.getCommentID(), Constants.SUPPORT_COMMENT, like, new LoadFinishListener() {
            @Override
            public void onSuccess() {
                // The task's own result, not the value that was sent, decides which local state is
                // saved.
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
     * Each call adds one to likeNum, even when the comment is already liked: 5 becomes 6 and the
     * key maps to true. Persisting after the change keeps the dictionary in step with the count.
     */
    public void saveLikeState() {
        HashMap<String, Boolean> LikeDict = App.getInstance().getLikeDict();
        if (LikeDict.containsKey(getCommentLikeSaveKey())) {
            LikeDict.remove(getCommentLikeSaveKey());
        }
        LikeDict.put(getCommentLikeSaveKey(), true);
        hasLiked = true;
        likeNum++;
        App.getInstance().saveLikeDict();
    }

    public void saveUnlikeState() {
        HashMap<String, Boolean> LikeDict = App.getInstance().getLikeDict();
        if (LikeDict.containsKey(getCommentLikeSaveKey())) {
            LikeDict.remove(getCommentLikeSaveKey());
        }
        LikeDict.put(getCommentLikeSaveKey(), false);
        hasLiked = false;
        likeNum--;
        App.getInstance().saveLikeDict();
    }
    
    /**
     * Plain concatenation: commentID "42" gives "42commentLike", and a null commentID gives
     * "nullcommentLike".
     */
    public String getCommentLikeSaveKey() {
        return commentID + "commentLike";
    }
}
