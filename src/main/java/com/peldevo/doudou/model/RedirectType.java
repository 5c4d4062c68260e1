/*
 * Maps the server's integer redirect code to a constant by a linear search over values().
 */
package com.peldevo.doudou.model;

/**
 * Where tapping an item leads, from the server's redirect_type code.
 */
public enum RedirectType {
	/**
	 * Article has code 0 and is also the fallback for any other code.
	 */
	Article(0);

	private final int code;

	private RedirectType(int code) {
		this.code = code;
	}

	/**
	 * Unknown codes open the item as an article.
	 */
	public static RedirectType getRedirectType(int code) {
		for (RedirectType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return Article;
	}
}
