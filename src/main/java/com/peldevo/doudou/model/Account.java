/*
 * Builds the signed-in user from a JSON object; it is Serializable so FileCache can keep it
 * between runs.
 */
package com.peldevo.doudou.model;

import com.peldevo.doudou.util.StringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user. user_id is required: an answer without it is no account.
 */
public class Account implements Serializable {
	/**
	 * Fixed, so accounts already stored still load after compatible changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	private static final int GENDER_FEMALE = 2;

	private String userID;
	private String username;
	private String avatar;
	private int gender;

	public Account(JSONObject account) throws JSONException {
		// Read with getString, which throws on a missing key, unlike the lenient reads that
		// follow.
		userID = account.getString("user_id");
		username = StringUtils.getJsonString(account, "username");
		avatar = StringUtils.getJsonString(account, "avatar");
		// optInt gives 0 when gender is absent, which isFemale reads as not female.
		gender = account.optInt("gender");
	}

	public String getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}

	public String getAvatar() {
		return avatar;
	}

	public boolean isFemale() {
		return gender == GENDER_FEMALE;
	}
}
