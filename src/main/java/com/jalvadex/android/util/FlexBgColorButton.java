/*
 * A Button whose background drawable is wrapped in a single-layer LayerDrawable that recolours
 * itself on state changes. Enabled and pressed, it applies a light-grey lighting filter; otherwise
 * it takes the background and text colours from BannerDataHolder's button properties, and when
 * disabled it also lowers alpha.
 */
package com.jalvadex.android.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.jalvadex.android.care.BannerDataHolder;

public class FlexBgColorButton extends Button{

	public FlexBgColorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public FlexBgColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlexBgColorButton(Context context) {
		super(context);
	}

	/**
	 * Each drawable set as the background is wrapped here, so the state colouring applies to it.
	 */
	@Override
	public void setBackgroundDrawable(Drawable d) {
		// replace bg drawable with our own
		super.setBackgroundDrawable(new FlexBgColorButtonBackgroundDrawable(d));

	}
	public class FlexBgColorButtonBackgroundDrawable extends LayerDrawable {

	    /**
	     * With Color.LTGRAY (channels 0xCC), a white channel becomes 255*204/255 + 1 = 205, about
	     * 20% darker.
	     */
	    protected ColorFilter PRESSEDFILTER;

	    /**
	     * Out of 255, so a disabled button is about 39% opaque.
	     */
	    protected int _disabledAlpha = 100;


	    @Override
	    public boolean isStateful() {
	      return true;
	    }


	    public FlexBgColorButtonBackgroundDrawable(Drawable d) {
	      super(new Drawable[] { d });
	      PRESSEDFILTER = new LightingColorFilter(Color.LTGRAY, 1);
	    }


	    @Override
	    protected boolean onStateChange(int[] states) {
	      boolean enabled = false;
	      boolean pressed = false;

	      for (int state : states) {
	        // The array lists only active states; a missing state_enabled means disabled.
	        if (state == android.R.attr.state_enabled)
	          enabled = true;

	        else if (state == android.R.attr.state_pressed)
	          pressed = true;
	      }

	      // Mutating keeps the filter and alpha changes from spreading to other drawables sharing
	      // the same constant state.
	      mutate();
	      // Full alpha unless the disabled branch below lowers it.
	      setAlpha(255);
	      if (enabled && pressed) {
	    	  // This branch leaves the text colour as last set.
	    	  setColorFilter(PRESSEDFILTER);
	      }
	      else if (!enabled) {
	    	  setCorpIdColor();
	    	  setAlpha(_disabledAlpha);
	      } else {
	    	  setCorpIdColor();
	      }

	      invalidateSelf();

	      return super.onStateChange(states);
	    }

	    public void setCorpIdColor() {
	    	// ORing with 0xFF000000 forces full opacity, e.g. 0x336699 becomes 0xFF336699; DARKEN
	    	// keeps the darker of layer and colour per channel.
	    	int validBgColorNormal = 0xFF000000|BannerDataHolder.getInstance().getButtonCorpIdProperties().getValidBgColorNormal();
	    	int validTextColor = 0xFF000000|BannerDataHolder.getInstance().getButtonCorpIdProperties().getValidTextColor();
	    	FlexBgColorButton.this.setTextColor(validTextColor);
			setColorFilter(validBgColorNormal, PorterDuff.Mode.DARKEN);
		}

	}


}
