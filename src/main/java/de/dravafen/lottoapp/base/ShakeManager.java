package de.dravafen.lottoapp.base;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.dravafen.lottoapp.base.interfaces.ShakeListener;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Reports a shake to all listeners once cSHAKE_COUNT strong samples arrive, each within
 * cSHAKE_TIMEOUT ms of the previous one. Shakes are reported at most once per cSHAKE_DURATION ms.
 * The threshold adapts to recent strong samples, kept separately for upright and flat orientation
 * and persisted on pause.
 */
public class ShakeManager implements SensorEventListener {
	private final static String TAG = "ShakeManager";
	// ===========================================================
	// constants
	// ===========================================================
	private final static int cFORCE_THRESHOLD = 35;

	/**
	 * Events closer than this many ms to the last evaluated one are skipped, so speed is always
	 * measured over at least 150 ms.
	 */
	private final static int cTIME_THRESHOLD = 150;

	/**
	 * A partial shake count is dropped when no strong sample came within this many ms.
	 */
	private final static int cSHAKE_TIMEOUT = 500;

	/**
	 * Minimum ms between two reported shakes.
	 */
	private final static int cSHAKE_DURATION = 1000;

	private final static int cSHAKE_COUNT = 4;

	/**
	 * Constant Value specifying the faktor to multiply the average by.
	 */
	private final static float cAVERAGE_FACTOR = 0.6f;

	/**
	 * Constant value specifying the amount of values taken to calculate the
	 * average
	 */
	private final static int cAVERAGE_INTERVAL = 7;

	// ===========================================================
	// fields
	// ===========================================================
	/**
	 * The Sensormanager
	 */
	private SensorManager iSensorManager = null;

	/**
	 * Indicates, if the Sensor TYPE_ACCELEROMETER (and therefore the
	 * Sensormanager) is supported.
	 */
	private boolean iSensorSupported = true;

	/**
	 * Indicates, if the Sensor TYPE_ACCELEROMETER is supported.
	 */
	private boolean iAccelerometerSupported = true;

	/**
	 * Indicates if the ShakeManager is currently listening for events.
	 */
	private boolean iIsListening = false;

	/**
	 * Last X sensor value
	 */
	private float iLastX = -1.0f;

	/**
	 * Last Y sensor value
	 */
	private float iLastY = -1.0f;

	/**
	 * Last Z sensorvalue
	 */
	private float iLastZ = -1.0f;
	/**
	 * Starting at 0 makes the first event's time difference the whole epoch time. Its speed is
	 * then near 0, so the first event never counts as strong.
	 */
	private long iLastTime = 0;
	private LinkedList<ShakeListener> iShakeListener = new LinkedList<ShakeListener>();
	private Context iContext = null;
	private int iShakeCount = 0;
	private long iLastShake = 0;
	private long iLastForce = 0;

	/**
	 * Indicates the Average faktor. Incoming raw shake data will be
	 * multiplicated by this faktor to calculate the threshold for the current
	 * shake.
	 */
	private float iAverageFaktor = cAVERAGE_FACTOR;

	/**
	 * Indicates, if the ShakeManager was manually deactivated.
	 */
	private boolean iManuallyDeactivated = false;

	/**
	 * Upward count indicates the amount of entries for shake thresholds when
	 * the phone is held upwards. Needed to determine if the end of the array is
	 * reached or if there should be values being overwritten.
	 */
	private int iShakeValueCountUpwards = 0;

	/**
	 * The same as iShakeValueCountUpwards, except that the phone is held flat
	 * (readscreen is parallel to floor).
	 */
	private int iShakeValueCountFlat = 0;

	/**
	 * An ArrayList is being used to have an independent access to all values of
	 * the shake in cases they are needed. This list represents average-values
	 * while holding the phone upwards (i.e. like while making a photo)
	 */
	private ArrayList<Long> iShakeThresholdUpwards = new ArrayList<Long>();

