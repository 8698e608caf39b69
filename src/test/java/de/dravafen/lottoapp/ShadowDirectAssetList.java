package de.dravafen.lottoapp;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix: Robolectric's AssetManager.list also names the files of subfolders
 * ("base/logging.properties"); a device names only the folder's own entries ("base").
 */
@Implements(AssetManager.class)
public class ShadowDirectAssetList extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long aPtr, String aPath) throws IOException {
		String[] tNames = ShadowArscAssetManager14.nativeList(aPtr, aPath);
		if (tNames == null) {
			return null;
		}
		Set<String> tDirect = new LinkedHashSet<String>();
		for (String tName : tNames) {
			tDirect.add(tName.contains("/") ? tName.substring(0, tName.indexOf('/')) : tName);
		}
		return tDirect.toArray(new String[0]);
	}
}
