/*
 * Runs a timecard action either for one given worker or for every stored ManagedWorker whose
 * status fits the action. doWork fills the shared workers field, either with the single worker or
 * through findWorkers, then turns their ids into the pending list before handing off to the parent
 * task. getEmptyMessage and createCallbackRequest build a SubmitEventRequest for the single worker
 * when one is set, otherwise for the whole list. applyStatus then writes the action id as each
 * worker's new status and saves it. When worker is non-null it wins over workers in every method.
 */
package com.brasatix.biz.timecard;

import com.brasatix.collections.SortableList;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;

public class ManagedTimecardActionTask extends TimecardActionTask {	
	private static final Logger2 LOG = Logger2.getLogger("NetworkIO");
	
    // Status 3 or status 1
    public static final RecordCondition ON_DUTY_STATUS = new RecordCondition(
            new RecordCondition("STATUS_ID", 1, new Integer(3)), 8,
            new RecordCondition("STATUS_ID", 1, new Integer(1)));

    /**
     * Condition on STATUS_ID value 2, picked by findWorkers for action 3.
     */
    public static final RecordCondition ON_BREAK_STATUS = new RecordCondition(
            "STATUS_ID", 1, new Integer(2));

    /**
     * Condition on STATUS_ID value 4, the fallback for any action id other than 2, 3 or 4.
     */
    public static final RecordCondition OFF_DUTY_STATUS = new RecordCondition(
            "STATUS_ID", 1, new Integer(4));

    /**
     * Target list shared by doWork, the request builders and applyStatus; stays null if the
     * persistence query returned null.
     */
    SortableList workers;
    /**
     * Single target worker; set only by the first constructor and cleared by findWorkers.
     */
    ManagedWorker worker;

    /**
     * Single-worker mode: doWork wraps w in a one-element list instead of querying.
     */
    public ManagedTimecardActionTask(TimecardAction taction, ManagedWorker w, TimecardActionListener listener) {
        super(taction, listener);
        worker = w;
    }

    /**
     * List mode: worker stays null, so doWork queries workers through findWorkers.
     */
    public ManagedTimecardActionTask(TimecardAction taction, TimecardActionListener listener) {
        super(taction, listener);
    }

    /**
     * List mode with the skip flag handed to the parent constructor.
     */
    public ManagedTimecardActionTask(TimecardAction taction,
            TimecardActionListener listener, boolean skip) {
        super(taction, skip, listener);
    }

    /**
     * Maps the action id to a status condition, queries stored workers with it, keeps the result
     * in workers and returns it, possibly null. For example, action 2 or 4 selects status 3 or 1,
     * action 3 selects status 2, and action 1 or any other id selects status 4.
     */
    public SortableList findWorkers(int actionID) {
        RecordCondition worker_condition = OFF_DUTY_STATUS;
        switch (actionID) {
            case 2:
            case 4:
                worker_condition = ON_DUTY_STATUS;
                break;
            case 3:
                worker_condition = ON_BREAK_STATUS;
                break;
        }
        // Identity comparison works because worker_condition is always one of the three shared
        // constants.
        if (worker_condition == ON_DUTY_STATUS) {
        	LOG.debug("ManagedTimecardActionTask", "Finding workers who are ON DUTY to perform Action [" + action.getId() + "] - valid actionIds are 2 and 4");
        } else if (worker_condition == ON_BREAK_STATUS) {
        	LOG.debug("ManagedTimecardActionTask", "Finding workers who are ON BREAK to perform Action [" + action.getId() + "] - valid actionIds is 3");
        } else if (worker_condition == OFF_DUTY_STATUS) {
        	LOG.debug("ManagedTimecardActionTask", "Finding workers who are OFF DUTY to perform Action [" + action.getId() + "] - valid actionIds is 1");
        }
        workers = ServiceManager.getInstance().getPersistenceService().query(ManagedWorker.schema, worker_condition); 
        // Clearing worker makes the later methods use the queried list.
        worker = null;
        if(workers != null) {
        	LOG.debug("ManagedTimecardActionTask", "Found [" + workers.size() + "] with this criteria...");
        } else {
        	LOG.debug("ManagedTimecardActionTask", "Sorry but NO WORKERS FOUND with this criteria...");       	
        }
        return workers;
    }

