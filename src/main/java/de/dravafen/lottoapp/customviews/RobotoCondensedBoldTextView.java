/*
 * A TextView that loads Roboto-BoldCondensed.ttf from assets in each constructor and applies it.
 * The setTypeface override only delegates to the superclass.
 */
package de.dravafen.lottoapp.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoCondensedBoldTextView extends TextView {

	private Context iContext;

	public RobotoCondensedBoldTextView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		iContext = aContext;
		createFont();
	}

	public RobotoCondensedBoldTextView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		iContext = aContext;
		createFont();
	}

	public RobotoCondensedBoldTextView(Context aContext) {
		super(aContext);
		iContext = aContext;
		createFont();
	}

	public void createFont() {
		// iContext is assigned before this runs in every constructor; the public method also lets
		// callers restore this face later.
		Typeface tFont = Typeface.createFromAsset(iContext.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		setTypeface(tFont);
	}

	@Override
	public void setTypeface(Typeface aTypeFace) {
		super.setTypeface(aTypeFace);
	}

}
