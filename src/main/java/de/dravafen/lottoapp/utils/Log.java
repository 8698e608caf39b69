/*
 * Routes log calls either to the Android system log or, when the log.external property is true, to
 * one append-only file on external storage. initialize reads the level, the external flag and the
 * file path from the PropertyManager section base/logging, then checks the storage. Until it runs,
 * every level is on and output goes to the system log. The flags and path fields are static and
 * shared by all callers, and file access is serialised on one lock.
 */
package de.dravafen.lottoapp.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * 
 * Zentrale Logklasse.
 * 
 */
public class Log {
	private final static String TAG = "Log";

	/**
	 * Level switches, all on by default; initialize only ever clears them and never sets them
	 * back.
	 */
	static Boolean cINFO = true;
	static Boolean cEXCEPTION = true;
	static Boolean cWARN = true;
	static Boolean cDEBUG = true;
	static Boolean cVERBOSE = true;

	private static Boolean cExternal = false;

	private static boolean cExternalStorageAvailable = false;
	private static boolean cExternalStorageWriteable = false;

	private static String cExternalPath = "";
	private static String cLogFileName = "";
	
	/**
	 * Guards cExternalPath, cLogFileName and each file append, so a path change cannot interleave
	 * with a write.
	 */
	private static Object cLock = new Object();

	public static synchronized void initialize(Context aContext) {
		PropertyManager tPropManager = PropertyManager.getInstance(aContext);
		Integer tLevel;
		try {
			// A non-numeric level becomes 1, which leaves only errors enabled; the failure itself
			// is logged before any flag is cleared.
			tLevel = Integer.valueOf(tPropManager.getProperty("base/logging",
					"log.level"));
		} catch (NumberFormatException ex) {
			e(TAG, "Could not identify log-level. Level will be 1", ex);
			tLevel = 1;
		}

		// Each threshold clears one more level: for example level 3 turns off verbose and debug
		// but keeps info, warn and error, and 0 or below turns all five off.
		if (tLevel != null) {
			if (tLevel < 5) {
				cVERBOSE = false;
			}
			if (tLevel < 4) {
				cDEBUG = false;
			}
			if (tLevel < 3) {
				cINFO = false;
			}
			if (tLevel < 2) {
				cWARN = false;
			}
			if (tLevel < 1) {
				cEXCEPTION = false;
			}
		}

		cExternal = Boolean.valueOf(tPropManager.getProperty("base/logging",
				"log.external"));

		String tExternalPath = tPropManager.getProperty("base/logging",
				"log.external.path");
		// The last slash-separated token is the file name and the rest is the directory, e.g.
		// "/logs/app/out.txt" gives directory "/logs/app" and file "out.txt"; a path with no
		// tokens leaves the file name as it was.
		StringTokenizer tTokenizer = new StringTokenizer(tExternalPath, "/");
		synchronized(cLock){
			cExternalPath = "";
			while (tTokenizer.hasMoreTokens()){
				String tToken = tTokenizer.nextToken();
				
				if (tTokenizer.hasMoreTokens()){
					cExternalPath += "/" + tToken;
				} else {
					cLogFileName = tToken;
				}
			}
		}
		
		// Runs whether or not external logging is on, so with mounted storage the directory is
		// created and an oversized file trimmed either way; it may also switch external logging
		// off.
		checkExternalMedia();
	}

	/**
	 * Each level method checks its flag, then writes either to the system log or to the file with
	 * its level label; e is gated by cEXCEPTION and labelled ERROR.
	 */
	public static void i(String aTag, String aString) {
		if (cINFO) {
			if (!cExternal) {
				android.util.Log.i(aTag, aString);
			} else {
				writeToSDFile("INFO", aTag, aString, null);
			}
		}
	}

	public static void i(String aTag, String aString, Throwable aThrowable) {
		if (cINFO) {
			if (!cExternal) {
				android.util.Log.i(aTag, aString, aThrowable);
			} else {
				writeToSDFile("INFO", aTag, aString, aThrowable);
			}
		}
	}

	public static void e(String aTag, String aString) {
		if (cEXCEPTION) {
			if (!cExternal) {
				android.util.Log.e(aTag, aString);
			} else {
				writeToSDFile("ERROR", aTag, aString, null);
			}
		}
	}

	public static void e(String aTag, String aString, Throwable aThrowable) {
		if (cEXCEPTION) {
			if (!cExternal) {
				android.util.Log.e(aTag, aString, aThrowable);
			} else {
				writeToSDFile("ERROR", aTag, aString, aThrowable);
			}
		}
	}

