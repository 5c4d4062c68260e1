/*
 * Shows one of three lists held by the App singleton (messages, actions or comments), chosen by
 * the type passed to the constructor. loadData picks the list for that type, and update() reloads
 * it and asks the list view to redraw. getView asks getItemViewType for the row kind: message rows
 * are built by getMessageView and action or comment rows by getActionView. Each kind has its own
 * layout and view holder, stored in the row's tag so that recycled rows are rebound instead of
 * inflated again.
 */
package com.peldevo.doudou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltenex.android.R;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.ImageListLoader;
import com.peldevo.doudou.model.Message;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.ImageUtils;
import com.peldevo.doudou.util.TimeUtils;

import java.util.ArrayList;

/**
 * @description an adapter for the message, action and comment lists, which loads them from App
 */
public class MessageListAdapter extends DoudouAdapter {
	private LayoutInflater layoutInflater;
	private ArrayList<Message> messageList;
	private ImageListLoader imageListLoader;
	private Context mContext;
	/**
	 * Fixed at construction; it decides both which App list loadData reads and which layout
	 * getItemViewType reports for every row.
	 */
	private int type;

	public MessageListAdapter(Context activity, int type) {
		this.type = type;
		this.mContext = activity;
		// type and mContext must be set before this, because loadData switches on type and init
		// needs mContext for LayoutInflater.from.
		this.messageList = loadData();
		init();
	}

	private void init() {
		imageListLoader = ImageListLoader.getInstance();
		layoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// messageList is null when type matches none of the three constants (loadData then returns
		// null), and the count of 0 keeps the list view from asking for rows.
		return messageList == null ? 0 : messageList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions are clamped to the nearest end: with 5 messages, position -2
		// returns index 0 and position 7 returns index 4.
		if (position < 0) {
			position = 0;
		}
		if (position >= this.messageList.size()) {
			position = this.messageList.size() - 1;
		}
		return messageList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = messageList.get(position);

		View rv = null;
		// All rows share one type here because getItemViewType depends only on the adapter's type,
		// not on position.
		switch (getItemViewType(position)) {
		case 0: {
			rv = getMessageView(message, convertView);
			break;
		}
		default: {
			rv = getActionView(message, convertView);
			break;
		}
		}

		return rv;
	}

	private View getMessageView(Message message, View convertView) {
		View rv = convertView;
		MessageViewHolder holder;

		// The instanceof check rejects a convertView built for the other layout, whose tag holds
		// an ActionViewHolder, and inflates a fresh message row instead.
		if (rv != null && rv.getTag() instanceof MessageViewHolder) {
			holder = (MessageViewHolder) rv.getTag();
		} else {
			holder = new MessageViewHolder();
			rv = layoutInflater.inflate(R.layout.message_item, null);
			holder.contentTextView = (TextView) rv.findViewById(R.id.comment_content);
			holder.timeTextView = (TextView) rv.findViewById(R.id.comment_time);
			holder.authorTextView = (TextView) rv.findViewById(R.id.username);
			holder.avatarImageView = (ImageView) rv.findViewById(R.id.user_icon);
			holder.itemImageView = (ImageView) rv.findViewById(R.id.itemIcon);
			rv.setTag(holder);
		}

		holder.contentTextView.setText(message.getContent());
		holder.timeTextView.setText(TimeUtils.getFormatTime(message.getCreateDate()));

		// The dimension resource is converted to pixels and truncated to int when passed as the
		// corner radius.
		float imageRadius = mContext.getResources().getDimension(R.dimen.kaka_33_dip);
		if (message.getUser() != null) {
			holder.authorTextView.setText(message.getUser().getUsername());
			String avatarurl = message.getUser().getAvatar();
			ImageUtils.setRoundImageViewBitmap(avatarurl, holder.avatarImageView, R.drawable.avatar_placeholder,
			        (int) imageRadius);
		} else {
			// Without a user the name is cleared and the avatar set to the placeholder, so a
			// recycled row does not keep a previous author.
			holder.authorTextView.setText("");
			ImageUtils.setRoundImageViewBitmap("", holder.avatarImageView, R.drawable.avatar_placeholder, (int) imageRadius);
		}

		// The item's preview image takes priority over the message's own image; with neither, the
		// view is made INVISIBLE so it keeps its space and shows no stale image from a recycled
		// row.
		if (message.getItem() != null && message.getItem().getImage() != null) {
			holder.itemImageView.setVisibility(View.VISIBLE);
			String imageurl = message.getItem().getImage().getPreviewUrl();
			ImageUtils.setImageViewBitmap(imageurl, holder.itemImageView, -1, -1, 0);
		} else if (message.getImage() != null) {
			holder.itemImageView.setVisibility(View.VISIBLE);
			ImageUtils.setImageViewBitmap(message.getImage(), holder.itemImageView, -1, -1, 0);
		} else {
			holder.itemImageView.setVisibility(View.INVISIBLE);
		}

		return rv;
	}

