/*
 * A CheckBox that uses Roboto-Bold.ttf from assets, adds left padding for the box on API 17 and
 * below, and switches its text colour when toggled.
 */
package de.dravafen.lottoapp.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

import de.dravafen.lottoapp.nlsh.R;

public class RobotoBoldCheckBox extends CheckBox {

	private Context iContext;

	public RobotoBoldCheckBox(Context aContext) {
		super(aContext);
		iContext = aContext;
		createFont();
	}

	public RobotoBoldCheckBox(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		iContext = aContext;
		createFont();
	}

	public RobotoBoldCheckBox(Context aContext, AttributeSet aAttrs,
			int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		iContext = aContext;
		createFont();
	}

	private void createFont() {
		Typeface tFont = Typeface.createFromAsset(iContext.getAssets(),
				"fonts/Roboto-Bold.ttf");
		setTypeface(tFont);
	}

	@Override
	public void setTypeface(Typeface aTypeFace) {
		super.setTypeface(aTypeFace);
	}

	@Override
	public int getCompoundPaddingLeft() {

		int tPadding;

		// On API 17 and below, add extra left padding (35dp in pixels) for
		// the checkbox.
		if (Build.VERSION.SDK_INT <= 17) {
			final float scale = this.getResources().getDisplayMetrics().density;
			// The extra 35dp is converted to pixels with rounding. At density 2.0, 35*2+0.5 = 70.5
			// truncates to 70 px; at 1.5 it is 52.5+0.5 = 53 px.
			tPadding = super.getCompoundPaddingLeft()
					+ (int) (35 * scale + 0.5f);
		} else {
			tPadding = super.getCompoundPaddingLeft();
		}

		return tPadding;
	}

	@Override
	public void toggle() {
		super.toggle();
		// The state is read after super.toggle, so the colour follows the new state: checked gives
		// textGrayDark and unchecked gives textGray. setChecked is not overridden, so only toggle
		// changes the colour.
		if (isChecked()) {
			this.setTextColor(iContext.getResources().getColor(
					R.color.textGrayDark));
		} else {
			this.setTextColor(iContext.getResources().getColor(
					R.color.textGray));
		}
	}
}
