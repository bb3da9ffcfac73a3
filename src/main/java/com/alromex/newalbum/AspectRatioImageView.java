package com.alromex.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

//-------------------------------------------------------------------------
// ImageView that calculates its dimensions based on the aspect ratio of the
// image being displayed.

public class AspectRatioImageView extends ImageView
{
	/**
	 * When only fixWidth is set, the width spec is kept and the height is derived from the
	 * drawable's aspect ratio. fixHeight alone is the mirror case, and both together fit the whole
	 * drawable inside the max box.
	 */
	private final boolean  fixWidth;
	private final boolean  fixHeight;
	private final int      relativeToViewId;
	private final double   widthRatio;
	private final double   heightRatio;
	
	//   ImageView that sizes itself based on the aspect ratio of the image
	//   being displayed.
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// Get configuration from app-level attribute
		TypedArray a = context.obtainStyledAttributes(
			attrs,
			R.styleable.AspectRatioImageView, 
			defStyle,
			0
		);
		// fixDimension holds the fix flags: bit 1 = width, bit 2 = height.
		fixWidth         = (a.getInt(R.styleable.AspectRatioImageView_fixDimension, 0) & 1) == 1;
		fixHeight        = (a.getInt(R.styleable.AspectRatioImageView_fixDimension, 0) & 2) == 2;
		// -1 means no ancestor limit, and onMeasure then skips the search.
		relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeToView, -1);
		// Both ratios default to 1.0. If both stay at 1.0, the ancestor limit is not applied even
		// when a view id is given.
		widthRatio       = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio      = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Recycled only after every value has been copied into fields; the TypedArray must not be
		// read after this.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		@SuppressWarnings("unused")
		int widthSpecMode  = MeasureSpec.getMode(widthMeasureSpec);
		@SuppressWarnings("unused")
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("unused")
		int widthSpecSize  = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("unused")
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// Get the padding.
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// Get max width and height.
		double maxWidth  = MeasureSpec.getSize(widthMeasureSpec)  - paddingWidth;
		// Content-box size: a 500 px spec with 16 + 16 padding gives 468.
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// Limit the max size to a fraction of the size of an ancestor view
		// given via xml attribute.
		if (relativeToViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Start at the current parent and search up the view tree to find
			// the relative view.
			View relativeView = null;
			ViewParent parent = getParent();
			while (parent instanceof View)
			{
				View v = (View)parent;
				if (v != null && v.getId() == relativeToViewId)
				{
					relativeView = v;
					break;
				}
				parent = parent.getParent();
			}
			
			// Apply the limit if we found a relative view.
			if (relativeView != null)
			{
				ViewGroup.LayoutParams params = relativeView.getLayoutParams();
				
				// Use the layout size if set, otherwise the measured size.
				// Only positive limits are applied.
				if (params != null)
				{
					// A positive layout size is a fixed size and wins over the measurement.
					// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the last
					// measured size. Example: width 600 and ratio 0.5 give 300, minus 32 padding
					// is 268.
					double relWidth  = params.width > 0
						? params.width * widthRatio
						: relativeView.getMeasuredWidth() * widthRatio;
					double relHeight = params.height > 0
						? params.height * heightRatio
						: relativeView.getMeasuredHeight() * heightRatio;
					relWidth  = relWidth  - paddingWidth;
					relHeight = relHeight - paddingHeight;
					// The limit only shrinks the box. A non-positive limit, or one larger than the
					// spec, leaves it unchanged.
					maxWidth  = (relWidth > 0.0)  && (maxWidth > relWidth)   ? relWidth  : maxWidth;
					maxHeight = (relHeight > 0.0) && (maxHeight > relHeight) ? relHeight : maxHeight;
				}
			}
		}
		
		// Get the drawable to check the aspect ratio.
		Drawable d = getDrawable();
		// With no drawable, or an unknown intrinsic size (reported as -1), the incoming specs pass
		// through unchanged.
		if (d != null)
		{
			if (fixWidth && fixHeight)
			{
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				
				if (w > 0 && h > 0)
				{
					double adjW = maxWidth;
					double adjH = maxHeight;

					// Math.abs turns a negative box, where padding exceeds the spec, into a
					// positive size.
					double xFactor = Math.abs(adjW / w);
					double yFactor = Math.abs(adjH / h);
					// The smaller factor keeps the whole image inside the box: a 200x100 image in
					// 400x400 gives 2 and 4, so 2, and 400x200 content. Adding 0.5 rounds to the
					// nearest pixel, and padding is added back because EXACTLY specs include it.
					double factor  = Math.min(xFactor, yFactor);

					//    Force the dimension of the ImageView to be
					// proportional to the image-size.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(factor * w + 0.5) + paddingWidth,  MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(factor * h + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
					);
				}
				else
				{
					//    Image given is empty or invalid, just use
					// current specifications.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fixWidth)
			{
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				
				if (w > 0)
				{
					double adjW = maxWidth;
					// Height follows width: 468 px of content over a 234x117 image is factor 2,
					// giving 234 plus vertical padding.
					double factor = adjW / w;

					//    Force the height of the ImageView to be
					// proportional to the image-size.
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
							(int)(factor * h + 0.5) + paddingHeight,
							MeasureSpec.EXACTLY
						)
					);
				}
				else
				{
					//    Image given is empty or invalid, just use
					// current specifications.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fixHeight)
			{
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				
				if (h > 0)
				{
					double adjH = maxHeight;
					// Width follows height: factor is content height over the image height,
					// applied to the image width.
					double factor = adjH / h;

					//    Force the width of the ImageView to be
					// proportional to the image-size.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int)(factor * w + 0.5) + paddingWidth,
							MeasureSpec.EXACTLY
						),
						heightMeasureSpec
					);
				}
				else
				{
					//    Image given is empty or invalid, just use
					// current specifications.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				//    No fix dimension for the ImageView, just use current
				// specifications.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			//    Drawable not found, just use current specifications.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
