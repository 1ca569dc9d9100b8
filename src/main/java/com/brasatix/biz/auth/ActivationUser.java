/*
 * Keeps the identity of the activated worker (work id, PIN, names, company and password expiry) in
 * memory and mirrors it to user settings under the "activation." keys. The no-argument constructor
 * loads those settings, while the other two constructors build a user from given values and turn
 * null names into empty strings. save writes all eight settings back, and clearStored removes them
 * and resets most fields. The locked flag is never persisted: only setLocked changes it, and both
 * isTabsEnabled and isSearchAllowed return it.
 */
package com.brasatix.biz.auth;

import com.brasatix.device.util.UserSettings;

public class ActivationUser
{
    private int workId = 0;
    private String pin = null;
    private String firstName = null;
    private String lastName = null;
    private String prefName = null;
    private int companyId = 0;
    private String companyName = null;
    private String passwordExpiryDate = null;
    private boolean locked = false;

    public ActivationUser()
    {
        // A missing work id or company id loads as 0, which is also what the PIN-only constructor
        // uses.
        workId = UserSettings.getInt("activation.user.workid", 0);
        pin = UserSettings.getString("activation.user.pin");
        firstName = UserSettings.getString("activation.user.first.name");
        lastName = UserSettings.getString("activation.user.last.name");
        prefName = UserSettings.getString("activation.user.pref.name");
        companyId = UserSettings.getInt("activation.user.company.id", 0);
        companyName = UserSettings.getString("activation.user.company.name");
        // Unlike the other strings, a missing expiry loads as "0", the same value
        // PasswordChangeRequest.getPedtm returns when the server sends none.
        passwordExpiryDate = UserSettings.getStringOrDefault("activation.passwordExpiryDate", "0");
    }

    /**
     * The PIN is kept exactly as given, null included, so hasPin still tells whether one was
     * supplied. Every other string defaults to "".
     */
    public ActivationUser(int workId, String pin, String firstName, String lastName, String prefName, int companyId, String companyName, String passwordExpiryDate)
    {
        this.workId = workId;
        this.pin = pin;
        this.firstName = firstName == null ? "" : firstName;
        this.lastName = lastName == null ? "" : lastName;
        this.prefName = prefName == null ? "" : prefName;
        this.companyId = companyId;
        this.companyName = companyName == null ? "" : companyName;
        this.passwordExpiryDate = passwordExpiryDate == null ? "" : passwordExpiryDate;
    }

    /**
     * Builds a user known only by its PIN: both ids are 0 and all other strings are empty, so
     * hasPin is true even for an empty PIN.
     */
    public ActivationUser(String pin)
    {
        this.workId = 0;
        this.pin = pin;
        this.firstName = "";
        this.lastName = "";
        this.prefName = "";
        this.companyId = 0;
        this.companyName = "";
        this.passwordExpiryDate = "";
    }

    /**
     * The in-memory PIN becomes null so hasPin turns false. The stored key, however, is
     * overwritten with an empty string rather than removed as clearStored does.
     */
    public void clearPin()
    {
        setPin(null);
        com.brasatix.device.util.UserSettings.setString("activation.user.pin", "");
    }

    public void setWorkId(int workId)
    {
        this.workId = workId;
    }

    public void setPin(String pin)
    {
        this.pin = pin;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    /**
     * All eight keys written by save are removed. In memory, companyId, companyName and locked
     * keep their current values, while the other fields go back to 0 or null.
     */
    public void clearStored()
    {
        com.brasatix.device.util.UserSettings.removeSetting("activation.user.workid");
        com.brasatix.device.util.UserSettings.removeSetting("activation.user.pin");
        com.brasatix.device.util.UserSettings.removeSetting("activation.user.first.name");
        com.brasatix.device.util.UserSettings.removeSetting("activation.user.last.name");
        com.brasatix.device.util.UserSettings.removeSetting("activation.user.pref.name");
        com.brasatix.device.util.UserSettings.removeSetting("activation.user.company.id");
        com.brasatix.device.util.UserSettings.removeSetting("activation.user.company.name");
        com.brasatix.device.util.UserSettings.removeSetting("activation.passwordExpiryDate");
        workId = 0;
        pin = null;
        firstName = null;
        lastName = null;
        prefName = null;
        passwordExpiryDate = null;
    }

    public void setPasswordExpiryDate(String passwordExpiryDate)
    {
        this.passwordExpiryDate = passwordExpiryDate;
    }

    /**
     * Writes all eight persisted fields, with the two ids going through setLong. locked is not
     * written.
     */
    public void save()
    {
        com.brasatix.device.util.UserSettings.setLong("activation.user.workid", workId);
        com.brasatix.device.util.UserSettings.setString("activation.user.pin", pin);
        com.brasatix.device.util.UserSettings.setString("activation.user.first.name", firstName);
        com.brasatix.device.util.UserSettings.setString("activation.user.last.name", lastName);
        com.brasatix.device.util.UserSettings.setString("activation.user.pref.name", prefName);
        com.brasatix.device.util.UserSettings.setLong("activation.user.company.id", companyId);
        com.brasatix.device.util.UserSettings.setString("activation.user.company.name", companyName);
        com.brasatix.device.util.UserSettings.setString("activation.passwordExpiryDate", passwordExpiryDate);
    }

    /**
     * Only null counts as "no PIN"; an empty string, as set by the two value constructors, still
     * returns true.
     */
    public boolean hasPin()
    {
        return pin != null;
    }

    public String getPin()
    {
        return pin;
    }

    public int getWorkId()
    {
        return workId;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getPrefName()
    {
        return prefName;
    }

    public int getCompanyId()
    {
        return companyId;
    }

    public String getPasswordExpiryDate()
    {
        return passwordExpiryDate;
    }

    public String getCompanyName()
    {
        return companyName;
    }

    public boolean isLocked()
    {
        return locked;
    }

    /**
     * Timesheets are shown to this worker ("show.timecard").
     */
    public boolean isTimesheetEnabled()
    {
        return UserSettings.getBoolean("show.timecard", false);
    }

    /**
     * The header tabs (home, sync, GPS) are live once this worker has logged in (the locked flag
     * is set after a login).
     */
    public boolean isTabsEnabled()
    {
        return locked;
    }

    /**
     * Automatic drive detection can run for this worker: the server allows it and the device
     * supports it.
     */
    public boolean isDriveDetectionAvailable()
    {
        return com.brasatix.biz.mileage.TripMotionDetectionService.isAutoDetectEnabled();
    }

    /**
     * Search results may be opened only once this worker has logged in (the locked flag is set
     * after a login).
     */
    public boolean isSearchAllowed()
    {
        return locked;
    }

    /**
     * Writes only the expiry key, so the expiry can be updated without rewriting the other seven
     * settings.
     */
    public void savePasswordExpiryDate()
    {
        UserSettings.setString("activation.passwordExpiryDate", passwordExpiryDate);
    }
}
