/*
 * Plays vertical slide animations on a view through one shared, lazily created instance.
 */
package com.peldevo.doudou.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationManager {
	private static AnimationManager instance = null;
	public static AnimationManager getInstance(){
		if(instance == null){
			instance = new AnimationManager();
		}
		return instance;
	}
	private AnimationManager(){
		
	}
	public void loadFromTopToButtom(View view,long time){

		// Y goes from -0.7 to 0 of the view's own height, so a 100 px view starts 70 px up and
		// slides down into place at constant speed.
		TranslateAnimation headAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -0.7f,Animation.RELATIVE_TO_SELF, 0.0f);		
		headAnimation.setInterpolator(new LinearInterpolator());
		headAnimation.setDuration(time);
		headAnimation.setFillAfter(true);
		view.startAnimation(headAnimation);
	
	}
	public void loadFromButtomToTop(View view,long time){
		// Y goes from 0 to -1.0 of the view's height, moving it up by its full height.
		// setFillAfter keeps it drawn there, though a view animation leaves its layout position
		// unchanged.
		TranslateAnimation headAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -1.0f);		
		headAnimation.setInterpolator(new LinearInterpolator());
		headAnimation.setDuration(time);
		headAnimation.setFillAfter(true);
		view.startAnimation(headAnimation);
	}
}