	/**
	 * The ArrayList is being used to have an independent access to all values
	 * of the shake in cases they are needed. This list represents
	 * average-values while holding the phone flat (i.e. on the table, readscreen
	 * is parallel to the floor).
	 */
	private ArrayList<Long> iShakeThresholdFlat = new ArrayList<Long>();

	// ===========================================================
	// methods
	// ===========================================================
	/**
	 * Constructor. Just need the Context
	 * 
	 * @param aContext
	 *            The Activity calling the ShakeListener
	 */
	public ShakeManager(Context aContext) {
		// The context is kept for the sensor service and the PropertyManager.
		iContext = aContext;
		// load averages from filesystem
		readAverageFromFileSystem();
		Log.d(TAG, "Constrctor called");
	}

	/**
	 * Adds a shakeListener to the stack of shakeListeners.
	 * 
	 * @param aListener
	 *            the ShakeListener to add
	 */
	public void addShakeListener(ShakeListener aListener) {
		Log.d(TAG, "ENTER: addShakeListener");
		iShakeListener.add(aListener);
		Log.d(TAG, "Listener added. Listeners quesize is: " + iShakeListener.size());
		Log.d(TAG, "EXIT: addShakeListener");
	}

	/**
	 * Set the Average factor to a new value. multiplies incoming shake data by
	 * this factor.
	 * 
	 * @param aFactor
	 *            must be between 0.0f and 1.0f.
	 */
	public void setAverageFactor(float aFactor) {
		// Values outside 0..1 are ignored without notice. So is NaN, which fails both comparisons.
		if (aFactor >= 0.0f && aFactor <= 1.0f) {
			iAverageFaktor = aFactor;
		}
	}

	/**
	 * Get the current Average factor.
	 * 
	 * @return the current average factor, between 0.0f and 1.0f.
	 */
	public float getAverageFactor() {
		return iAverageFaktor;
	}

	/**
	 * Turn off the ShakeListener, stays off until the turnOn() method is
	 * explicitly called, even if Activity switches.
	 */
	public void turnOff() {
		// The flag is set first so a later resume() from the activity stays inactive until
		// turnOn().
		iManuallyDeactivated = true;
		pause();
	}

	/**
	 * Turns on the ShakeManager again. Only works if the Shakemanager was
	 * turned off manually before.
	 */
	public void turnOn() {
		iManuallyDeactivated = false;
		resume();
	}

	/**
	 * Returns if the ShakeManager was turned off manually
	 * 
	 * @return true if it was turned off manually, false if running normally.
	 */
	public boolean isTurnedOff() {
		return iManuallyDeactivated;
	}

	/**
	 * Removes a shakeListener from the stack of shakeListeners
	 * 
	 * @param aListener
	 *            The shakeListener to remove
	 * @return {@code true} if removed and {@code false} if not found
	 */
	public boolean removeShakeListener(ShakeListener aListener) {
		Log.d(TAG, "removing listener");
		return iShakeListener.remove(aListener);
	}

