/*
 * Shows the comments of one Item as list rows, each with content, formatted time, author name,
 * round avatar and a like button. No comments are shown until update() reads the list from the
 * Item and calls notifyDataSetChanged(). getView() reuses a row through its tagged
 * CommentViewHolder, and the like button's listener finds its Comment through the button's tag
 * rather than through a captured variable.
 */
package com.peldevo.doudou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltenex.android.R;
import com.peldevo.doudou.base.ImageListLoader;
import com.peldevo.doudou.model.Comment;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.util.ImageUtils;
import com.peldevo.doudou.util.TimeUtils;
import com.peldevo.widgets.LikeButton;
import com.peldevo.widgets.XGGIFView;

import java.util.ArrayList;

public class CommentListAdapter extends DoudouAdapter {
    private ImageListLoader imageListLoader;
    private Context mContext;

    /**
     * Null until update() runs; getCount() reports 0 meanwhile, so the list never asks getView()
     * for a row before then.
     */
    private ArrayList<Comment> commentList;
    private Item currentItem;

    private LayoutInflater layoutInflater;
    private ArrayList<XGGIFView> gifList;

    public CommentListAdapter(Context activity, Item currentItem) {
        this.currentItem = currentItem;
        this.mContext = activity;
        init();
    }

    private void init() {
        imageListLoader = ImageListLoader.getInstance();
        layoutInflater = LayoutInflater.from(mContext);
        gifList = new ArrayList<XGGIFView>();
    }

    @Override
    public int getCount() {
        return commentList == null ? 0 : commentList.size();
    }

    @Override
    public Object getItem(int position) {

        // Out-of-range positions are clamped to the ends: with 5 comments, -3 gives index 0 and 7
        // gives index 4.
        if (position < 0) {
            position = 0;
        }

        if (position >= commentList.size()) {
            position = commentList.size() - 1;
        }
        return commentList.get(position);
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
    public View getView(int position, View convertView, ViewGroup parent) {

        Comment comment = commentList.get(position);
        View view = getCommentView(comment, convertView);
        return view;

    }

    /**
     * The instanceof check makes any convertView that does not carry a CommentViewHolder tag
     * (including null) get a fresh inflated row, so the cast below cannot fail.
     */
    private View getCommentView(Comment comment, View convertView) {
        View view = convertView;
        CommentViewHolder viewHolder;
        if (view == null || !(view.getTag() instanceof  CommentViewHolder)) {
            viewHolder = new CommentViewHolder();
            view = layoutInflater.inflate(R.layout.comment_item, null);
            viewHolder.contentTextView = (TextView) view.findViewById(R.id.comment_content);

            viewHolder.timeTextView    = (TextView) view.findViewById(R.id.comment_time);
            viewHolder.authorTextView  = (TextView) view.findViewById(R.id.username);
            viewHolder.avatarImageView = (ImageView) view.findViewById(R.id.user_icon);
            viewHolder.likeButton      = (LikeButton) view.findViewById(R.id.like_button);
            view.setTag(viewHolder);
        }else{
            viewHolder = (CommentViewHolder) view.getTag();
        }
        // Every field is rebound on each call, because a reused row still shows the previous
        // comment's values.
        viewHolder.contentTextView.setText(comment.getContent());
        viewHolder.timeTextView.setText(TimeUtils.getFormatTime(comment.getCreateDate()));
        viewHolder.authorTextView.setText(comment.getUser().getUsername());

        // getDimension returns the radius in pixels for the current screen; the cast below drops
        // any fraction.
        float imageRadius = mContext.getResources().getDimension(R.dimen.kaka_33_dip);
        ImageUtils.setRoundImageViewBitmap(comment.getUser().getAvatar(),
                viewHolder.avatarImageView, 0, (int)imageRadius);
        viewHolder.likeButton.setLikeState(comment.getHasLiked());
        viewHolder.likeButton.setLikeNum(comment.getLikeNum());
        // The tag is reset on every bind, so the listener always acts on the comment this row
        // shows now, even after the row has been recycled.
        viewHolder.likeButton.setTag(comment);

        viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Comment item = (Comment) v.getTag();
                LikeButton likeButton = (LikeButton) v;
                // The model's like state is flipped first, then the button updates its own
                // display; both must run to keep them in step.
                item.changeLikeState();
                likeButton.likeClicked();
            }
        });


        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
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
        // Re-reads the list from the Item on each call, so callers must call this after the Item's
        // comments change.
        commentList = currentItem.getCommentList();
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views so a reused row skips the findViewById lookups.
     */
    static class CommentViewHolder {
        TextView contentTextView;
        TextView timeTextView;
        TextView authorTextView;
        LikeButton likeButton;
        ImageView avatarImageView;
    }
}
