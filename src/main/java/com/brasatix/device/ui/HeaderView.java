/*
 * Draws a page header strip: a vertical two-color gradient with a title on the left and, unless
 * disabled, the current date on the right. Colors and text styles come from Colors and ViewStyler
 * keys. The date is formatted once at construction and is not updated afterwards.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.DateFormatter;

import java.util.Date;

public class HeaderView extends RelativeLayout {

	TextView dateView;
	TextView titleView;

	/**
	 * Density-independent height: the constructor multiplies it by the display density and
	 * truncates, so 25 at density 1.5 gives 37 pixels.
	 */
	final int headerHeight = 25;

	public HeaderView(Context context, String title) {
		this(context, title, true);
	}

	public HeaderView(Context context, String title, boolean showDate) {
		super(context);

		float density = context.getResources().getDisplayMetrics().density;

		RelativeLayout headerContainer = new RelativeLayout(context);
		GradientDrawable headerGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Colors.getInstance().getColor("viewheader.gradient_0"),
				Colors.getInstance().getColor("viewheader.gradient_1") });
		headerContainer.setBackgroundDrawable(headerGradient);
		addView(headerContainer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (density * headerHeight)));

		if (showDate) {
			dateView = new TextView(context);
			// Ids 1 and 2 only need to be unique inside headerContainer, where the title's LEFT_OF
			// rule finds the date by id.
			dateView.setId(1);
			dateView.setTextColor(Colors.getInstance().getColor("page.header.date"));
			ViewStyler.getInstance().applyStyle(dateView, "page.header.date");

			dateView.setShadowLayer(4, 0, 0, Colors.getInstance().getColor("default.shadow"));
			dateView.setPadding(0, 1, 5, 1);

			dateView.setText(DateFormatter.formatDate(new Date()));

			LayoutParams lparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lparams.addRule(RelativeLayout.CENTER_VERTICAL);
			lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			headerContainer.addView(dateView, lparams);
		}

		titleView = new TextView(context);
		titleView.setId(2);
		titleView.setTextColor(Colors.getInstance().getColor("page.header.text"));
		ViewStyler.getInstance().applyStyle(titleView, "page.header.text");

		titleView.setShadowLayer(4, 0, 0, Colors.getInstance().getColor("default.shadow"));
		titleView.setPadding(5, 1, 0, 1);

		titleView.setText(title);

		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);

		LayoutParams lparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparams.addRule(RelativeLayout.CENTER_VERTICAL);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		// With a date, the title stops where the date begins, so a long title is cut with an
		// ellipsis instead of running under the date; without one, it may span the row.
		if (showDate) {
			lparams.addRule(RelativeLayout.LEFT_OF, dateView.getId());
		}

		headerContainer.addView(titleView, lparams);

	}

	public void setTitle(String title) {
		if (titleView != null)
			titleView.setText(title);
	}
}
