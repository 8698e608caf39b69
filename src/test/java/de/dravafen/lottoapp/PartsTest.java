/*
 * Drives single screens and helpers of the app under Robolectric, using the stored settings
 * reached through AppTestCase's props(). The info screen is built twice, before and after device
 * numbers are stored. The file log is switched on, written and switched off again. The asset
 * settings are copied and an encrypted value is stored, and the custom views are built directly on
 * the application context. Each test sets its properties first, because the activities and Log
 * read them when they are created or initialized.
 */
package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import de.dravafen.lottoapp.customviews.CustomSpinner;
import de.dravafen.lottoapp.customviews.RobotoBoldCheckBox;
import de.dravafen.lottoapp.customviews.RobotoBoldTextView;
import de.dravafen.lottoapp.customviews.RobotoCondensedBoldTextView;
import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The info screen (J13), logging (J15), the stored settings (J16) and the custom views (J17). */
public class PartsTest extends AppTestCase {

	/**
	 * Reads a TextView's text by id. If the id names another kind of view, the cast throws
	 * ClassCastException and the test fails.
	 */
	private static String textOf(InfoActivity aInfo, int aId) {
		return ((TextView) aInfo.findViewById(aId)).getText().toString();
	}

	/** J13: app and system versions; the device numbers only once registered; the logo leads home. */
	@Test
	public void infoScreenShowsVersionsAndDeviceNumbers() {
		// setupActivity runs create, start and resume, so the screen reads the settings as they
		// stand now. No device number is stored yet, so the device row is expected to be hidden.
		InfoActivity tInfo = Robolectric.setupActivity(InfoActivity.class);
		assertEquals("1.0.1", textOf(tInfo, R.id.appContent));
		assertTrue(textOf(tInfo, R.id.osContent).startsWith("Android v"));
		assertEquals(View.GONE, tInfo.findViewById(R.id.deviceNoContent).getVisibility());

		// The settings change only before a second activity is built, because the first one has
		// already read them. debug.showinfo is set together with the numbers, and the domain row
		// is then expected to be visible.
		props().setProperty("internal/appdata", "gcm.deviceno", "100042");
		props().setProperty("internal/appdata", "gcm.registrationid", "APA91abcdefghijklmnop");
		props().setProperty("base/logging", "debug.showinfo", "true");
		tInfo = Robolectric.setupActivity(InfoActivity.class);
		assertEquals("100042", textOf(tInfo, R.id.deviceNoContent));
		// The additional number is expected to be the registration id's last ten characters: the
		// 21-character id gives "ghijklmnop".
		assertEquals("ghijklmnop", textOf(tInfo, R.id.additionalDeviceNoContent));
		assertEquals(View.VISIBLE, tInfo.findViewById(R.id.domainContent).getVisibility());

		// The logo's click must start an activity whose siteurl extra is the site's start page;
		// nextStarted() returns the next intent that Robolectric recorded.
		tInfo.findViewById(R.id.actionBarLogo).performClick();
		Intent tHome = nextStarted();
		assertEquals("http://127.0.0.1:8642/lotto/start", tHome.getStringExtra("siteurl"));
		// Close finishes the screen instead of starting another one.
		tInfo.findViewById(R.id.closeButton).performClick();
		assertTrue(tInfo.isFinishing());
	}

