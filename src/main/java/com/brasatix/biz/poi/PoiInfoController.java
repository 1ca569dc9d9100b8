/*
 * Builds the detail screen for one point of interest held in poiInfo. createView stacks a
 * HeaderView, a name-and-address header and a ScrollView whose vertical layout gets up to three
 * rows: description, address and phone. Each row is built by its own add method, is skipped when
 * its text is blank, and is followed by a separator. Tapping the address row dispatches a
 * directions request and tapping the phone row places a call. Every view that a RelativeLayout
 * rule points at gets an id from nextId() first, since RIGHT_OF and LEFT_OF find their anchor by
 * id.
 */
package com.brasatix.biz.poi;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.location.Address;
import com.brasatix.device.directions.DirectionsRequest;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.StringUtils;

public class PoiInfoController extends AbstractViewController 
{
	/**
	 * Set only by the constructor and read by every add method and by the phone row's click
	 * listener. It must not be null, because addHeader calls getName() on it as soon as createView
	 * runs.
	 */
	private Poi poiInfo;

	// Scaled paddings of the header and rows
	private final int DEFAULT_PADDING = DeviceUtils.scaleInt(5);
	/**
	 * Left icons are padded EDGE_PADDING on the outer side and SMALL_PADDING toward the text, and
	 * right-hand action icons use the mirror of that, so both row edges get the same gap.
	 */
	private final int SMALL_PADDING = DeviceUtils.scaleInt(3);
	private final int HEADER_PADDING = DeviceUtils.scaleInt(10);
	private final int ROW_TOP_PADDING = DeviceUtils.scaleInt(5);
	private final int EDGE_PADDING = DeviceUtils.scaleInt(10);
	
	/**
	 * Adds a full-width block with the POI name over its address, so it sits between the
	 * HeaderView and the scroll view. Both lines are single-line: the name is cut with an ellipsis
	 * at the end, while the address scrolls as a marquee.
	 */
	private void addHeader(Context context, ViewGroup parent)
	{
		// Create the header layout
		LinearLayout headerLayout = new LinearLayout(context);
		headerLayout.setId(nextId());
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		headerLayout.setBackgroundResource(R.drawable.jobs_description_background);

		// Create Title view
		TextView title = new TextView(context);
		title.setPadding(DEFAULT_PADDING, HEADER_PADDING, DEFAULT_PADDING, 0);
		ViewStyler.getInstance().applyStyle(title, "page.title");
		title.setTextColor(Colors.getInstance().getColor("page.title"));
		// The title shows getName(), the same value later passed as the destination name of the
		// directions request.
		title.setText(poiInfo.getName());
		title.setMaxLines(1);
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.END);
		
		headerLayout.addView(title, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Create Address view; it always reports focus so the marquee keeps scrolling
		TextView address = new TextView(context) {
            @Override
            public boolean isFocused() { return true; }
            @Override
            public void onFocusChanged(boolean focused, int direction,
                    Rect rect) {
                // Only focus gains are passed to TextView. A loss is dropped, so TextView never
                // handles losing focus, which would interrupt the marquee.
                if(focused) super.onFocusChanged(focused, direction, rect);
            } 
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                // Same rule for the window: losing window focus, for example to a dialog, is not
                // passed on, so the marquee keeps running.
                if(hasFocus) super.onWindowFocusChanged(hasFocus);
            }};
        
		address.setPadding(DEFAULT_PADDING, 0, DEFAULT_PADDING, HEADER_PADDING);
		ViewStyler.getInstance().applyStyle(address, "page.subtitle");
		address.setTextColor(Colors.getInstance().getColor("page.subtitle"));
		address.setText(poiInfo.getAddress());
		address.setMaxLines(1);
		address.setSingleLine();
		// MARQUEE only applies to single-line text, which setSingleLine provides; the isFocused
		// override above is what lets it scroll.
		address.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
		headerLayout.addView(address, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Add header to the parent
		parent.addView(headerLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Adds an icon-and-text row under the localized "poi.list.info" title, then a separator. When
	 * the text is blank neither the row nor its separator is added, so the address row comes first
	 * on the screen.
	 */
	private void addDescription(Context context, ViewGroup parent)
	{
		// Do not show if the description is blank
		if (StringUtils.isBlank(poiInfo.getInfo())) {
			return;
		}
		
		// Create the description layout
		RelativeLayout descriptionLayout = new RelativeLayout(context);
		descriptionLayout.setId(nextId());
		// Focusable and clickable so the row takes focus and press states, which
		// list_selector_background draws.
		descriptionLayout.setFocusable(true);
		descriptionLayout.setClickable(true);
		descriptionLayout.setBackgroundResource(android.R.drawable.list_selector_background);
		descriptionLayout.setPadding(0, ROW_TOP_PADDING, 0, 0);

		// Add Description Icon
		ImageView descriptionIcon = new ImageView(context);
		// The text block's RIGHT_OF rule below points at this id; without an id the rule has no
		// anchor and the text would be laid over the icon.
		descriptionIcon.setId(nextId());
		descriptionIcon.setPadding(EDGE_PADDING, DEFAULT_PADDING, SMALL_PADDING, DEFAULT_PADDING);
		descriptionIcon.setImageResource(R.drawable.poi_info);

		RelativeLayout.LayoutParams descriptionIconLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		descriptionIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		descriptionLayout.addView(descriptionIcon, descriptionIconLayoutParams);
		
		// Create text layout
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setId(nextId());
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, EDGE_PADDING);
        
		// Create Title
		TextView title = new TextView(context);
		title.setText(Localizer.getInstance().getString("poi.list.info"));
		ViewStyler.getInstance().applyStyle(title, "poiinfo.item.title");
		title.setTextColor(Colors.getInstance().getColor("poiinfo.item.title"));
		textLayout.addView(title);

		// Create Description Text
		TextView description = new TextView(context);
		description.setText(poiInfo.getInfo());
		ViewStyler.getInstance().applyStyle(description, "poiinfo.item.text");
		description.setTextColor(Colors.getInstance().getColor("poiinfo.item.text"));
		textLayout.addView(description);

		// Add Text Layout to the description layout
		RelativeLayout.LayoutParams textLayoutLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, descriptionIcon.getId());
		descriptionLayout.addView(textLayout, textLayoutLayoutParams);
		
		// Add description layout to parent
		parent.addView(descriptionLayout);
		
		addSeparator(context, parent);
	}
	
