/*
 * A Spinner that builds its own ArrayAdapter of CharSequence from layout and string-array resource
 * ids. Every constructor first sets the three ids to NO_RESOURCE_ID; the AttributeSet constructor
 * then overwrites them from android:entries and the customSpinner attributes. initializeSpinner
 * creates the adapter from those ids, falling back to the platform spinner layouts, loads any
 * entries and attaches it. setEntries replaces the adapter's contents, and
 * setSelection(CharSequence) finds an entry's position in that same adapter, so both need
 * initializeSpinner to have run.
 */
package de.dravafen.lottoapp.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.dravafen.lottoapp.nlsh.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class CustomSpinner extends Spinner {

	/**
	 * Marks an id as not given; getResourceId returns it as the default when the attribute is
	 * absent.
	 */
	private static int NO_RESOURCE_ID = -1;

	private Context iContext;
	private ArrayAdapter<CharSequence> iAdapter = null;
	private int iContentResourceID, iDropDownResourceID, iChosenResourceID;

	public CustomSpinner(Context aContext) {
		super(aContext);
		iContext = aContext;
		// Default if R.styleable is absent
		iContentResourceID = NO_RESOURCE_ID;
		iDropDownResourceID = NO_RESOURCE_ID;
		iChosenResourceID = NO_RESOURCE_ID;
		initializeSpinner();
	}

	public CustomSpinner(Context aContext, int aMode) {
		super(aContext, aMode);
		iContext = aContext;
		// Default if R.styleable is absent
		iContentResourceID = NO_RESOURCE_ID;
		iDropDownResourceID = NO_RESOURCE_ID;
		iChosenResourceID = NO_RESOURCE_ID;
		initializeSpinner();
	}

	public CustomSpinner(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		iContext = aContext;
		// Default if R.styleable is absent
		iContentResourceID = NO_RESOURCE_ID;
		iDropDownResourceID = NO_RESOURCE_ID;
		iChosenResourceID = NO_RESOURCE_ID;

		// Used to pick up the "Entries" attribute, since entries isn't
		// recognized inside custom namespace.
		int[] tEntriesAttribute = { android.R.attr.entries };

		TypedArray tAttributes = iContext.obtainStyledAttributes(aAttrs,
				tEntriesAttribute);
		int tAttrCount = tAttributes.getIndexCount();

		// Entries given in XML
		if (tAttrCount == 1) {
			// getIndexCount counts only attributes actually set in XML, so a count of 1 means
			// android:entries was given; index 0 is the one requested attribute.
			iContentResourceID = tAttributes.getResourceId(0, NO_RESOURCE_ID);
		}

		tAttributes.recycle();

		tAttributes = iContext.obtainStyledAttributes(aAttrs,
				R.styleable.customSpinner);
		tAttrCount = tAttributes.getIndexCount();
		for (int i = 0; i < tAttrCount; i++) {
			// getIndex gives the styleable index of the i-th set attribute, and getResourceId
			// below reads by that index.
			int attr = tAttributes.getIndex(i);
			switch (attr) {
			case android.R.attr.entries:
				iContentResourceID = tAttributes.getResourceId(attr,
						NO_RESOURCE_ID);
				break;

			case R.styleable.customSpinner_chosenLayout:
				iChosenResourceID = tAttributes
						.getResourceId(attr, NO_RESOURCE_ID);
				break;

			case R.styleable.customSpinner_dropDownLayout:
				iDropDownResourceID = tAttributes.getResourceId(attr,
						NO_RESOURCE_ID);
				break;

			default:
				break;
			}
		}
		tAttributes.recycle();

		initializeSpinner();
	}

	public CustomSpinner(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		// The delegated constructor already runs initializeSpinner, so this second call builds a
		// new adapter that replaces the first; aDefStyle is not used.
		this(aContext, aAttrs);
		initializeSpinner();
	}

	public CustomSpinner(Context aContext, AttributeSet aAttrs, int aDefStyle,
			int aMode) {
		this(aContext, aAttrs);
		initializeSpinner();
	}

	private void initializeSpinner() {

		// The chosen layout draws the closed spinner; without one, simple_spinner_item is used.
		iAdapter = new ArrayAdapter<CharSequence>(
				iContext,
				(iChosenResourceID != NO_RESOURCE_ID) ? iChosenResourceID
						: android.R.layout.simple_spinner_item);
		iAdapter.setDropDownViewResource((iDropDownResourceID != NO_RESOURCE_ID) ? iDropDownResourceID
				: android.R.layout.simple_spinner_dropdown_item);

		// Entries are loaded only after iAdapter exists, because setEntries writes into it.
		if (iContentResourceID != NO_RESOURCE_ID) {
			setEntries(iContentResourceID);
		}

		setAdapter(iAdapter);
	}

	public void setEntries(int aResourceID) {
		// Reads the string array and copies it into an ArrayList, then passes it to the collection
		// overload.
		ArrayList<CharSequence> tEntries = new ArrayList<CharSequence>(
				Arrays.asList(getResources().getStringArray(aResourceID)));

		setEntries(tEntries);
	}

	public void setEntries(Collection<? extends CharSequence> aEntries) {
		// Clearing first makes the call a replacement, not an append; notifyDataSetChanged then
		// redraws the list.
		iAdapter.clear();
		iAdapter.addAll(aEntries);
		iAdapter.notifyDataSetChanged();
	}

	public void setSelection(CharSequence aEntry) {
		// getPosition matches with equals and gives -1 for an absent entry, which is passed on
		// unchanged.
		int tPosition = iAdapter.getPosition(aEntry);

		setSelection(tPosition);
	}

	public ArrayAdapter<CharSequence> getArrayAdapter() {
		return (iAdapter);
	}
}
