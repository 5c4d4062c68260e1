/*
 * Lists three device size classes: XLARGE, LARGE and NORMAL.
 */
package com.peldevo.doudou.base;

public enum DeviceTypes {

	XLARGE,

	LARGE,

	NORMAL
}
