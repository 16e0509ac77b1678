/*
 * Sizes an ImageView so that its drawable keeps its intrinsic width-to-height proportion. The
 * constructor copies a follow bit mask, an optional ancestor id and two ratios from XML attributes
 * into final fields. onMeasure works out the space inside the padding and may narrow it to a
 * fraction of that ancestor's size. It then picks one of four sizing branches from the follow
 * bits, each ending in ImageView's own onMeasure with either the incoming specs or computed
 * EXACTLY specs.
 */
package com.galtenia.songs.fatnahits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} which maintains aspect ratio
 * (constant ratio of width/height) when either or both dimensions are
 * constrained by the parent.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean heightFollowsWidth;
	private final boolean widthFollowsHeight;
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Resource id of the ancestor whose size can cap the available space; -1 when the attribute is
	 * absent, which turns the ancestor lookup off.
	 */
	private final int parentViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
    	TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	
		// Bit 1 of the follow attribute makes height follow width and bit 2 makes width follow
		// height; a value of 3 sets both and takes the fit-inside branch in onMeasure.
		heightFollowsWidth = (array.getInt(R.styleable.AspectRatioImageView_follow, 0) & 1) == 1;
		widthFollowsHeight = (array.getInt(R.styleable.AspectRatioImageView_follow, 0) & 2) == 2;
		parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
		// Ratios default to 1; when both stay 1 the ancestor lookup is skipped even if an id is
		// set.
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
	
		array.recycle();
	}

	/*
	 *  widthSpecMode, heightSpecMode values, from highest to lowest precedence:
	 *  
	 * 	MeasureSpec.EXACTLY
     * 	MeasureSpec.AT_MOST
     * 	MeasureSpec.UNSPECIFIED
     */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();

		// Space for the drawable alone: spec size minus padding. The branches below scale the
		// drawable into this space and then add the padding back.
		double containerAvailableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double containerAvailableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// Hack, use dimensions of parent assuming they're available
		if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Walks up from the direct parent until an ancestor with the configured id is found;
			// the loop stops at the first match, or at the root, whose parent is not a View.
			for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
				View view = (View)parent;
				if (view.getId() == parentViewId) {
					// Hack, get layout params during vs after layout
					ViewGroup.LayoutParams params = view.getLayoutParams();
					
					if (params != null) {
						double availableWidth = 0, availableHeight = 0;
						
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the ancestor's last
						// measured width. Example: width 600, widthRatio 0.5 and padding 20 give
						// 280.
						if (params.width > 0) {
							availableWidth = params.width * widthRatio - paddingHorizontal;
						} else {
							availableWidth = view.getMeasuredWidth() * widthRatio - paddingHorizontal;
						}
						if (params.height > 0) {
							availableHeight = params.height * heightRatio  - paddingVertical;
						} else {
							availableHeight = view.getMeasuredHeight() * heightRatio  - paddingVertical;
						}
					
						// The ancestor can only shrink the space, never enlarge it. A non-positive
						// result, such as a measured size of 0 before the ancestor's first layout,
						// is ignored.
						if (availableWidth > 0 && containerAvailableWidth > availableWidth) {
							containerAvailableWidth = availableWidth;
						}
						if (availableHeight > 0 && containerAvailableHeight > availableHeight) {
							containerAvailableHeight = availableHeight;
						}
					}
					break;
				}
			}
				
		}
		
		Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		if (heightFollowsWidth && widthFollowsHeight) {
			final double srcDrawableWidth = drawable.getIntrinsicWidth();
			final double srcDrawableHeight = drawable.getIntrinsicHeight();
			
			// Drawables without an intrinsic size report -1, so a non-positive size falls back to
			// ordinary measuring instead of being divided by.
			if (srcDrawableWidth <= 0 || srcDrawableHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			final double widthMultiplier =	Math.abs(containerAvailableWidth / srcDrawableWidth);
			final double heightMultiplier = Math.abs(containerAvailableHeight / srcDrawableHeight);
			
			// The smaller scale fits the drawable inside both limits. Example: 300x400 of space
			// and a 100x200 drawable give multipliers 3 and 2, so 2 yields 200x400 plus padding.
			// Adding 0.5 before the int cast rounds to the nearest pixel.
			final double viewMultiplier = Math.min(widthMultiplier, heightMultiplier);
			
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(
							(int)((srcDrawableWidth  * viewMultiplier) + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(
							(int)((srcDrawableHeight * viewMultiplier) + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
			
		} else if (heightFollowsWidth) {
			final double srcDrawableWidth = drawable.getIntrinsicWidth();
			
			if (srcDrawableWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// Width keeps its incoming spec and height is forced to the scaled drawable height.
			// Example: 300 px of width and a 100x50 drawable give 150 plus vertical padding.
			super.onMeasure(widthMeasureSpec, 
					MeasureSpec.makeMeasureSpec(
							(int)(containerAvailableWidth * drawable.getIntrinsicHeight() / srcDrawableWidth + 0.5) + paddingVertical,
							MeasureSpec.EXACTLY));
				
		} else if (widthFollowsHeight) {
			final double srcDrawableHeight = drawable.getIntrinsicHeight();
			
			if (srcDrawableHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// Mirror of the branch above: height keeps its spec and width is derived. Example: 200
			// px of height and a 100x50 drawable give 400 plus horizontal padding.
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(
							(int)(containerAvailableHeight * drawable.getIntrinsicWidth() / srcDrawableHeight + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY), 
					heightMeasureSpec);
				
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	
}
