/*
 * Fetches the timesheet summary from the server and stores it as weekly summaries, shifts and
 * shift actions. writeRequest sends the inherited base request, and parseResponse reads the XML
 * reply into three lists and saves them. It records any failure, which onComplete reports to the
 * listener in place of success, while failures outside parsing go to onError. Daily tags only set
 * the date used by the shifts that follow, and each action belongs to the most recently read
 * shift.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.timecard.Shift;
import com.brasatix.biz.timecard.ShiftAction;
import com.brasatix.biz.timecard.WeeklySummary;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TimesheetSummaryTask extends NetworkTask {

    public interface TimesheetSummaryListener {
        public void onSuccess();

        public void onError(Exception e);
    }

    /**
     * Filled by parseResponse in document order and saved together at its end.
     */
    SortableList weeklySummaries;
    SortableList shifts;
    SortableList actions;

    private TimesheetSummaryListener callback;

    /**
     * Set when parsing or storing fails; onComplete checks it to choose between onError and
     * onSuccess.
     */
    private Exception parseError;

    public TimesheetSummaryTask(String message,
        TimesheetSummaryListener callback) {
        super(message, "MDM2049", "MDM2050");
        weeklySummaries = new SortableList();
        shifts = new SortableList();
        actions = new SortableList();
        // Sets the localized summary-update text as the task message.
        setMessage(Localizer.getInstance().getString("timesheets.summary.update"));
        this.callback = callback;
    }

    @Override
    protected void onComplete() {
        // A stored parse error wins, so the listener gets exactly one of onError or onSuccess
        // here.
        if (parseError != null) {
            callback.onError(parseError);
            return;
        }
        callback.onSuccess();
    }

    @Override
    protected void parseResponse(InputStream in) {

        XmlReader r = readResponse(in);
        String tag = null;
        EnumerableHashMap atr;
        Shift shift;
        ShiftAction action;
        WeeklySummary week;
        String sftdate = null;
        boolean shiftBreak = false;
        // Reply timestamp from the root element; when it is absent, stored data is not deleted and
        // the new rows are added to it.
        String dtm = (String)r.getAttributes().get("DTM");

        try {
            while ( (tag = r.readTag()) != null) {
                // starting weekly Summary
                if ("WLY".equals(tag)) {
                    atr = r.getAttributes();
                    week = new WeeklySummary( (String)atr.get("SDTM"), (String)
                        atr.get("EDTM"), (String)atr.get("WWH"), (String)atr.
                        get("WBH"));
                    weeklySummaries.add(week);
                }
                // start daily
                else if ("DLY".equals(tag)) {
                    // Only the start tag carries SFTDTM; that date applies to every SFT until the
                    // next DLY start.
                    if (r.isStartTagRead()) {
                        atr = r.getAttributes();
                        sftdate = (String)atr.get("SFTDTM");
                    }

                }
                // start shift
                else if ("SFT".equals(tag)) {
                    if (r.isStartTagRead()) {
                        atr = r.getAttributes();
                        shiftBreak = false;
                        // The date comes from the enclosing day; the SH and BH attributes are
                        // passed as given.
                        shift = new Shift(sftdate, (String)atr.get("SH"), (
                            String)atr.get("BH"));
                        shifts.add(shift);
                    }
                    if (r.isEndTag()) {
                        // shift done
                        shiftBreak = false;
                    }
                }
                // optional Break time, just determine if we are in a Break
                else if ("BRK".equals(tag) & !shiftBreak) { // we are in the first <BRK> tag
                    shiftBreak = true;
                }
                // actions
                else if ("ACTN".equals(tag)) {
                    if (r.isStartTagRead()) {
                        atr = r.getAttributes();
                        // Takes the most recently read shift, so actions must follow their SFT in
                        // the reply. A non-numeric ANID makes Integer.parseInt throw, and the
                        // catch below records it as the parse error.
                        shift = (Shift)shifts.get(shifts.size() - 1);
                        action = new ShiftAction(shift.getId(), (String)atr.
                            get("AGUID"), Integer.parseInt( (String)atr.get("ANID")), (String)
                            atr.get("ADTM"));
                        actions.add(action);
                        if (action.getActionId() == 1) {
                            // shift starts with this action
                            shift.setShiftStartDate(action.getActionDate());
                        }
                        shift.compareKeys(action);
                    }
                }
            }

            // With a timestamp the reply is a full replacement: the timestamp is saved and all
            // stored rows of the three types are deleted before the new ones are saved.
            if (dtm != null) {
                UserSettings.setString("timesheetSummarySyncDateTime", dtm);
                ServiceManager.getInstance().getPersistenceService().delete(WeeklySummary.descriptor);
                ServiceManager.getInstance().getPersistenceService().delete(Shift.schema);
                ServiceManager.getInstance().getPersistenceService().delete(ShiftAction.schema);
            }

            ServiceManager.getInstance().getPersistenceService().saveAll(WeeklySummary.descriptor, weeklySummaries);
            ServiceManager.getInstance().getPersistenceService().saveAll(Shift.schema, shifts);
            ServiceManager.getInstance().getPersistenceService().saveAll(ShiftAction.schema, actions);

        } catch (Exception e) {
            // All parse and store errors stop here and are passed to callback.onError from
            // onComplete.
            log.error("TimesheetSummaryTask", "Could not unmarshal data");
            parseError = e;
        }
    }

    @Override
    protected void writeRequest(OutputStream out) throws IOException {
        XmlTagNode n = buildBaseRequest();
        n.write(out);
    }

    @Override
    protected void onError(Exception e) {
        // Failures outside parsing reach the listener directly rather than through parseError.
        callback.onError(e);
    }

}