	public static void d(String aTag, String aString) {
		if (cDEBUG) {
			if (!cExternal) {
				android.util.Log.d(aTag, aString);
			} else {
				writeToSDFile("DEBUG", aTag, aString, null);
			}
		}
	}

	public static void d(String aTag, String aString, Throwable aThrowable) {
		if (cDEBUG) {
			if (!cExternal) {
				android.util.Log.d(aTag, aString, aThrowable);
			} else {
				writeToSDFile("DEBUG", aTag, aString, aThrowable);
			}
		}
	}

	public static void v(String aTag, String aString) {
		if (cVERBOSE) {
			if (!cExternal) {
				android.util.Log.v(aTag, aString);
			} else {
				writeToSDFile("VERBOSE", aTag, aString, null);
			}
		}
	}

	public static void v(String aTag, String aString, Throwable aThrowable) {
		if (cVERBOSE) {
			if (!cExternal) {
				android.util.Log.v(aTag, aString, aThrowable);
			} else {
				writeToSDFile("VERBOSE", aTag, aString, aThrowable);
			}
		}
	}

	public static void w(String aTag, String aString) {
		if (cWARN) {
			if (!cExternal) {
				android.util.Log.w(aTag, aString);
			} else {
				writeToSDFile("WARN", aTag, aString, null);
			}
		}
	}

	public static void w(String aTag, String aString, Throwable aThrowable) {
		if (cWARN) {
			if (!cExternal) {
				android.util.Log.w(aTag, aString, aThrowable);
			} else {
				writeToSDFile("WARN", aTag, aString, aThrowable);
			}
		}
	}

	private static void checkExternalMedia() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			cExternalStorageWriteable = true;
			cExternalStorageAvailable = true;
			
			File tRoot = Environment.getExternalStorageDirectory();
			File tFile;
			
			synchronized (cLock) {
				File tDir = new File(tRoot.getAbsolutePath() + cExternalPath);
				if (!tDir.exists()){
					tDir.mkdirs();
				}
				
				tFile = new File(tDir, cLogFileName);
				// Size is taken in whole mebibytes by integer division, so a file is removed only
				// from 6 MiB on: 5.9 MiB gives 5 and is kept. A missing file has length 0.
				long tSize = (tFile.length() / 1024 / 1024);
				
				if (tSize > 5){
					tFile.delete();
				}
			}

		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			cExternalStorageAvailable = true;
			cExternalStorageWriteable = false;

			d(TAG,
					"External storage only allows read-access. Falling back to internal Logging");
			cExternal = false;
		} else {
			cExternalStorageWriteable = false;
			cExternalStorageAvailable = false;

			d(TAG,
					"External storage not available. Falling back to internal Logging");
			cExternal = false;
		}
	}

	private static void writeToSDFile(String level, String tag, String msg,
			Throwable t) {
		// Find the root of the external storage.
		File root = android.os.Environment.getExternalStorageDirectory();
		File tFile;
		
		synchronized(cLock){
			File tDir = new File(root.getAbsolutePath() + cExternalPath);
			if (!tDir.exists()){
				tDir.mkdirs();
			}
			
			tFile = new File(tDir, cLogFileName);

			FileWriter tFileWriter = null;
			try {
				Date tDate = new Date();
				Timestamp ts = new Timestamp(tDate.getTime());

				// Opening in append mode and closing per call means each entry adds one line and
				// no handle stays open.
				tFileWriter = new FileWriter(tFile, true);

				// Produces e.g. "[WARN at <timestamp>] : [Net] : [timeout]", with the stack trace
				// in a further bracket when a Throwable is given.
				String tLogMsg = "[" + level + " at " + ts + "] : [" + tag
						+ "] : [" + msg + "]";

				if (t != null) {
					tLogMsg += " : [" + android.util.Log.getStackTraceString(t) + "]";
				}
				
				tFileWriter.append(tLogMsg + "\n");

				tFileWriter.flush();
			} catch (FileNotFoundException e) {
				// Failures go straight to the system log rather than through this class, since w
				// would come back here while external logging is on.
				android.util.Log
						.w(TAG,
								"File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
			} catch (IOException e) {
				android.util.Log.w(TAG, "Exception is: " + e);
			} finally {
				if (tFileWriter != null) {
					try {
						tFileWriter.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

	}
}
