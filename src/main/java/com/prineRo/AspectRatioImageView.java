/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio. The constructor reads a bit set
 * that chooses which dimension to derive. It also reads an optional ancestor id with width and
 * height fractions. onMeasure first shrinks the available content size to that fraction of the
 * matching ancestor, if one is found. It then hands ImageView's own measuring exact specs computed
 * from the drawable's intrinsic size. With no drawable, no usable intrinsic size or no bits set,
 * measuring falls through to ImageView with the original specs.
 */
package com.prineRo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    // derive the height from the width and the drawable's aspect ratio
    private final boolean adjustHeight;
    // derive the width from the height and the drawable's aspect ratio
    private final boolean adjustWidth;
    /**
     * Fraction of the bounding ancestor's width usable by this view; 1.0 by default, and the
     * ancestor bound is applied only when this or the height fraction differs from 1.0.
     */
    private final double parentWidthFraction;
    private final double parentHeightFraction;
    /**
     * Resource id of the bounding ancestor; -1 when the attribute is absent, which turns the bound
     * off.
     */
    private final int boundingParentId;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute, so a theme can supply these
        // attributes too.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectAdjust is a bit set: bit 1 adjusts the height and bit 2 the width. A value of 3
        // sets both, and the image is then fitted inside both dimensions.
        this.adjustHeight = ((0x1 & attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0)) == 1);
        this.adjustWidth = ((0x2 & attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0)) == 2);
        this.boundingParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
        this.parentWidthFraction = attributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthFraction, 1.0F);
        this.parentHeightFraction = attributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightFraction, 1.0F);
        // The TypedArray must be recycled only after every value above has been read.
        attributes.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View.MeasureSpec.getMode(widthMeasureSpec);
        View.MeasureSpec.getMode(heightMeasureSpec);
        View.MeasureSpec.getSize(widthMeasureSpec);
        View.MeasureSpec.getSize(heightMeasureSpec);
        // Padding is removed from the spec sizes here and added back onto every exact size below,
        // so the ratio applies to the content area alone.
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // limit the available size to a fraction of the ancestor with the configured id
        if ((this.boundingParentId != -1) && ((this.parentWidthFraction != 1.0D) || (this.parentHeightFraction != 1.0D))) {
            ViewParent viewParent = getParent();
            // Walks upward until a parent that is not a View, such as the view root, stopping at
            // the first ancestor with the matching id; if none matches, the available sizes stay
            // as given.
            while (viewParent instanceof View) {
                View parent = (View) viewParent;
                if (parent.getId() == this.boundingParentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        double maxWidth;
                        // A fixed layout width is used when set; match_parent and wrap_content are
                        // non-positive, so the ancestor's last measured width is used instead.
                        // Example: a width of 400 with fraction 0.5 and 20 padding gives 180.
                        if (layoutParams.width > 0) {
                            maxWidth = layoutParams.width * this.parentWidthFraction - horizontalPadding;
                        }
                        else {
                            maxWidth = parent.getMeasuredWidth() * this.parentWidthFraction - horizontalPadding;
                        }
                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = layoutParams.height * this.parentHeightFraction - verticalPadding;
                        }
                        else {
                            maxHeight = parent.getMeasuredHeight() * this.parentHeightFraction - verticalPadding;
                        }
                        // A non-positive bound is ignored, and a bound can only lower the
                        // available size, never raise it.
                        if ((maxWidth > 0.0D) && (availableWidth > maxWidth)) {
                            availableWidth = maxWidth;
                        }
                        if ((maxHeight > 0.0D) && (availableHeight > maxHeight)) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }
                viewParent = parent.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if ((this.adjustHeight) && (this.adjustWidth)) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if ((intrinsicWidth <= 0.0D) || (intrinsicHeight <= 0.0D)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Fits inside both dimensions: the smaller scale factor wins. Example: a 200x100
            // drawable in 300x300 content gives min(1.5, 3.0) = 1.5, so 300x150 plus padding.
            double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
            // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
            return;
        }
        if (this.adjustHeight)
        {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth <= 0.0D) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // The width spec passes through unchanged; the height is the content width, possibly
            // lowered by the ancestor bound, times the drawable's height/width ratio. Example: 300
            // wide content and a 400x200 drawable give 150 plus vertical padding.
            super.onMeasure(widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec((int)(availableWidth * intrinsicHeight / intrinsicWidth + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
            return;
        }
        if (this.adjustWidth)
        {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight <= 0.0D) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double intrinsicWidth = drawable.getIntrinsicWidth();
            // Mirror of the height case: the content height times the width/height ratio, with the
            // height spec passed through unchanged.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(availableHeight * intrinsicWidth / intrinsicHeight + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY),
                    heightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
