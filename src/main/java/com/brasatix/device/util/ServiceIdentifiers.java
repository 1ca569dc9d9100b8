/*
 * Builds the list of tables kept by an upgrade from oldVersion and returns the names of those
 * whose column layout for that version differs from the current one; tables not returned need no
 * conversion.
 */
package com.brasatix.device.util;

import com.brasatix.biz.auth.UserSettingRecord;
import com.brasatix.biz.form.CascadeListDraftData;
import com.brasatix.biz.form.FormDraftFieldsRecord;
import com.brasatix.biz.form.FormDraftRecord;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.biz.job.JobReference;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripMetaData;
import com.brasatix.biz.timecard.TimecardHistory;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.persistence.ObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * After a database upgrade, names the tables whose rows must be read again with the layout of the
 * old version and saved in the current one: the tables the upgrade keeps (as
 * SqlitePersistenceProvider.onUpgrade does) whose layout for that version differs from today's.
 */
public class ServiceIdentifiers {

	public static String[] getServiceNames(int oldVersion) {
		List<ObjectType> kept = new ArrayList<ObjectType>();
		kept.add(DispatchMessage.SCHEMA);
		kept.add(UserSettingRecord.descriptor);
		kept.add(JobReference.TYPE);
		kept.add(MultiMediaMessage.definition);
		kept.add(GpsStitchData.SCHEMA);
		kept.add(TimecardHistory.TABLE);
		kept.add(TripMetaData.META_DATA);
		kept.add(FormDraftRecord.DESCRIPTOR);
		kept.add(FormDraftFieldsRecord.DESCRIPTOR);
		kept.add(CascadeListDraftData.table);
		// GpsFix rows are kept only from version 8 on, and Trip rows only when upgrading from
		// version 10 or 11.
		if (oldVersion >= 8) {
			kept.add(GpsFix.SCHEMA);
		}
		if (oldVersion >= 10 && oldVersion < 12) {
			kept.add(Trip.tripType);
		}
		List<String> names = new ArrayList<String>();
		for (ObjectType type : kept) {
			// Compared by identity: a table is listed whenever getColumnsFor(oldVersion) returns a
			// different object from getColumns().
			if (type.getColumnsFor(oldVersion) != type.getColumns()) {
				names.add(type.name);
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