	/** J15: the file log keeps the levels up to the set one, a line per message. */
	@Test
	public void fileLogDropsLevelsBelowTheSetOne() throws Exception {
		// Robolectric reports external storage as unmounted unless told otherwise, and the log
		// file lives on external storage, so it is mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		props().setProperty("base/logging", "log.external", "true");
		props().setProperty("base/logging", "log.external.path", "lottoapp/test/lotto.log");
		// initialize reads log.external and its path when it is called, so both properties are set
		// before the call.
		Log.initialize(app());

		// A warning, a debug message and an error: the file is expected to hold the warning and
		// the error with the exception text, but not the debug line.
		Log.w("Ziehung", "spät");
		Log.d("Ziehung", "Einzelheiten");
		Log.e("Ziehung", "fehlgeschlagen", new IllegalStateException("kaputt"));
		props().setProperty("base/logging", "log.external", "false");
		Log.initialize(app());

		File tLog = new File(Environment.getExternalStorageDirectory(), "lottoapp/test/lotto.log");
		String tLines = new String(Files.readAllBytes(tLog.toPath()), StandardCharsets.UTF_8);
		// (?s) lets .* cross line ends, because the error entry runs over several lines. The
		// warning must come first, as "[LEVEL at time] : [tag] : [message]", followed by a
		// newline.
		assertTrue(tLines.matches("(?s)\\[WARN at [^]]+\\] : \\[Ziehung\\] : \\[spät\\]\n\\[ERROR at .*kaputt.*"));
		assertFalse(tLines.contains("Einzelheiten"));
	}

	/** J16: the asset settings are copied once; encrypted values come back, their keys stay hidden. */
	@Test
	public void settingsAreCopiedOnceAndEncryptedValuesComeBack() {
		PropertyManager tProps = props();
		// A value changed by hand survives initializeProperties(false) and is replaced by the
		// asset value with true, so the flag decides whether stored settings are overwritten from
		// the assets.
		tProps.setProperty("internal/appdata", "user.federalstate.siteurl", "/anders");
		tProps.initializeProperties(false);
		assertEquals("/anders", tProps.getProperty("internal/appdata", "user.federalstate.siteurl"));
		tProps.initializeProperties(true);
		assertEquals("/lotto/start", tProps.getProperty("internal/appdata", "user.federalstate.siteurl"));

		// The encrypted value is stored so that a plain getProperty does not find the key and no
		// value of getAllProperties matches it; only getEncryptedProperty gives the text back.
		tProps.setEncryptedProperty("internal/appdata", "chksumkey", "spieler@example.org");
		assertEquals("spieler@example.org", tProps.getEncryptedProperty("internal/appdata", "chksumkey"));
		assertEquals(PropertyManager.cKEY_NOT_EXIST, tProps.getProperty("internal/appdata", "chksumkey"));
		assertFalse(tProps.getAllProperties("internal/appdata").containsValue("spieler@example.org"));
		// A missing key yields the cKEY_NOT_EXIST marker rather than null, so callers compare
		// against that constant.
		assertEquals(PropertyManager.cKEY_NOT_EXIST, tProps.getProperty("internal/appdata", "gibt.es.nicht"));
	}

	/** J17: the fonts load, the check box colour follows its state, the spinner selects by text. */
	@Test
	public void customViews() {
		// Building the two text views is the whole check; the test passes as long as neither
		// constructor throws.
		new RobotoBoldTextView(app());
		new RobotoCondensedBoldTextView(app());

		// Each toggle flips the checked state: checked gives textGrayDark, and unchecked gives
		// textGray again, both colours read from the resources.
		RobotoBoldCheckBox tBox = new RobotoBoldCheckBox(app());
		tBox.toggle();
		assertEquals(app().getResources().getColor(R.color.textGrayDark), tBox.getCurrentTextColor());
		tBox.toggle();
		assertEquals(app().getResources().getColor(R.color.textGray), tBox.getCurrentTextColor());

		// The spinner gets its chosenLayout attribute from an attribute set built in code, which
		// names a layout resource by reference.
		CustomSpinner tSpinner = new CustomSpinner(app(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.chosenLayout, "@layout/slidemenu_default_headline").build());
		tSpinner.setEntries(Arrays.asList("Lotto 6aus49", "Eurojackpot", "GlücksSpirale"));
		// Selecting by text finds the matching entry: "Eurojackpot" is the second of the three, so
		// the position is 1.
		tSpinner.setSelection("Eurojackpot");
		assertEquals(1, tSpinner.getSelectedItemPosition());
		// The adapter's views must be RobotoCondensedBoldTextView instances; position 0 is built
		// with no view to reuse.
		assertTrue(tSpinner.getArrayAdapter().getView(0, null, tSpinner) instanceof RobotoCondensedBoldTextView);
	}
}
