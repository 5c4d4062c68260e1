/*
 * Callback that receives loaded data tagged with the ID of the request that produced it.
 */
package com.peldevo.doudou.http;

/**
 * 绑定数据接口
 */
public interface IBindData {
	public void bindData(int requestID,Object data);
}
