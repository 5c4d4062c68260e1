/*
 * Holds the server endpoint URLs as string constants, one per feature: item list, SNS login,
 * support marks, comments, tags, posting, messages, deleting, ads, feedback, share statistics and
 * version checks. None of them carries a query string. The callers in HttpClient append their
 * device parameters themselves, with either a leading "&" or a leading "?".
 */
package com.peldevo.doudou.http;

/**
 * Login, share statistics and version checks use https; every other endpoint here uses plain http.
 */
public class APIConstant {
	// 获取帖子列表
	public static final String API_GET_ITEMLIST = "http://api.service.example/i/items/getlist.json";
	// 用户SNS登录接口
	public static final String API_SNS_LOGIN = "https://api.service.example/i/users/snslogin.json";
	// 标记媒体个人点、踩接口
	public static final String API_MARK_SUPPORT = "http://api.service.example/i/items/support.json";
	// 获得评论列表
	public static final String API_GET_COMMENTLIST = "http://api.service.example/i/comments/commentslist.json";
	// 发表评论
	public static final String API_POST_COMMENT = "http://api.service.example/i/comments/comment.json";
	// 获上传图片,标签列表
	public static final String API_GET_TAGLIST = "http://api.service.example/i/items/taglist.json";
	// 发表帖子
	public static final String API_GET_UPLOAD = "http://api.service.example/i/items/additem.json";
	// 获取我的消息列表
	public static final String API_GET_MESSAGELIST = "http://api.service.example/i/comments/messagelist.json";
	// 删除帖子
	public static final String API_DEL_ITEM = "http://api.service.example/i/items/delpost.json";
	// 广告列表
	public static final String API_AD_LIST = "http://api.service.example/i/views/getads.json";
	// 反馈
	public static final String API_FEEDBACK = "http://api.service.example/i/users/feedback.json";
	// 分享打点统计
	public static final String API_SHAREDATA = "https://api.service.example/i/views/sharedata.json";
	// 客户端版本更新接口
	public static final String API_APP_UPDATE = "https://api.service.example/i/views/version.json";

}