	private View getActionView(Message message, View convertView) {
		View rv = convertView;
		ActionViewHolder holder;

		if (rv != null && rv.getTag() instanceof ActionViewHolder) {
			holder = (ActionViewHolder) rv.getTag();
		} else {
			holder = new ActionViewHolder();
			rv = layoutInflater.inflate(R.layout.action_item, null);
			holder.contentTextView = (TextView) rv.findViewById(R.id.comment_content);
			holder.timeTextView = (TextView) rv.findViewById(R.id.comment_time);
			holder.authorTextView = (TextView) rv.findViewById(R.id.username);
			holder.avatarImageView = (ImageView) rv.findViewById(R.id.user_icon);
			holder.userActionTextView = (TextView) rv.findViewById(R.id.user_action);
			holder.itemImageView = (ImageView) rv.findViewById(R.id.item_image);
			rv.setTag(holder);
		}

		holder.contentTextView.setText(message.getContent());
		holder.timeTextView.setText(TimeUtils.getFormatTime(message.getCreateDate()));
		// The message type string is shown as the action label beside the author.
		holder.userActionTextView.setText(message.getMessageType());

		if (message.getUser() != null) {
			holder.authorTextView.setText(message.getUser().getUsername());
			float imageRadius = mContext.getResources().getDimension(R.dimen.kaka_33_dip);
			String avatarurl = message.getUser().getAvatar();
			ImageUtils.setRoundImageViewBitmap(avatarurl, holder.avatarImageView, 0, (int) imageRadius);
		} else {
			// A recycled row must not keep an earlier message's author.
			holder.authorTextView.setText("");
			holder.avatarImageView.setImageDrawable(null);
		}

		// Unlike message rows, action rows only use the item's image and ignore
		// message.getImage().
		if (message.getItem() != null && message.getItem().getImage() != null) {
			holder.itemImageView.setVisibility(View.VISIBLE);
			String imageurl = message.getItem().getImage().getPreviewUrl();
			ImageUtils.setImageViewBitmap(imageurl, holder.itemImageView, -1, -1, 0);
		} else {
			holder.itemImageView.setVisibility(View.INVISIBLE);
		}

		return rv;
	}

	@Override
	public int getItemViewType(int position) {
		// 0 for an unknown type matches the message layout, the same default as the null list from
		// loadData.
		int rv = 0;
		switch (type) {
		case Constants.MESSAGE_TYPE_MESSAGE: {
			rv = 0;
			break;
		}
		case Constants.MESSAGE_TYPE_ACTION: {
			rv = 1;
			break;
		}
		case Constants.MESSAGE_TYPE_COMMENT: {
			rv = 1;
			break;
		}
		}
		return rv;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns (0 and 1), or the list view's recycler
		// would reject the type.
		return 2;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void update() {
		// The list reference is replaced before notifying, so getCount and getView see the new
		// data when the view re-queries.
		messageList = loadData();
		notifyDataSetChanged();
	}

	private ArrayList<Message> loadData() {
		ArrayList<Message> datalist = null;
		switch (type) {
		case Constants.MESSAGE_TYPE_MESSAGE: {
			datalist = App.getInstance().getMessageList();
			break;
		}
		case Constants.MESSAGE_TYPE_ACTION: {
			datalist = App.getInstance().getActionList();
			break;
		}
		case Constants.MESSAGE_TYPE_COMMENT: {
			datalist = App.getInstance().getCommentList();
			break;
		}
		}
		return datalist;
	}

	/**
	 * Caches the findViewById results for one inflated row so that rebinding skips the lookups.
	 */
	static class MessageViewHolder {
		TextView contentTextView;
		TextView timeTextView;
		TextView authorTextView;
		ImageView avatarImageView;
		ImageView itemImageView;
	}

	static class ActionViewHolder {
		TextView contentTextView;
		TextView timeTextView;
		TextView authorTextView;
		TextView userActionTextView;
		ImageView avatarImageView;
		ImageView itemImageView;
	}
}
