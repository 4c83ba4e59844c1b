/*
 * Builds a checkbox widget on top of the button widget by giving it an RFCheckbox view with
 * right-aligned, vertically centred text and a left layout padding. The "selected" property links
 * both ways to the checked state: setPropertiesInternal reads it into the view, and
 * getPropertiesInternal and retainValue write the current state back as a YES/NO string. Sizing,
 * alpha and background colour are adapted to the checkbox view.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View.MeasureSpec;

import com.dalrilio.viz.R;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.listeners.CheckboxOnTouchListener;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFCheckbox;
import com.dalrilio.viz.widgets.geom.CGSize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RFCheckboxWidget extends RFButtonWidget {
	/**
	 * createView puts this value into layoutInfo.leftPadding.
	 */
	protected final int CHECKBOX_HORIZONTAL_PADDING = 40;
	/**
	 * Extra height added to the checkbox drawable's height when getPreferredSizeForLayoutSize
	 * checks for the minimum height.
	 */
	protected final int CHECKBOX_VERTICAL_PADDING = 4;
	protected int getCheckboxWidth() {
		return 53;
	}
	/**
	 * createView runs only when fAssignTagValues is true.
	 */
	public RFCheckboxWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
		if (fAssignTagValues) {
			createView(context);
		}
	}
	public void createView(Context context) {
		mView = new RFCheckbox(this, context);
		((RFCheckbox)mView).setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		layoutInfo.leftPadding = CHECKBOX_HORIZONTAL_PADDING;
	}
	public String getFormValue() {
		return ((RFCheckbox)mView).isChecked()?"YES":"NO";
	}
	/**
	 * The base class processes the list first. Each remaining "selected" entry sets the checked
	 * state and is removed through the iterator, so the caller never sees it as unprocessed.
	 */
	public List<TagValue> setPropertiesInternal(List<TagValue> props, RFSandbox rfs) throws RFShortcodeException {

		List<TagValue> propsnew = super.setPropertiesInternal(props, rfs);
		RFCheckbox checkbox = (RFCheckbox)mView;
		Iterator<TagValue> tagValues = propsnew.iterator();
		while (tagValues.hasNext()) {
			TagValue tagValue = tagValues.next();
			if (tagValue.mTag.equals("selected")) {
				boolean selected = Utility.getBoolean(tagValue.mValue);
				checkbox.setChecked(selected);
				tagValues.remove();
			}
		}
		
		return propsnew;
	}
	
	/**
	 * "selected" entries are changed in place to hold the live checked state and are left out of
	 * the returned list. Every other entry is passed through.
	 */
	public List<TagValue> getPropertiesInternal(List<TagValue> props) {
		List<TagValue> propsInternal = super.getPropertiesInternal(props);
		ArrayList<TagValue> unprocessed =new ArrayList<TagValue>();
		RFCheckbox checkbox = (RFCheckbox)mView;
		for (int i = 0; i < propsInternal.size(); i += 1) {
			TagValue tv = propsInternal.get(i);
			if (tv.mTag.equals("selected")) {
				tv.mValue = Utility.toYesNo(checkbox.isChecked());
			} else {
				unprocessed.add(tv);
			}
		}
		return unprocessed;
	}
	public void getPreferredSizeForLayoutSize(CGSize size, CGSize preferredSize) {
		// first try with text
		setSizeFromTextAndPadding(size, this.mText);
		// now make sure we have enough height to fit the text plus the drawable
		BitmapDrawable d = (BitmapDrawable)((RFCheckbox)mView).getContext().getResources().getDrawable(R.drawable.btn_check_on);
		// Example: if the drawable is 32 high and the text measures 30, 30 < 36, so the view is
		// remeasured to exactly 36 while its width stays the same.
		if (mView.getMeasuredHeight() < d.getIntrinsicHeight() + CHECKBOX_VERTICAL_PADDING) {
			int calculatedHeight = d.getIntrinsicHeight() + CHECKBOX_VERTICAL_PADDING;
			// ORing a size with MeasureSpec.EXACTLY forms the same spec as makeMeasureSpec,
			// provided the size fits in the spec's low 30 bits.
			mView.measure(mView.getMeasuredWidth() | MeasureSpec.EXACTLY, calculatedHeight | MeasureSpec.EXACTLY);
		}
		
		preferredSize.set(mView.getMeasuredWidth(), mView.getMeasuredHeight());
		preferredSize.sizeFromDevice(preferredSize);
	}
	public int applyAlphaToView(float newAlpha) {
		int iNewAlpha = (int)(newAlpha * 255);
		if (mView != null) {
			RFWidget.applyAlphaToView(mView, newAlpha);
			RFCheckbox checkbox = (RFCheckbox)mView;
			int currentTextColor = checkbox.getCurrentTextColor();
			// Keeps the RGB bits and replaces the alpha byte. Example: newAlpha 0.5 gives 127 (the
			// cast truncates 127.5), so 0xFF336699 becomes 0x7F336699.
			int newColor = (currentTextColor & 0x00FFFFFF) | (iNewAlpha << 24); 
			checkbox.setTextColor(newColor);
		}
		return iNewAlpha;		
	}
    public void applyBackgroundColor(int color) {
    	((RFCheckbox)mView).getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }
    
    public void retainValue() {
    	// Stores the current state as a "selected" tag, in the same YES/NO form that
    	// setPropertiesInternal reads back.
    	TagValue tv = new TagValue("selected", ((RFCheckbox)mView).isChecked()?"YES":"NO");
    	addTagValue(tv);
    }
    
    public void setOnTouchListener() {
    	setOnTouchListener(new CheckboxOnTouchListener());
    };     

}