	/**
	 * Adds the tappable address row when getAddress() is not blank. The same address string also
	 * appears in the header. A tap sends the DirectionsRequest built here, which pairs the POI
	 * name with an Address holding the POI coordinates, to the provider that the directions
	 * service selects at the moment of the tap.
	 */
	private void addAddress(Context context, ViewGroup parent)
	{
		if (StringUtils.isBlank(poiInfo.getAddress())) {
			return;
		}

        // The Address carries the whole address text in the STREET field. SUITE, STATE, ZIP and
        // CITY are set to empty strings rather than left unset.
        final Address addr = new Address();
        addr.setValue("STREET", poiInfo.getAddress());
        addr.setValue("SUITE", "");
        addr.setValue("STATE", "");
        addr.setValue("ZIP", "");
        addr.setValue("CITY", "");
        // The coordinates come straight from the POI, so the request carries a position even
        // though every address field except STREET is empty.
        addr.setDouble("LATITUDE", poiInfo.getLatitude());
        addr.setDouble("LONGITUDE", poiInfo.getLongitude());
		
		// Create the directions request and the address layout
		final DirectionsRequest directionsRequest = new DirectionsRequest(
				poiInfo.getName(), addr);
		RelativeLayout addressLayout = new RelativeLayout(context);
		addressLayout.setId(nextId());
		addressLayout.setFocusable(true);
		addressLayout.setClickable(true);
		addressLayout.setBackgroundResource(android.R.drawable.list_selector_background);
		addressLayout.setPadding(0, ROW_TOP_PADDING, 0, 0);
		addressLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				 
					ServiceManager.getInstance().getDirectionsService().selectProvider().dispatch(directionsRequest);
			}
		});

		// Add Address Icon
		ImageView addressIcon = new ImageView(context);
		addressIcon.setId(nextId());
		addressIcon.setPadding(EDGE_PADDING, DEFAULT_PADDING, SMALL_PADDING, DEFAULT_PADDING);
		addressIcon.setImageResource(R.drawable.jobs_marker);

		RelativeLayout.LayoutParams addressIconLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		addressIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addressLayout.addView(addressIcon, addressIconLayoutParams);
			      
	    // Add Action Icon
        ImageView actionIcon = new ImageView(context);
        actionIcon.setId(nextId());
        actionIcon.setPadding(SMALL_PADDING, DEFAULT_PADDING, EDGE_PADDING, DEFAULT_PADDING);
        actionIcon.setImageResource(R.drawable.jobs_fire_action);

        RelativeLayout.LayoutParams actionIconLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        actionIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // CENTER_VERTICAL keeps the action icon in the middle of the row however many lines the
        // address wraps to, while the left icon stays at the top.
        actionIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addressLayout.addView(actionIcon, actionIconLayoutParams);
        
		// Create address layout
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setId(nextId());
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, EDGE_PADDING);
        
		// Create Title
		TextView title = new TextView(context);
		title.setText(Localizer.getInstance().getString("poi.info.address"));
		ViewStyler.getInstance().applyStyle(title, "poiinfo.item.title");
		title.setTextColor(Colors.getInstance().getColor("poiinfo.item.title"));
		textLayout.addView(title);
		
		// Create Address Text
		TextView address = new TextView(context);
		address.setText(poiInfo.getAddress());
		ViewStyler.getInstance().applyStyle(address, "poiinfo.item.text");
		address.setTextColor(Colors.getInstance().getColor("poiinfo.item.text"));
		textLayout.addView(address);
		
		// Add text layout to the Address layout
		RelativeLayout.LayoutParams textLayoutLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Bounding the text on both sides makes a long address wrap between the two icons instead
		// of running under the action icon.
		textLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, addressIcon.getId());
		textLayoutLayoutParams.addRule(RelativeLayout.LEFT_OF, actionIcon.getId());
		addressLayout.addView(textLayout, textLayoutLayoutParams);

		// Add Address layout to parent
		parent.addView(addressLayout);
		
		addSeparator(context, parent);
	}
	
	/**
	 * Adds the phone row when getPhone() is not blank. Its layout matches the address row: contact
	 * icon on the left, action icon on the right, and text bounded between them.
	 */
	private void addContact(Context context, ViewGroup parent)
	{
		if (StringUtils.isBlank(poiInfo.getPhone())) {
			return;
		}

		// Create the contact layout
		RelativeLayout contactLayout = new RelativeLayout(context);
		contactLayout.setId(nextId());
		contactLayout.setFocusable(true);
		contactLayout.setClickable(true);
		contactLayout.setBackgroundResource(android.R.drawable.list_selector_background);
		contactLayout.setPadding(0, ROW_TOP_PADDING, 0, 0);
		contactLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The number is read from poiInfo when the row is tapped, not captured when the
				// row is built as the address row's request is.
				ServiceManager.getInstance().getPhoneService().placeCall(poiInfo.getPhone(), true);
			}
		});

		// Add Contact Icon
		ImageView contactIcon = new ImageView(context);
		contactIcon.setId(nextId());
		contactIcon.setPadding(EDGE_PADDING, DEFAULT_PADDING, SMALL_PADDING, DEFAULT_PADDING);
		contactIcon.setImageResource(R.drawable.jobs_contact);

		RelativeLayout.LayoutParams contactIconLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		contactIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		contactLayout.addView(contactIcon, contactIconLayoutParams);
		
					
		  // Add Action Icon
        ImageView actionIcon = new ImageView(context);
        actionIcon.setId(nextId());
        actionIcon.setPadding(SMALL_PADDING, DEFAULT_PADDING, EDGE_PADDING, DEFAULT_PADDING);
        actionIcon.setImageResource(R.drawable.jobs_fire_action);
        // Only this action icon sets CENTER scaling; the address row's action icon keeps the
        // ImageView default.
        actionIcon.setScaleType(ImageView.ScaleType.CENTER); 
        
        RelativeLayout.LayoutParams actionIconLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        actionIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        contactLayout.addView(actionIcon, actionIconLayoutParams);
		
		// Create contact layout
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setId(nextId());
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, EDGE_PADDING);
		
		// Create Contact Title
		TextView title = new TextView(context);
		title.setText(Localizer.getInstance().getString("poi.info.contact"));
		ViewStyler.getInstance().applyStyle(title, "poiinfo.item.title");
		title.setTextColor(Colors.getInstance().getColor("poiinfo.item.title"));
		textLayout.addView(title);
		
		// Create Contact Text
		TextView phone = new TextView(context);
		phone.setText(poiInfo.getPhone());
		ViewStyler.getInstance().applyStyle(phone, "poiinfo.item.text");
		phone.setTextColor(Colors.getInstance().getColor("poiinfo.item.text"));
		textLayout.addView(phone);
		
		// Add text layout to the contact layout
		RelativeLayout.LayoutParams textLayoutLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
		textLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, contactIcon.getId());
		textLayoutLayoutParams.addRule(RelativeLayout.LEFT_OF, actionIcon.getId());
		contactLayout.addView(textLayout, textLayoutLayoutParams);

		// Add contact layout to parent
		parent.addView(contactLayout);	
		
		addSeparator(context, parent);
	}
	
	/**
	 * Adds a full-width line exactly 1 pixel tall below a row. The height is a raw pixel count
	 * that is not passed through DeviceUtils.scaleInt. Because the height is fixed at 1, the
	 * vertical padding set on it does not make it taller.
	 */
	private void addSeparator(Context context, ViewGroup parent)
	{
		// Add Separator
		View separator = new View(context);
		separator.setBackgroundResource(R.drawable.seperator);
		separator.setPadding(0, SMALL_PADDING, 0, SMALL_PADDING);
		parent.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}
	
	/**
	 * Stores the POI only. Views are built later, each time createView runs, from whatever poiInfo
	 * holds then.
	 */
	public PoiInfoController(Poi ii) 
	{
		super("PoiInfoController");
		poiInfo = ii;
	}

	/**
	 * The order of the add calls fixes the order on screen. The HeaderView and the name/address
	 * header go straight into rootLayout, so they stay in place while only infoLayout scrolls. The
	 * ScrollView is MATCH_PARENT in both directions, so it fills the height left below them.
	 */
	@Override
	public View createView(Context context) 
	{	
		// Create Root layout
		LinearLayout rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(new HeaderView(context, Localizer.getInstance().getString("poi.list.info")));
		
		// Add header
		addHeader(context, rootLayout);

		// Create vertical layout to hold all the infoViews
		LinearLayout infoLayout = new LinearLayout(context);
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Add Description
		addDescription(context, infoLayout);
		
		// Add Address
		addAddress(context, infoLayout);
		
		// Add Contact
		addContact(context, infoLayout);

		// Create scroll view to hold the infoViews
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(infoLayout);
		
		// Add scroll view to the root layout
		rootLayout.addView(scrollView, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		return rootLayout;
	}
}