    @Override
    SubmitEventRequest getEmptyMessage() {
    	LOG.debug("ManagedTimecardActionTask", "About to call getSubmitTimeCardTask.... worker [" + worker + "] and workers ["  + workers + "]");
    	if (worker != null) {
    		LOG.debug("ManagedTimecardActionTask", "Performing action for NORMAL worker [" + worker.getDisplayName() + "]");
            return new SubmitEventRequest(form, timeCardDate, action,
                    worker, listener);
        }
    	if(workers != null) {
    		LOG.debug("ManagedTimecardActionTask", "Number of workers fetched =" + workers.size());
    	} else {
    		LOG.error("ManagedTimecardActionTask", "WE HAVE A SERIOUS ISSUE -- Workers is NULL - and TRYING TO APPLY new TIMECARD action....");
    	}
        /* No single worker: submit for the whole list */
        return new SubmitEventRequest(form, timeCardDate, action,
                workers, listener);
    }

    @Override
    SubmitEventRequest createCallbackRequest() {
    	if (worker != null) {
	    	return new SubmitEventRequest(form, timeCardDate,
	                action, worker, listener) {
	        	
	            @Override
	            public void onComplete() {
	                // finishAction runs before the request's own completion handling.
	                finishAction();
	                super.onComplete();
	            }
	            
	            @Override
	            public void onError(Exception ex) throws Exception {
	            	// The outer class name selects this task's listener, not a field of the
	            	// request.
	            	if (ManagedTimecardActionTask.this.listener != null)
	            	    ManagedTimecardActionTask.this.listener.onError();
	            	super.onError(ex);
	            	
	            }
	        };
    	}
        /* No single worker: submit for the whole list */
        return new SubmitEventRequest(form, timeCardDate,
                action, workers, listener) {
        	
            @Override
            public void onComplete() {
                finishAction();
                super.onComplete();
            }
            
            @Override
            public void onError(Exception ex) throws Exception {
            	if (ManagedTimecardActionTask.this.listener != null)
            	    ManagedTimecardActionTask.this.listener.onError();
            	super.onError(ex);
            	
            }
        };
    }

    @Override
    public void applyStatus() {
        if (worker != null) {
            worker.setInt("STATUS_ID", action.getId());
            worker.setValue("TIME_STAMP", (Object) timeCardDate);
            ServiceManager.getInstance().getPersistenceService().save(worker);
            recordAction(worker.getId());
        } else {
            Integer statusId = new Integer(action.getId());
            // The batch of saves sits between setThreadFlag(false) and endThread, so endThread
            // must follow the loop.
            ServiceManager.getInstance().getPersistenceService().setThreadFlag(false);
            // This branch needs workers to be non-null, which doWork or findWorkers must have
            // ensured.
            for (int x = 0; x < workers.size(); x++) {
                ManagedWorker w = (ManagedWorker) workers.get(x);
                w.setValue("STATUS_ID", statusId);
                w.setValue("TIME_STAMP", (Object) timeCardDate);
                ServiceManager.getInstance().getPersistenceService().save(w);
                recordAction(w.getId());
            }
            ServiceManager.getInstance().getPersistenceService().endThread();
        }
    }

    @Override
    protected void doWork() throws Exception {
        if (worker != null) {
            workers = new SortableList();
            workers.add(worker);
        } else if (workers == null) {
            findWorkers(action.getId());
        }
        SortableList p = new SortableList();
        if (workers != null) {
            for (int x = 0; x < workers.size(); x++) {
                ManagedWorker w = (ManagedWorker) workers.get(x);
                p.add("" + w.getId());
            }
        }
        // pending must be filled before the parent's doWork runs.
        pending = p;
        super.doWork();
    }
}
