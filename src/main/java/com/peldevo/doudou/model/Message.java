/*
 * Parses a notification entry from JSON, with an optional sender User and a related Item, and
 * tracks whether it has been read. The read state lives only in the app-wide readed dictionary,
 * under getReadedSaveKey. isReaded recomputes it from that dictionary on every call.
 * setReaded(true) writes it back through saveReadedState, which persists the dictionary.
 */
package com.peldevo.doudou.model;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.util.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class Message{
    private String MessageID;
    private Item item;
    private int createDate;
    private String content;
    private String nextIndex;
    private User user;
    private String image;
    private String messageType;
    /**
     * Acts only as a cache: isReaded overwrites it before returning, so its earlier value never
     * affects the result.
     */
    private boolean isReaded;

    /**
     * A missing "user" or "item" object leaves user or item null. Other exceptions are swallowed
     * silently, leaving every later field at its default.
     */
    public Message(JSONObject message) {
        try {
            setMessageID(StringUtils.getJsonString(message, "message_id"));
            setContent(StringUtils.getJsonString(message, "content"));
            setCreateDate(message.optInt("time"));
            // Here img is read as a string field, whereas Item reads img as a nested object and
            // turns it into XGImage.
            setImage(StringUtils.getJsonString(message, "img"));
            setNextIndex(StringUtils.getJsonString(message, "next_index"));
            setMessageType(StringUtils.getJsonString(message, "message_type"));
            if (message.optJSONObject("user") != null) {
                setUser(new User(message.getJSONObject("user")));
            }
            if (message.optJSONObject("item") != null) {
                // Item's constructor catches its own parsing errors, so a malformed item still
                // yields a partly filled Item instead of reaching this catch.
                setItem(new Item(message.getJSONObject("item")));
            }
        } catch (Exception e) {
        }
    }

    public String getMessageID() {
        return MessageID;
    }

    public void setMessageID(String messageID) {
        MessageID = messageID;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public int getCreateDate() {
        return createDate;
    }

    public void setCreateDate(int createDate) {
        this.createDate = createDate;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNextIndex() {
        return nextIndex;
    }

    public void setNextIndex(String nextIndex) {
        this.nextIndex = nextIndex;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * A missing key gives false; otherwise the stored value is returned.
     */
    public boolean isReaded() {
        isReaded = false;
        HashMap<String, Boolean> messageReadedDict = App.getInstance().getMessageReadedDict();
        if (messageReadedDict.containsKey(getReadedSaveKey())) {
            isReaded = messageReadedDict.get(getReadedSaveKey());
        }
        return isReaded;
    }

    /**
     * Only true reaches the dictionary. Passing false sets the field, but once the key holds true,
     * isReaded still returns true.
     */
    public void setReaded(boolean isReaded) {
        if (isReaded) {
            saveReadedState();
        }
        this.isReaded = isReaded;
    }

    public void saveReadedState() {
        HashMap<String, Boolean> messageReadedDict = App.getInstance().getMessageReadedDict();
        if (messageReadedDict.containsKey(getReadedSaveKey())) {
            messageReadedDict.remove(getReadedSaveKey());
        }
        messageReadedDict.put(getReadedSaveKey(), true);
        App.getInstance().saveMessageReadedDict();
    }

    /**
     * MessageID "7" gives "7_hasreaded".
     */
    public String getReadedSaveKey() {
        return MessageID + "_hasreaded";
    }
}
