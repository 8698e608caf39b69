/*
 * A Button that, on every construction path, loads Roboto-Bold.ttf from the app assets and applies
 * it. setTypeface is overridden but only delegates to the superclass.
 */
package de.dravafen.lottoapp.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class RobotoBoldButton extends Button {

	private Context iContext;

	public RobotoBoldButton(Context context) {
		super(context);
		iContext = context;
		createFont();
	}

	public RobotoBoldButton(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		iContext = aContext;
		createFont();
	}

	public RobotoBoldButton(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		iContext = aContext;
		createFont();
	}

	private void createFont() {
		// iContext must be set before this runs, which is why each constructor assigns it before
		// calling createFont.
		Typeface tFont = Typeface.createFromAsset(iContext.getAssets(),
				"fonts/Roboto-Bold.ttf");
		setTypeface(tFont);
	}

	@Override
	public void setTypeface(Typeface aTypeFace) {
		super.setTypeface(aTypeFace);
	}
}
