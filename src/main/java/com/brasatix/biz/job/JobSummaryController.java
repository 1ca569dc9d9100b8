/*
 * Builds and drives the screen for one job. A header shows the job's display id and optional name,
 * above a ViewFlipper that holds a scrollable summary page (scheduled start, address, contact,
 * description) and a details page (priority, schedule, duration, status, attributes), with a
 * bottom menu bar. The mode field decides which page and which titles are shown, and the details
 * menu item toggles it. The view ids recorded while building rows and menu items are compared in
 * onClick to route taps to the calendar dialog, directions, a phone call, the page flip, job
 * actions or the jobs list. While shown, the controller is the persistence service's transaction
 * listener, and commit leaves the screen once the job is no longer stored.
 */
package com.brasatix.biz.job;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.streetsmart.feature.R;
import com.brasatix.biz.location.Address;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.directions.DirectionsRequest;
import com.brasatix.device.persistence.Committable;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.MenuBar;
import com.brasatix.device.ui.MenuItem2;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

/**
 * Controller class that builds the summary and detail pages of a Job
 */
public class JobSummaryController
        extends AbstractViewController implements View.OnClickListener, Committable {
    /**
     * Shared logger; the debug and error messages here pass the class name as their tag.
     */
    private final static Logger2 LOG2 = Logger2.getLogger("UIInfo");

    /**
     * Ids of clickable views, assigned while building the rows and menu items and compared with
     * the clicked view's id in onClick. jobsRowId belongs to the menu item that opens the jobs
     * list, and calendarRowId to the scheduled start row.
     */
    private int jobsRowId, calendarRowId;
    /**
     * Header bar whose title onClick swaps between the summary and details titles.
     */
    HeaderView tabBar;
    /**
     * Holds the summary page as its first child and the details page as its second, so showNext
     * moves to details and showPrevious moves back.
     */
    private ViewFlipper flipper;
    /**
     * Set only when the address and contact rows are actually built.
     */
    private int addressRowId, contactRowId;
    /**
     * Menu item ids, redrawn on every createMenuItems call.
     */
    private int detailsButtonId, actionsRowId;
    /**
     * The two values of mode. mode starts as SUMMARY_MODE and is read by createView,
     * createMenuItems and onClick, so a rebuilt view opens on the page last chosen.
     */
    private final byte SUMMARY_MODE = 0;
    private final byte DETAILS_MODE = 1;
    private byte mode = SUMMARY_MODE;
    // spacing of the pages, in pixels
    private final int textPadding = DeviceUtils.scaleInt(5);
    private final int titlePadding = DeviceUtils.scaleInt(8);
    private final int edgePadding = DeviceUtils.scaleInt(10);
    private final int iconPadding = DeviceUtils.scaleInt(5);
    private final int rowPadding = DeviceUtils.scaleInt(10);
    /**
     * The job whose fields are shown; set once in the constructor and read by the page builders
     * and click handlers.
     */
    private Job job;

    /**
     * Constructor for the controller class, should be instantiated using the
     * Job whose details will be presented in the summary page(s)
     *
     * @param job Job object to display
     */
    public JobSummaryController(Job job) {
        super("JobInfoController");
        this.job = job;
    }

    /**
     * Add header of the summary page. Contains the Job title and, if present,
     * the Job name
     *
     * @param ctx       Context
     * @param container view to which the header should be added
     */
    private void addHeader(Context ctx, ViewGroup container) {
        //Header has title and subtitle (if applicable)
        LinearLayout header = new LinearLayout(ctx);
        header.setId(nextId());
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundResource(R.drawable.jobs_description_background);

        TextView name = new TextView(ctx);
        name.setPadding(textPadding, titlePadding, textPadding, 0);
        ViewStyler.getInstance().applyStyle(name, "page.title");
        name.setTextColor(Colors.getInstance().getColor("page.title"));
        // The first line shows the job's display id, cut to one line with a trailing ellipsis when
        // it is too long.
        name.setText(job.getDisplayJobId());
        name.setMaxLines(1);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);

        header.addView(name, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The subtitle is added only when the job's NAME column is not blank, so a nameless job
        // gets a one-line header.
        if (!StringUtils.isBlank(job.getString("NAME"))) {
            TextView subtitle = new TextView(ctx);
            subtitle.setPadding(textPadding, 0, textPadding, titlePadding);
            ViewStyler.getInstance().applyStyle(subtitle, "page.subtitle");
            subtitle.setTextColor(Colors.getInstance().getColor("page.subtitle"));
            subtitle.setText(job.getString("NAME"));
            subtitle.setMaxLines(1);
            subtitle.setSingleLine();
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            header.addView(subtitle, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        container.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Add an address row to the summary page
     *
     * @param ctx       Context
     * @param container view to which the address row should be added
     * @param contact   JobLocation instance of the Job
     */
    private void addAddressRow(Context ctx, ViewGroup container, JobLocation contact) {
        Address address = contact.getAddress();

        // A null address adds no row and no separator; it only logs.
        if (address != null) {
            // An address whose short format equals the localized no-address text and that has no
            // coordinates has nothing to show or navigate to, so nothing is added. With
            // coordinates, it still gets a row that shows latitude and longitude.
            if (address.format(false).equals(Localizer.getInstance().getString("address.noaddress")) && !address.hasCoordinates()) {
                LOG2.debug("JobSummaryController", "No Address associated with this Job");
                return;
            }

            RelativeLayout addressRow = new RelativeLayout(ctx);
            addressRow.setId(nextId());
            addressRow.setFocusable(true);
            addressRow.setClickable(true);
            addressRow.setBackgroundResource(android.R.drawable.list_selector_background);
            addressRow.setPadding(0, rowPadding, 0, 0);
            // Recorded so that onClick can start directions when this row is tapped.
            addressRowId = addressRow.getId();
            addressRow.setOnClickListener(this);

            // Row layout: the marker icon is pinned left, the action icon is pinned right and
            // vertically centered, and the text column sits between them through RIGHT_OF and
            // LEFT_OF rules. That is why both icons get ids before the column is added.
            ImageView markerView = new ImageView(ctx);
            markerView.setId(nextId());
            markerView.setPadding(edgePadding, textPadding, iconPadding, textPadding);
            markerView.setImageResource(R.drawable.jobs_marker);
            RelativeLayout.LayoutParams markerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            markerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addressRow.addView(markerView, markerLp);

            ImageView actionView = new ImageView(ctx);
            actionView.setId(nextId());
            actionView.setPadding(iconPadding, textPadding, edgePadding, textPadding);
            actionView.setImageResource(R.drawable.jobs_fire_action);
            RelativeLayout.LayoutParams actionLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            actionLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            actionLp.addRule(RelativeLayout.CENTER_VERTICAL);
            addressRow.addView(actionView, actionLp);

            LinearLayout addressContainer = new LinearLayout(ctx);
            addressContainer.setId(nextId());
            addressContainer.setOrientation(LinearLayout.VERTICAL);
            addressContainer.setPadding(textPadding, textPadding, textPadding, edgePadding);

            TextView label = new TextView(ctx);
            label.setText(Localizer.getInstance().getString("jobs.summary.address"));
            ViewStyler.getInstance().applyStyle(label, "jobinfo.item.title");
            label.setTextColor(Colors.getInstance().getColor("jobinfo.item.title"));
            addressContainer.addView(label);

            String locationName = contact.getLocationName();

            // The location name line is added only when the name is non-empty.
            if (!StringUtils.isEmpty(locationName)) {
                TextView locationNameView = new TextView(ctx);
                locationNameView.setText(locationName);
                ViewStyler.getInstance().applyStyle(locationNameView, "jobinfo.item.text");
                locationNameView.setTextColor(Colors.getInstance().getColor("jobinfo.item.text"));
                addressContainer.addView(locationNameView);
            }

            TextView addressView = new TextView(ctx);
            // If format(false) equals the no-address text but coordinates exist, the line reads
            // the localized lat/lon label, a space, the latitude, " / " and the longitude.
            // Otherwise it shows the long form from format(true).
            addressView.setText((!(address.format(false).equals(Localizer.getInstance().getString("address.noaddress"))) ?
                                        address.format(true) : (Localizer.getInstance().getString("address.lat.lon") + " " + address.getLatitude() + " / " + address.getLongitude())));
            ViewStyler.getInstance().applyStyle(addressView, "jobinfo.item.text");
            addressView.setTextColor(Colors.getInstance().getColor("jobinfo.item.text"));
            addressContainer.addView(addressView);

            RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            containerLp.addRule(RelativeLayout.RIGHT_OF, markerView.getId());
            containerLp.addRule(RelativeLayout.LEFT_OF, actionView.getId());
            addressRow.addView(addressContainer, containerLp);

            container.addView(addressRow);
            // The separator follows the row, so the next row starts below a divider.
            addSeparator(ctx, container);
        } else {
            LOG2.debug("JobSummaryController", "No Address associated with this Job");
        }
    }

    /**
     * Add a row with specified label and content
     *
     * @param ctx       Context
     * @param container view to which the row should be added
     * @param label     Row label
     * @param content   Row content
     */
    private void addLabeledRow(Context ctx, ViewGroup container, CharSequence label, CharSequence content) {
        // Label and content are each optional: a null label or null content skips only its own
        // TextView, and passing both as null adds nothing.
        if (label != null) {
            TextView labelView = new TextView(ctx);
            labelView.setText(label);
            ViewStyler.getInstance().applyStyle(labelView, "jobinfo.item.title");
            labelView.setTextColor(Colors.getInstance().getColor("jobinfo.item.title"));
            // The label is padded only above and the content only below, so a pair reads as one
            // block spaced from its neighbours.
            labelView.setPadding(textPadding, rowPadding, textPadding, 0);
            container.addView(labelView);
        }

        if (content != null) {
            TextView contentView = new TextView(ctx);
            contentView.setText(content);
            ViewStyler.getInstance().applyStyle(contentView, "jobinfo.item.text");
            contentView.setTextColor(Colors.getInstance().getColor("jobinfo.item.text"));
            contentView.setPadding(textPadding, 0, textPadding, rowPadding);
            // HideReturnsTransformationMethod keeps carriage return characters in the stored text
            // from being drawn.
            contentView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            container.addView(contentView);
        }
    }

    /**
     * Open the calendar editor with a new event for the given Job
     */
    private void addToCalendar(Job job) {
        // Any exception while building or launching the intent, for example when no app handles
        // it, is logged and swallowed, so the tap ends with no visible result.
        try {
            // Add Start day, End Day, Title,Location and description to intent and fire it.
            Intent event = new Intent(Intent.ACTION_EDIT);
            // The calendar event item type, paired with ACTION_EDIT, asks a calendar app for an
            // editor filled from the extras below.
            event.setType("vnd.android.cursor.item/event");
            Date scheduledStart = job.getDate("SCHEDULED_START");

            // Begin and end times are sent as epoch milliseconds, and each is left out when its
            // column is null.
            if (scheduledStart != null) {
                event.putExtra("beginTime", scheduledStart.getTime());
            }

            Date scheduledEnd = job.getDate("SCHEDULED_END");

            if (scheduledEnd != null) {
                event.putExtra("endTime", scheduledEnd.getTime());
            }

            event.putExtra("title", job.getDisplayName());
            JobLocation contact = job.getContact();

            if (contact != null && contact.getAddress() != null) {
                // The location is added only when the contact has an address.
                event.putExtra("eventLocation", contact.getAddress().format(false));
            }

            // Title and description both carry the job's display name.
            event.putExtra("description", job.getDisplayName());
            NativeActivity.instance.startActivity(event);
        } catch (Exception e) {
            LOG2.error("JobSummaryController", "error in adding the event to calendar..");
        }
    }

    /**
     * Build the summary page
     *
     * @param ctx       Context
     * @param container View to which the build page will be added
     */
    private void buildSummaryPage(Context ctx, ViewGroup container) {
        // The ScrollView gets a single vertical LinearLayout child, since a ScrollView hosts only
        // one direct child; the rows are appended to that child in display order.
        ScrollView sv = new ScrollView(ctx);
        sv.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        container.addView(sv, lp);
        LinearLayout summary = new LinearLayout(ctx);
        summary.setOrientation(LinearLayout.VERTICAL);
        sv.addView(summary, lp);
        // Row order on the page is scheduled start, address, contact, then description; each
        // helper decides for itself whether to add anything.
        addScheduledStartRow(ctx, summary);
        JobLocation contact = job.getContact();
        // Without a JobLocation, neither the address row nor the contact row is attempted.
        if (contact != null) {
            addAddressRow(ctx, summary, contact);
            addContactRow(ctx, summary, contact);
        } else {
            LOG2.debug("JobSummaryController", "No Location associated with this Job");
        }

        // The description is added only when JOB_DESCRIPTION is not blank, and addDescriptionRow
        // places its separator above the text.
        if (!StringUtils.isBlank(job.getString("JOB_DESCRIPTION"))) {
            addDescriptionRow(ctx, summary);
        }
    }

    /**
     * Add contact row to the summary page. Consumes provided JobLocation instance
     * to get the contact name and contact number. Preference settings
     * "display.cname" and "display.cphone" are respected while adding the contact details
     *
     * @param ctx       Context
     * @param container View to which the contact row should be added
     * @param contact   JobLocation instance of the Job
     */
    private void addContactRow(Context ctx, ViewGroup container, JobLocation contact) {
        String contactName = contact.getStringOr("CONTACT_NAME", "");
        String contactPhone = contact.getStringOr("CONTACT_PHONE", "");

        // The row is skipped only when name and phone are both null or empty; one present value is
        // enough to continue.
        if ((contactName == null || contactName.length() <= 0) && (contactPhone == null || contactPhone.length() <= 0)) {
            LOG2.debug("JobSummaryController", "No Contact associated with this Job");
            return;
        }

        boolean dispContactName, dispContactNumber;

        // Both preferences default to false, so when neither setting is saved no contact row is
        // shown.
        dispContactName = UserSettings.getBoolean("display.cname", false);
        dispContactNumber = UserSettings.getBoolean("display.cphone", false);

        if (!dispContactName && !dispContactNumber) {
            LOG2.debug("JobSummaryController", "Pref disabled to show Contact");
            return;
        }

        RelativeLayout contactRow = new RelativeLayout(ctx);
        contactRow.setId(nextId());
        contactRow.setFocusable(true);
        contactRow.setClickable(true);
        contactRow.setBackgroundResource(android.R.drawable.list_selector_background);
        contactRow.setPadding(0, rowPadding, 0, 0);
        // Recorded so that a tap on this row places a phone call from onClick.
        contactRowId = contactRow.getId();
        contactRow.setOnClickListener(this);

        ImageView markerView = new ImageView(ctx);
        markerView.setId(nextId());
        markerView.setPadding(edgePadding, textPadding, iconPadding, textPadding);
        markerView.setImageResource(R.drawable.jobs_contact);
        RelativeLayout.LayoutParams markerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        markerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        contactRow.addView(markerView, markerLp);

        ImageView actionView = new ImageView(ctx);
        actionView.setId(nextId());
        actionView.setPadding(iconPadding, textPadding, edgePadding, textPadding);
        actionView.setImageResource(R.drawable.jobs_fire_action);
        actionView.setScaleType(ImageView.ScaleType.CENTER);
        RelativeLayout.LayoutParams actionLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        actionLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionLp.addRule(RelativeLayout.CENTER_VERTICAL);
        contactRow.addView(actionView, actionLp);

        LinearLayout contactContainer = new LinearLayout(ctx);
        contactContainer.setId(nextId());
        contactContainer.setOrientation(LinearLayout.VERTICAL);
        contactContainer.setPadding(textPadding, textPadding, textPadding, edgePadding);

        TextView label = new TextView(ctx);
        label.setText(Localizer.getInstance().getString("jobs.summary.contact"));
        ViewStyler.getInstance().applyStyle(label, "jobinfo.item.title");
        label.setTextColor(Colors.getInstance().getColor("jobinfo.item.title"));
        contactContainer.addView(label);

        // Each line depends only on its own preference, so an enabled line can be empty. For
        // example, with both preferences on, a contact with a name but no phone shows the label,
        // the name and an empty phone line.
        if (dispContactName) {
            TextView nameView = new TextView(ctx);
            nameView.setText(contactName);
            ViewStyler.getInstance().applyStyle(nameView, "jobinfo.item.text");
            nameView.setTextColor(Colors.getInstance().getColor("jobinfo.item.text"));
            contactContainer.addView(nameView);
        }

        if (dispContactNumber) {
            TextView phoneView = new TextView(ctx);
            phoneView.setText(contactPhone);
            ViewStyler.getInstance().applyStyle(phoneView, "jobinfo.item.text");
            phoneView.setTextColor(Colors.getInstance().getColor("jobinfo.item.text"));
            contactContainer.addView(phoneView);
        }

        RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        containerLp.addRule(RelativeLayout.RIGHT_OF, markerView.getId());
        containerLp.addRule(RelativeLayout.LEFT_OF, actionView.getId());
        contactRow.addView(contactContainer, containerLp);

        container.addView(contactRow);
        addSeparator(ctx, container);
    }

    /**
     * Add scheduled start row to the summary page. Preference
     * setting "display.sched_start_date" is observed before adding schedule start
     * details.
     *
     * @param ctx       Context
     * @param container View to which schedule row should be added
     */
    private void addScheduledStartRow(Context ctx, ViewGroup container) {
        //Observe preference setting before displaying
        if (UserSettings.getBoolean("display.sched_start_date", false)) {
            Date scheduledStart = job.getDate("SCHEDULED_START");

            // The row is built whenever the preference is on, even with no scheduled start; in
            // that case its text reads ASAP or OPEN.
            RelativeLayout contactRow = new RelativeLayout(ctx);
            contactRow.setId(nextId());
            contactRow.setFocusable(true);
            contactRow.setClickable(true);
            contactRow.setBackgroundResource(android.R.drawable.list_selector_background);
            contactRow.setPadding(0, edgePadding, 0, 0);
            // The id is always recorded, but the click listener is attached only when a start date
            // exists, so a row without a date never reaches the calendar dialog in onClick.
            calendarRowId = contactRow.getId();

            if (scheduledStart != null) {
                contactRow.setOnClickListener(this);
            }

            ImageView calendarView = new ImageView(ctx);
            calendarView.setId(nextId());
            calendarView.setPadding(edgePadding, iconPadding, iconPadding, textPadding);
            calendarView.setImageResource(R.drawable.jobs_calendar);
            RelativeLayout.LayoutParams calendarLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            calendarLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            contactRow.addView(calendarView, calendarLp);

            // The add icon appears only on touch-screen devices, and only under the same condition
            // that makes the row tappable: a known start date.
            if (NativeActivity.instance.isTouchScreenDevice()) {
                if (scheduledStart != null) {
                    ImageView addView = new ImageView(ctx);
                    addView.setId(nextId());
                    addView.setPadding(iconPadding, textPadding, edgePadding, textPadding);
                    addView.setImageResource(R.drawable.jobs_add);
                    RelativeLayout.LayoutParams addLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    addLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    addLp.addRule(RelativeLayout.CENTER_VERTICAL);
                    contactRow.addView(addView, addLp);
                }
            }

            LinearLayout contactContainer = new LinearLayout(ctx);
            contactContainer.setId(nextId());
            contactContainer.setOrientation(LinearLayout.VERTICAL);
            contactContainer.setPadding(textPadding, textPadding, textPadding, edgePadding);

            TextView label = new TextView(ctx);
            label.setText(Localizer.getInstance().getString("jobs.summary.scheduledstart"));
            ViewStyler.getInstance().applyStyle(label, "jobinfo.item.title");
            label.setTextColor(Colors.getInstance().getColor("jobinfo.item.title"));

            TextView text = new TextView(ctx);
            ViewStyler.getInstance().applyStyle(text, "jobinfo.item.text");
            text.setTextColor(Colors.getInstance().getColor("jobinfo.item.text"));
            text.setText(formatScheduledStart());

            contactContainer.addView(label);
            contactContainer.addView(text);

            RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The text column sits to the right of the calendar icon. No LEFT_OF rule is set,
            // since the add icon may not exist.
            containerLp.addRule(RelativeLayout.RIGHT_OF, calendarView.getId());
            contactRow.addView(contactContainer, containerLp);

            container.addView(contactRow);
            addSeparator(ctx, container);
        }
    }

    /**
     * Build a detail page of the Job summary
     *
     * @param ctx       Context
     * @param container top view to which the details page should be added
     */
    private void buildDetailsPage(Context ctx, ViewGroup container) {
        final ScrollView details = new ScrollView(ctx);
        details.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        container.addView(details, lp);
        LinearLayout detailsContent = new LinearLayout(ctx);
        detailsContent.setId(nextId());
        detailsContent.setOrientation(LinearLayout.VERTICAL);
        // Rows come in this order: priority (no separator above), scheduled start, duration,
        // status and attributes, and each of the later rows starts with its own separator. Only
        // the status row is added unconditionally.
        addPriorityRow(ctx, detailsContent);
        addScheduleRow(ctx, detailsContent);
        addDurationRow(ctx, detailsContent);
        addStatusRow(ctx, detailsContent);
        addAttributeRows(ctx, detailsContent);
        details.addView(detailsContent, lp);
    }

    /**
     * Add the priority description to the details page
     *
     * @param ctx       Context
     * @param container View to which the priority row should be added
     */
    private void addPriorityRow(Context ctx, ViewGroup container) {
        // Off by default. If the description is null, addLabeledRow adds only the label.
        if (UserSettings.getBoolean("display.priority", false)) {
            addLabeledRow(ctx, container, Localizer.getInstance().getString("jobs.summary.priority"), job.getString("PRIORITY_DESCRIPTION"));
        }
    }

    /**
     * Add job description to the summary page
     *
     * @param ctx       Context
     * @param container View to which the description row should be added
     */
    private void addDescriptionRow(Context ctx, ViewGroup container) {
        // The separator goes above the description, unlike the summary rows, which add theirs
        // below.
        addSeparator(ctx, container);
        addLabeledRow(ctx, container, Localizer.getInstance().getString("jobs.summary.description"), job.getString("JOB_DESCRIPTION"));
    }

    /**
     * Add the scheduled start date to details page
     *
     * @param ctx       Context
     * @param container View to which the schedule row should be added
     */
    private void addScheduleRow(Context ctx, ViewGroup container) {
        //Sched Start Date should be present only if settings accept it.
        if (UserSettings.getBoolean("display.sched_start_date", false)) {
            // Uses formatScheduledStart, as the summary row does, so both pages show the same
            // ASAP, OPEN or date text.
            addSeparator(ctx, container);
            addLabeledRow(ctx, container, Localizer.getInstance().getString("jobs.summary.scheduledstart"),
                                 formatScheduledStart()
            );
        }
    }

    /**
     * Add (projected) duration to the details page
     *
     * @param ctx       Context
     * @param container View to which the duration row should be added
     */
    private void addDurationRow(Context ctx, ViewGroup container) {
        //Duration should be present only if settings accept it.
        if (UserSettings.getBoolean("display.duration", false)) {
            addSeparator(ctx, container);
            // DURATION is read as an int and rendered through Job.formatMinutes.
            int duration = job.getInt("DURATION");
            addLabeledRow(ctx, container, Localizer.getInstance().getString("jobs.summary.duration.estimated"),
                                 Job.formatMinutes(duration)
            );
        }
    }

    /**
     * Add current status to the details page
     *
     * @param ctx       Context
     * @param container View to which the status row should be added
     */
    private void addStatusRow(Context ctx, ViewGroup container) {
        // Always added, with no preference check.
        addSeparator(ctx, container);
        addLabeledRow(ctx, container, Localizer.getInstance().getString("jobs.summary.status.current"),
                             job.getStatusText()
        );
    }

    /**
     * Add Job attributes field by field to the details page
     *
     * @param ctx       Context
     * @param container View to which the attribute rows should be added
     */
    private void addAttributeRows(Context ctx, ViewGroup container) {
        // Attribute rows come from the job's JobAttributesMessage; a null message adds nothing
        // beyond a log line.
        JobAttributesMessage msg = job.getParts();

        if (msg == null) {
            LOG2.debug("JobSummaryController", "No Attributes associated with this Job");
            return;
        }

        Enumeration attributes = msg.elements();

        while (attributes.hasMoreElements()) {
            // A separator is added for every attribute, before the HIDDEN_FLAG test.
            addSeparator(ctx, container);
            JobAttribute attribute = (JobAttribute) attributes.nextElement();

            // This guard keeps the debug message from being built unless that log level is
            // enabled.
            if (LOG2.isLoggable(2)) {
                LOG2.debug("JobSummaryController", "Adding attribute for Job : "
                                                           + attribute.getInt("JOB_ID")
                                                           + ", Name : "
                                                           + attribute.getName()
                                                           + ", Value : "
                                                           + attribute.getValue()
                );
            }

            // Only attributes whose HIDDEN_FLAG is false get a name/value row.
            if (!attribute.getBoolean("HIDDEN_FLAG")) {
                addLabeledRow(ctx, container, attribute.getName(), attribute.getValue());
            }
        }
    }

    /**
     * Create the menu items that will flow into the bottom menu bar
     */
    private ArrayList<MenuItem2> createMenuItems() {
        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        // Fresh ids are drawn on every call, so the fields match the items of the latest menu bar,
        // which onClick compares against.
        detailsButtonId = nextId();
        actionsRowId = nextId();
        jobsRowId = nextId();
        // The first item's label depends on mode: the details text while the summary shows, and
        // the summary text while the details show. It acts as the page toggle.
        items.add(mode == SUMMARY_MODE ? new MenuItem2(0, detailsButtonId, "jobs.summary.details", R.drawable.menu_job_summary_details) : new MenuItem2(0, detailsButtonId, "jobs.summary", R.drawable.menu_job_summary_details));
        items.add(new MenuItem2(1, actionsRowId, "jobs.actions", R.drawable.menu_job_action));
        items.add(new MenuItem2(2, jobsRowId, "jobs.plural", R.drawable.menu_jobs));
        return items;
    }

    /**
     * Add a horizontal line separator to the container
     */
    private void addSeparator(Context ctx, ViewGroup container) {
        View sep = new View(ctx);
        sep.setBackgroundResource(R.drawable.seperator);
        sep.setPadding(0, iconPadding, 0, iconPadding);
        // A height of 1 in LayoutParams is in pixels, giving a one-pixel line across the
        // container's full width.
        container.addView(sep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
    }

    /**
     * Format the scheduled start datetime for the Job.
     */
    private CharSequence formatScheduledStart() {
        Date scheduledStart = job.getDate("SCHEDULED_START");
        // Without a scheduled start, show ASAP for priority 1 jobs, otherwise OPEN
        if (scheduledStart == null) {
            if (job.getInt("PRIORITY_ID") == 1) {
                return "ASAP";
            } else {
                return "OPEN";
            }
        }

        // Any non-null start is shown through DateUtils2.formatDateTime.
        return DateUtils2.formatDateTime(scheduledStart);
    }

    /**
     * Builds the whole screen: a header bar titled by mode, the job header, then the flipper with
     * the summary page added before the details page. In DETAILS_MODE, the flipper is advanced
     * once so the details page shows. createMenuItems runs after the pages and sets the menu ids
     * that onClick checks, and the content and the menu bar are wrapped in a BottomBarLayout.
     */
    @Override
    public View createView(Context ctx) {
        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.VERTICAL);
        String headerTitle = mode == SUMMARY_MODE ? Localizer.getInstance().getString("jobs.job.summary") : Localizer.getInstance().getString("jobs.details");
        tabBar = new HeaderView(ctx, headerTitle);
        top.addView(tabBar);
        addHeader(ctx, top);
        flipper = new ViewFlipper(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        top.addView(flipper, lp);
        // Order matters: the summary must be child 0 and the details child 1, for showNext and
        // showPrevious in onClick to land on the right page.
        buildSummaryPage(ctx, flipper);
        buildDetailsPage(ctx, flipper);
        if (mode == DETAILS_MODE) {
            flipper.showNext();
        }
        MenuBar menuBar = new MenuBar(ctx, createMenuItems(), this);
        return new BottomBarLayout(ctx, top, menuBar);
    }

    /**
     * Registers this controller as the persistence service's transaction listener for as long as
     * the screen is shown.
     */
    @Override
    public void onShow() {
        super.onShow();
        ServiceManager.getInstance().getPersistenceService().setTransactionListener(this);
    }

    /**
     * Clears the listener that onShow set.
     */
    @Override
    public void onHide() {
        super.onHide();
        ServiceManager.getInstance().getPersistenceService().setTransactionListener((Committable) null);
    }

    /**
     * Routes a tap by comparing the view id with the recorded ids. The first matching branch
     * handles it, and an id that matches none does nothing.
     */
    @Override
    public void onClick(View v) {
        LOG2.debug("JobSummaryController", "Clicked view with id : " + v.getId());

        if (v.getId() == calendarRowId) {
            // A tap on the schedule row first asks for confirmation. Only OK logs the analytics
            // event and opens the calendar editor; Cancel just dismisses the dialog.
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    AnalyticsUtil.logEvent("JS.Calendar.Tap");
                    addToCalendar(job);

                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            };

            MessageDialog calendarConfig = new MessageDialog("jobs.summary.add.calendar.title", Localizer.getInstance().getString("jobs.summary.add.calendar.message"), "confirm.ok", "cancel.title", okListener, cancelListener);

            DialogManager.getInstance().showDialog(calendarConfig);
        } else if (v.getId() == addressRowId) {
            // Directions start when the address has coordinates, or when it lacks them but its
            // short format is not the no-address text. The destination label is the location name,
            // or the job display name when that is blank.
            if (job.getContact() != null && job.getContact().getAddress() != null) {
                if (job.getContact().getAddress().hasCoordinates()) {
                    String displayName = StringUtils.isBlank(job.getContact().getLocationName()) ? job.getDisplayName() : job.getContact().getLocationName();
                    ServiceManager.getInstance().getDirectionsService().selectProvider().dispatch(new DirectionsRequest(displayName, job.getContact().getAddress()));
                } else {
                    if (!Localizer.getInstance().getString("address.noaddress").equals(job.getContact().getAddress().format(false))) {
                        String displayName = StringUtils.isBlank(job.getContact().getLocationName()) ? job.getDisplayName() : job.getContact().getLocationName();
                        ServiceManager.getInstance().getDirectionsService().selectProvider().dispatch(new DirectionsRequest(displayName, job.getContact().getAddress()));
                    }
                }
            }
        } else if (v.getId() == contactRowId) {
            AnalyticsUtil.logEvent("JS.Contact.Tap");
            // Dials the contact phone, falling back to an empty string when that column has no
            // value.
            String phoneNo = job.getContact().getStringOr("CONTACT_PHONE", "");
            ServiceManager.getInstance().getPhoneService().placeCall(phoneNo, true);
        } else if (v.getId() == detailsButtonId) {
            // The clicked view is cast to TextView so that its label can be swapped; the view
            // carrying this id must be a TextView, or the cast throws ClassCastException.
            TextView tv = (TextView) v;

            // From the summary, this switches to details, relabels the item to the summary text,
            // retitles the header and flips forward. From the details, it does the reverse and
            // flips back with showPrevious.
            if (this.mode == SUMMARY_MODE) {
                AnalyticsUtil.logEvent("JS.Details.Tap");
                this.mode = DETAILS_MODE;
                tv.setText(Localizer.getInstance().getString("jobs.summary"));
                tabBar.setTitle(Localizer.getInstance().getString("jobs.details"));
                flipper.showNext();
            } else {
                AnalyticsUtil.logEvent("JD.Summary.Tap");
                this.mode = SUMMARY_MODE;
                tv.setText(Localizer.getInstance().getString("jobs.summary.details"));
                tabBar.setTitle(Localizer.getInstance().getString("jobs.job.summary"));
                flipper.showPrevious();
            }
        } else if (v.getId() == actionsRowId) {
            // The analytics event name depends on which page is showing.
            String logEvent = this.mode == SUMMARY_MODE ? "JS.Actions.Tap" : "JD.Actions.Tap";
            AnalyticsUtil.logEvent(logEvent);
            JobActionBase.show(job, false, ViewOrigin.IS_DEFAULT);
        } else if (v.getId() == jobsRowId) {
            String logEvent = this.mode == SUMMARY_MODE ? "JS.Jobs.Tap" : "JD.Jobs.tap";
            AnalyticsUtil.logEvent(logEvent);

            // If the jobs list is on the stack, the app goes back to it rather than stacking
            // a second copy.
            if (!DialogManager.getInstance().popTo(JobsScreen.class)) {
                DialogManager.getInstance().push(new JobsScreen());
            }
        }
    }

    /**
     * Runs as the transaction listener. It reloads the job by id from JOB_TABLE, and if the job is
     * gone it returns to the jobs list, reusing one already on the stack or pushing a new one.
     */
    @Override
    public void commit() {
        // Leave this page when the Job is no longer stored
        if (ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, Integer.valueOf(this.job.getId())) == null) {
            // The same fallback as the jobs menu item in onClick.
            if (!DialogManager.getInstance().popTo(JobsScreen.class)) {
                DialogManager.getInstance().push(new JobsScreen());
            }
        }
    }

}
