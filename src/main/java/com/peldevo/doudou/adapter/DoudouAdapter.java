/*
 * Declares a BaseAdapter whose subclasses must supply update() to reload their rows.
 */
package com.peldevo.doudou.adapter;

import android.widget.BaseAdapter;

/**
 * A list adapter that reloads its rows from where its data lives.
 */
public abstract class DoudouAdapter extends BaseAdapter {
	public abstract void update();
}
