/*
 * Like button that shows a like count as its text, keeps a liked flag, and swaps its left drawable
 * between a default selector, a liked selector and a frame animation. likeClicked toggles the
 * state. Liking plays the animation and adds one; unliking restores the default icon and subtracts
 * one. setLikeState changes only the icon and the flag.
 */
package com.peldevo.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.teltenex.android.R;

public class LikeButton extends Button {
	/**
	 * Built lazily on the first like and reused, so later likes replay the same animation.
	 */
	private AnimationDrawable mAnimaition;
	private int likeNum;
	private boolean likeState;

	public LikeButton(Context context) {
		super(context);
		init();
	}

	public LikeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LikeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Resources res = getResources();
		Drawable likeButtonImage = res.getDrawable(R.drawable.like_button_selector);
		likeButtonImage.setBounds(0, 0, likeButtonImage.getMinimumWidth(), likeButtonImage.getMinimumHeight());
		setCompoundDrawables(likeButtonImage, null, null, null);
	}
	
	public void likeClicked(){
		if(likeState==false){
			likeAnimation();
		}else{
			unlike();
		}
	}

	public void likeAnimation() {
		Resources res = getResources();
		if (mAnimaition == null) {
			Drawable likeButtonImage = res.getDrawable(R.drawable.like_button_selector);
			mAnimaition = (AnimationDrawable) res.getDrawable(R.anim.xihuan);
			// A top of -3 raises the frames three pixels; width and height come from the default
			// selector, not from the animation.
			mAnimaition.setBounds(0, -3, likeButtonImage.getMinimumWidth(), likeButtonImage.getMinimumHeight());
		}
		setCompoundDrawables(mAnimaition, null, null, null);
		// Stopping first makes start replay from the first frame even if the previous run has not
		// ended.
		mAnimaition.stop();
		mAnimaition.start();
		setLikeNum(likeNum + 1);
		likeState=true;
	}

	public void unlike() {
		if(mAnimaition!=null&&mAnimaition.isRunning()){
			mAnimaition.stop();
		}
		Resources res = getResources();
		Drawable likeButtonImage = res.getDrawable(R.drawable.like_button_selector);
		likeButtonImage.setBounds(0,0, likeButtonImage.getMinimumWidth(), likeButtonImage.getMinimumHeight());
		setCompoundDrawables(likeButtonImage, null, null, null);
		// There is no lower bound: unliking at a count of 0 shows -1.
		setLikeNum(likeNum - 1);
		likeState=false;
	}
	
	public boolean isLikeState() {
		return likeState;
	}

	/**
	 * Sets the icon and flag only and leaves the count as is, so callers set the count through
	 * setLikeNum.
	 */
	public void setLikeState(boolean likeState) {
		if(likeState){
			Resources res = getResources();
			Drawable likeButtonImage = res.getDrawable(R.drawable.like_button_selector_liked);
			likeButtonImage.setBounds(0, -3, likeButtonImage.getMinimumWidth(), likeButtonImage.getMinimumHeight());
			setCompoundDrawables(likeButtonImage, null, null, null);
		}else{
			Resources res = getResources();
			Drawable likeButtonImage = res.getDrawable(R.drawable.like_button_selector);
			likeButtonImage.setBounds(0, 0, likeButtonImage.getMinimumWidth(), likeButtonImage.getMinimumHeight());
			setCompoundDrawables(likeButtonImage, null, null, null);
		}
		this.likeState = likeState;
	}

	public int getLikeNum() {
		return likeNum;
	}

	public void setLikeNum(int likeNum) {
		this.likeNum = likeNum;
		setText(String.valueOf(likeNum));
	}


}
