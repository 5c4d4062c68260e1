/*
 * A serializable name-and-avatar pair read from a JSON object with the same string reads as
 * Account, but with no required field.
 */
package com.peldevo.doudou.model;

import com.peldevo.doudou.util.StringUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String avatar;

	public User(JSONObject user) {
		username = StringUtils.getJsonString(user, "username");
		avatar = StringUtils.getJsonString(user, "avatar");
	}

	public String getUsername() {
		return username;
	}

	public String getAvatar() {
		return avatar;
	}
}
