/*
 * Marks messages as deleted by stamping DELETED_DATE with the current time and saving each one
 * through the persistence service, so the records stay in storage. After the loop it queues a
 * DeviceStatusTask(true) on the communication service, and only then calls the optional callback.
 */
package com.brasatix.biz.message;

import com.brasatix.collections.SortableList;
import com.brasatix.device.communication.task.DeviceStatusTask;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.util.Logger2;

import java.util.Date;

public class DeleteMessagesTask extends Task {

	private final static Logger2 LOG = Logger2.getLogger("UIInfo");

	SortableList messages;
	DeleteCallback callback;
	
	public DeleteMessagesTask(SortableList messages, DeleteCallback callback){
		super("Deleting Message");
		this.messages = messages;
		this.callback = callback;
	}
	
	public DeleteMessagesTask(Message message, DeleteCallback callback){
		super("Deleting Message");
		this.messages = new SortableList();
		this.messages.add(message);
		this.callback = callback;
	}
	
	@Override
	protected void doWork() {
		for (int i = 0; i < messages.size(); i++) {
			Message message = (Message) messages.get(i);
			message.setValue("DELETED_DATE", (Object) new Date());
			ServiceManager.getInstance().getPersistenceService().save(message);
		}
		ServiceManager.getInstance().getCommunicationService().queueTask(new DeviceStatusTask(true));
		// A null callback is allowed and skipped; the details screen's delete confirmation always
		// passes one.
		if (callback != null){
			callback.onDeleted();
		}
	}
	
	public static interface DeleteCallback{
		public void onDeleted();
	}
}
