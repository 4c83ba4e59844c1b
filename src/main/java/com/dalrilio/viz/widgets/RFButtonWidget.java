package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.dalrilio.viz.widgets.geom.CGSize;
import com.dalrilio.viz.widgets.geom.CGSizePool;

/**
 * A Button showing its "text". Its preferred size is that of its text.
 */
public class RFButtonWidget extends RFTextWidget {

	public RFButtonWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}

	@Override
	public void createView(Context context) {
		mView = new Button(context);
	}

	/**
	 * The size of the text within size, without the view's padding (the layout adds the padding).
	 */
	@Override
	public void getPreferredSizeForLayoutSize(CGSize size, CGSize preferredSize) {
		setSizeFromTextAndPadding(size, mText);
		preferredSize.set((float) Math.max(0, mView.getMeasuredWidth() - mView.getPaddingLeft() - mView.getPaddingRight()),
				(float) Math.max(0, mView.getMeasuredHeight() - mView.getPaddingTop() - mView.getPaddingBottom()));
		preferredSize.sizeFromDevice(preferredSize);
	}

	/**
	 * Measures the view showing text with the widget's padding (layoutInfo) as the view's padding,
	 * and size (virtual units, padding excluded) as the limit of its content.
	 */
	public void setSizeFromTextAndPadding(CGSize size, String text) {
		TextView textView = (TextView) mView;
		if (!textView.getText().toString().equals(text == null ? "" : text)) {
			textView.setText(text);
		}
		mView.setPadding((int) CGSize.widthToDevice(layoutInfo.leftPadding), (int) CGSize.heightToDevice(layoutInfo.topPadding),
				(int) CGSize.widthToDevice(layoutInfo.rightPadding), (int) CGSize.heightToDevice(layoutInfo.bottomPadding));
		CGSizePool sPool = CGSizePool.getInstance();
		CGSize contentSize = sPool.allocate();
		super.getPreferredSizeForLayoutSize(size, contentSize);
		sPool.release(contentSize);
	}
}