	/**
	 * Resumes the ShakeManager functionality. Checks the availability of the
	 * Sensor and the SensorManager and starts listening for events. For most of
	 * the Layouts, it is recommended to call this function in the onResume()
	 * function of the Activity.
	 */
	public void resume() {
		Log.d(TAG, "ENTER: resume");
		// Re-acquired on every resume because pause() drops the reference.
		iSensorManager = (SensorManager) iContext.getSystemService(Context.SENSOR_SERVICE);
		if (iSensorManager == null) {
			Log.d(TAG, "Could not aquire SensorManager.");
			iSensorSupported = false;
			iAccelerometerSupported = false;
			iIsListening = false;
			Log.d(TAG, "EXIT: resume");
		} else if (iManuallyDeactivated) {
			Log.d(TAG, "ShakeManager was manually deactivated");
		} else {
			// Without an accelerometer, getDefaultSensor yields null and registration reports
			// false.
			boolean tIsSupported = iSensorManager.registerListener(this,
					iSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			if (!tIsSupported) {
				Log.d(TAG, "Sensor.TYPE_ACCELEROMETER is not supported. unregistering listener from Sensormanager");
				iSensorManager.unregisterListener(this);
				iAccelerometerSupported = false;
				Log.d(TAG, "EXIT: resume");
			} else {
				iIsListening = true;
				Log.d(TAG, "Sensor.TYPE_ACCELEROMETER is supported. Listener registered");
				Log.d(TAG, "EXIT: resume");
			}
		}
	}

	/**
	 * Unregistering listener mechanism. Releases all resources used for
	 * Sensorlistening and shutsdown the listener mechanism. Call this method to
	 * disable all functionality. If the ShakeManager is used in Activities,
	 * this function should be called in the onPause() function.
	 */
	public void pause() {
		Log.d(TAG, "ENTER: pause");
		// Repeated calls only rewrite the stored averages.
		if (iSensorManager != null) {
			iSensorManager.unregisterListener(this);
			iSensorManager = null;
			Log.d(TAG, "unregistered listener");
		}

		iIsListening = false;

		// persist the collected values for the average
		writeAverageToFileSystem();

		Log.d(TAG, "EXIT: pause");
	}

	/**
	 * Returns if the ShakeManager is currently listening to events.
	 * 
	 * @return {@code true}, if listening
	 */
	public boolean isListening() {
		return iIsListening;
	}

	/**
	 * Checks if the Accelerometer is supported (not only the Sensor but also
	 * the SensorManager)
	 * 
	 * @return {@code true}, if supported
	 */
	public boolean isAccelerometerSupported() {
		return iSensorSupported && iAccelerometerSupported;
	}

	// Implemented from SensorEventListener
	/**
	 * Not used.
	 */
	public void onAccuracyChanged(Sensor aSensor, int aAccuracy) {
	}

	/**
	 * Handles of SensorEvents. Recognizes the shake axis by aid of the three
	 * axis and calculates and handles the shakeforce.
	 * 
	 * @param aSensor
	 *            The SensorEvent that has happened and matches to a Sensor of
	 *            the registered SensorManager in the ShakeManager.
	 */
	public void onSensorChanged(SensorEvent aSensor) {
		Log.d(TAG, "ENTER onSensorChanged");
		if ((aSensor.sensor.getType() != Sensor.TYPE_ACCELEROMETER) || iShakeListener == null) {
			Log.d(TAG, "Either no data from Accelerometer or no shakeListeners present");
			Log.d(TAG, "EXIT: onSensorChanged");
			return;
		} else {
			// Convert to three-dimensional values
			float tXValue = aSensor.values[0];
			float tYValue = aSensor.values[1];
			float tZValue = aSensor.values[2];

			boolean tPhoneIsUpwards = true;

			// Problem: phone not really flat or really held upwards. scales are not that extreme...
			if (Math.abs(tZValue) / 2.5f >= Math.abs(tYValue)) {
				tPhoneIsUpwards = false;
			} else {
				tPhoneIsUpwards = true;
			}

			Log.d(TAG, "current raw Sensor values are: X: " + tXValue + " Y: " + tYValue + " Z: " + tZValue);
			Log.d(TAG, "last raw Sensor values are: X: " + iLastX + " Y: " + iLastY + " Z: " + iLastZ);

			// calculation of the shake
			long tNow = System.currentTimeMillis();
			// Checked for every event, including those later skipped by cTIME_THRESHOLD.
			if ((tNow - iLastForce) >= cSHAKE_TIMEOUT) {
				iShakeCount = 0;
				Log.d(TAG, "Last Force greater cFORCE_THRESHOLD is older than cSHAKE_TIMEOUT. Setting shakecount to 0.");
			}

			long tDiff = (tNow - iLastTime);// Time-Difference to speedfactor
			if (tDiff >= cTIME_THRESHOLD) {
				// Change of the summed axes per second
				float tSpeed = Math.abs(tXValue + tYValue + tZValue - iLastX - iLastY - iLastZ) / tDiff * 1000.0f;

				Log.d(TAG, "Current Speed is: " + tSpeed);

				// The sample enters the average before the threshold is computed, so a strong
				// sample raises its own threshold.
				collectDataForAverage(tPhoneIsUpwards, tSpeed);

				// Example: average 100 with factor 0.6 gives 60. The floor of 35 applies before
				// the factor, so with the default factor the threshold can drop to 21.
				int tCurrentForceThreshold = (int) (getDeviceSpecificThreshold(tPhoneIsUpwards) * iAverageFaktor);
				Log.d(TAG, "calculated current force threshold is: " + tCurrentForceThreshold);

				if (tSpeed >= tCurrentForceThreshold) {
					iShakeCount++;

					Log.d(TAG, "shake " + iShakeCount + " of " + cSHAKE_COUNT + "happened.");

					// The count is only reset when a shake is reported. If cSHAKE_COUNT is reached
					// too soon after the last shake, later strong samples keep counting until the
					// duration has passed.
					if ((iShakeCount >= cSHAKE_COUNT) && (tNow - iLastShake > cSHAKE_DURATION)) {
						Log.d(TAG, "shake detected calling listeners.");
						iLastShake = tNow;
						iShakeCount = 0;

						if (!iShakeListener.isEmpty()) {
							Iterator<ShakeListener> tListenerIterator = iShakeListener.iterator();
							while (tListenerIterator.hasNext()) {
								tListenerIterator.next().onShake();
							}
						}
					}
					// Every strong sample keeps the running count alive for another
					// cSHAKE_TIMEOUT.
					iLastForce = tNow;
				}
				// The baseline only moves on evaluated events, so skipped events do not shift the
				// next speed.
				iLastTime = tNow;
				iLastX = tXValue;
				iLastY = tYValue;
				iLastZ = tZValue;
			}
			Log.d(TAG, "additional values: iLastForce: " + iLastForce + " iLastShake" + iLastShake);
			Log.d(TAG, "EXIT: onSensorChanged");
		}
	}

	/*************************************************************************/
	// private methods

	/**
	 * Method to get device specific Threshold, currently the arithmetic average
	 * of the collected values.
	 */
	private int getDeviceSpecificThreshold(boolean aIsPhoneUpwards) {
		return getArithmeticAverage(aIsPhoneUpwards);
	}

	/**
	 * calculates the arithmetic average of the given array (normally
	 * ShakeThreshold when the Phone is being held upwards).
	 * 
	 * @param aIsPhoneUpwards
	 *            indicates if the Phone is held upwards
	 * @return the arithmetic average
	 */
	private int getArithmeticAverage(boolean aIsPhoneUpwards) {
		// Starting at 1 adds 1 to every sum: [100, 200] gives 301 / 2, so 150. With an empty list,
		// 1 / 0 is Infinity, which casts to Integer.MAX_VALUE, so no sample can reach the
		// threshold.
		float tSum = 1.0f;
		float tCount;
		if (aIsPhoneUpwards) {
			for (Long tValue : iShakeThresholdUpwards) {
				tSum += tValue;
			}
			tCount = iShakeThresholdUpwards.size();
		} else {
			for (Long tValue : iShakeThresholdFlat) {
				tSum += tValue;
			}
			tCount = iShakeThresholdFlat.size();
		}

		// cFORCE_THRESHOLD is the lower bound if the calculated average is too low
		return (int) Math.max(cFORCE_THRESHOLD, tSum / tCount);
	}

	/**
	 * collect the raw data of the incoming shake speeds
	 * 
	 * @param aIsPhoneUpwards
	 *            indicates if the Phone is held upwards
	 * @param aSpeed
	 *            indicates the shake speed
	 */
	private void collectDataForAverage(boolean aIsPhoneUpwards, float aSpeed) {
		// Only strong samples are recorded, so the averages reflect shaking rather than resting
		// noise.
		if (aSpeed >= cFORCE_THRESHOLD) {
			if (aIsPhoneUpwards) {
				// Ring buffer of cAVERAGE_INTERVAL entries. The first 7 samples are appended, then
				// entries are overwritten in order.
				if (iShakeValueCountUpwards < cAVERAGE_INTERVAL) {
					iShakeThresholdUpwards.add((long) aSpeed);
					iShakeValueCountUpwards++;
				} else {
					// Example: the counter at 7 wraps to 0, index 0 is overwritten and the counter
					// becomes 1.
					iShakeValueCountUpwards %= cAVERAGE_INTERVAL;
					iShakeThresholdUpwards.set(iShakeValueCountUpwards, (long) aSpeed);
					iShakeValueCountUpwards++;
				}
			} else {
				if (iShakeValueCountFlat < cAVERAGE_INTERVAL) {
					iShakeThresholdFlat.add((long) aSpeed);
					iShakeValueCountFlat++;
				} else {
					iShakeValueCountFlat %= cAVERAGE_INTERVAL;
					iShakeThresholdFlat.set(iShakeValueCountFlat, (long) aSpeed);
					iShakeValueCountFlat++;
				}
			}
		}
	}

	/**
	 * Stores each list as whole numbers joined by ';', e.g. [120, 95] as "120;95".
	 */
	private void writeAverageToFileSystem() {
		// write average to file
		String tUpwardValues = "";
		for (Long tLong : iShakeThresholdUpwards) {
			tUpwardValues += tLong + ";";
		}

		// An empty list skips writing its key, so earlier stored values remain.
		if (!tUpwardValues.equals("")) {
			// Remove last ';' from string
			tUpwardValues = tUpwardValues.substring(0, tUpwardValues.length() - 1);
			PropertyManager.getInstance(iContext).setProperty("internal/appdata", "shakemanager.upward.average",
					tUpwardValues);
		}

		String tFlatValues = "";
		for (Long tLong : iShakeThresholdFlat) {
			tFlatValues += tLong + ";";
		}

		if (!tFlatValues.equals("")) {

			// Remove last ';' from string
			tFlatValues = tFlatValues.substring(0, tFlatValues.length() - 1);

			PropertyManager.getInstance(iContext).setProperty("internal/appdata", "shakemanager.flat.average",
					tFlatValues);
		}
	}

	/**
	 * Each list is loaded when its key exists. A malformed token makes Long.valueOf throw, which
	 * aborts the constructor.
	 */
	private void readAverageFromFileSystem() {
		String tUpwardValues = PropertyManager.getInstance(iContext).getProperty("internal/appdata",
				"shakemanager.upward.average");
		String tFlatValues = PropertyManager.getInstance(iContext).getProperty("internal/appdata",
				"shakemanager.flat.average");

		StringTokenizer tUpwardTokenizer = new StringTokenizer(tUpwardValues, ";");
		StringTokenizer tFlatTokenizer = new StringTokenizer(tFlatValues, ";");

		if (!tUpwardValues.equals(PropertyManager.cKEY_NOT_EXIST)) {
			while (tUpwardTokenizer.hasMoreTokens()) {
				iShakeThresholdUpwards.add(Long.valueOf(tUpwardTokenizer.nextToken()));
			}
		}

		if (!tFlatValues.equals(PropertyManager.cKEY_NOT_EXIST)) {
			while (tFlatTokenizer.hasMoreTokens()) {
				iShakeThresholdFlat.add(Long.valueOf(tFlatTokenizer.nextToken()));
			}
		}

		// The counters equal the list sizes, so collecting appends until 7 entries and then
		// wraps.
		iShakeValueCountUpwards = iShakeThresholdUpwards.size();
		iShakeValueCountFlat = iShakeThresholdFlat.size();
	}
}
