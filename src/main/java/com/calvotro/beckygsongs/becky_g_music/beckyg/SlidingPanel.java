/*
 * A LinearLayout that fades out and can be shown again, and remembers across state saves whether
 * it was collapsed. The fade length comes from a layout attribute. The fade animation is loaded
 * once in the constructor and reused by every hide. The listener makes the view GONE only when
 * that fade ends. The collapsed flag goes into a SavedState parcel and is read back on restore.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	/**
	 * Fade length in milliseconds. The constructor replaces it with the duration attribute from
	 * XML, which falls back to 300 when the attribute is absent.
	 */
	private int duration = 300;
	private boolean collapsed = false;
	private Animation fadeAnimation = null;
	
	/**
	 * Animation listener for the fade animation.
	 */
	Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) { }
		public void onAnimationRepeat(Animation animation) { }
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The TypedArray must be recycled once the attribute has been read, so it is released
		// right after getInt.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(R.styleable.SlidingPanel_duration,300);
		a.recycle();
		
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Fades the panel out over the duration; the listener makes it GONE at the end.
	 */
	public void hide() {
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(hideAnimationListener);
		startAnimation(fadeAnimation);
		// collapsed becomes true as soon as the fade starts, not when the view turns GONE, so a
		// state save during the fade records the panel as collapsed.
		collapsed = true;
	}

	public void show() {
		setVisibility(View.VISIBLE);
		collapsed = false;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState(super.onSaveInstanceState());
		// Stored as an int: 1 for collapsed, 0 otherwise.
		ss.state = collapsed ? 1 : 0;
		return ss;
	}

	/**
	 * A panel collapsed when saved is GONE again; otherwise it stays as the layout made it.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		collapsed = ss.state == 1;
		if (collapsed) {
			setVisibility(View.GONE);
		}
	}
		
	static class SavedState extends BaseSavedState {
		int state;
		
		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Fields must be read in the order writeToParcel writes them: superclass state first, then
		 * the collapsed int.
		 */
		private SavedState(Parcel in) {
			super(in);
			this.state = in.readInt();
		}

		public void writeToParcel(Parcel out,int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.state);
		}
	   public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {  return new SavedState(in); }
	        public SavedState[] newArray(int size) { return new SavedState[size]; }
	    };

	}

}
