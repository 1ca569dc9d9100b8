package com.brasatix.biz.job;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.notification.NotificationHelper;
import com.brasatix.device.persistence.Committable;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.AbstractViewController.ViewOrigin;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.biz.form.CustomerEmailForm;
import com.brasatix.biz.form.FormController;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.form.FormTask;
import com.brasatix.biz.form.JobEmailForm;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

public class JobActionBase extends AbstractViewController implements SyncTask.SyncCallback, Committable
{
	protected Job job;
	protected SortableList<JobActionItem> items;
	/**
	 * Static, so the value is shared by every instance and each createView overwrites it.
	 */
	protected static int initialIndex = -1;

	/**
	 * Static and set by show, so it holds the origin of the most recently opened actions screen.
	 */
	protected static ViewOrigin viewOrigin = ViewOrigin.IS_DEFAULT;
	public JobActionBase(Job job)
	{
		super("JobActionController");
		this.job = job;
	}

	/**
	 * This method will check the mode in which the screen should be shown and then open the particular screen.
	 * @param job The job object.
	 * @param autoStart Whether the Action can be auto started or not
	 * @param source Where the screen was opened from
	 */
	public static void show(Job job, boolean autoStart, ViewOrigin source)
	{
		JobActionBase page;
		JobActionList listPage;
		// view modes: 1 list, 2 flipper, 3 pages
		int viewMode = UserSettings.getInt("device.jobaction.viewmode", 1);
        JobActionBase.viewOrigin = source;
		if(viewMode == 2)
		{
			page = new JobActionFlipper(job);
			DialogManager.getInstance().push(page);
		}
		else
		{
			if(viewMode == 3)
			{
				page = new JobActionPages(job);
				DialogManager.getInstance().push(page);
			}
			else
			{
				//Create the actions page and show it on top of the jobs screen.
				listPage = new JobActionList(job);
				DialogManager.getInstance().push(listPage);

				if(autoStart && UserSettings.getBoolean("job.auto.start.enabled", false))
				{
					//If auto start is on then start the first action when it is the first in sequence.
					JobAction action = (JobAction)job.getTimerEnumeration().nextElement();
					// When isLockingJob returns true, auto start runs only if that first action
					// has sequence number 1. Otherwise the locked message is shown instead.
					if(job.isLockingJob())
					{
						if(action.getSequenceNumber() == 1)
						{
							listPage.startJob(job.findTimer(action.getId()));
						}
					} 
					else
					{
						//Show the info mssage in the list itself
						String message = Localizer.getInstance().getString("job.actions.locked.message");
						listPage.showMessage("job.actions.locked.title", message, true);
					}
				}
			}
		}
	}

	/**
	 *  Get the icon for the appropriate Action type.
	 * @param actionType The action type
	 * @param enabled True for enabled icon and false for disabled icon
	 * @return the drawable resource id, or -1 for an unknown type
	 */
	protected int getIconRes(int actionType, boolean enabled)
	{
		switch(actionType)
		{
		case 0 : //If the action is not a timer then show job action icon
			if(enabled)
				return R.drawable.job_action_notimer;
			else
				return R.drawable.job_action_notimer_disable;

		case 1 : //If the action is start then show start icon
			if(enabled)
				return R.drawable.common_start_small;
			else
				return R.drawable.common_start_small_disable;

		case 2 : //If the action is pause timer then show pause icon
			if(enabled)
				return R.drawable.common_pause;
			else
				return R.drawable.common_pause_disable;

		case 3 : //If the action is stop then show stop icon
			if(enabled)
				return R.drawable.common_stop;    
			else
				return R.drawable.common_stop_disable;

		}
		// Callers must check for -1 before using it as a drawable resource.
		return -1;
	}

	/**
	 * Get the index of the JobAction from the timers Enumeration.
	 * @param action The actions for which the index is to be found.
	 * @return The index to the action in the enumeration.
	 */
	protected int indexOf(JobAction action)
	{
		// If the action is not found, the result equals the number of timers, one past the last
		// index.
		int index=0;
		Enumeration timerEnum = job.getTimerEnumeration();
		while(timerEnum.hasMoreElements())
		{
			if(action.getId() == ((JobAction)timerEnum.nextElement()).getId())
			{
				break;
			}
			index++;
		}
		return index;
	}

	@Override
	public View createView(Context ctx)
	{
		// Throws before any items are built when the job is null or has no actions.
		checkJob(job);
		items = new SortableList<JobActionItem>();
		// The local result becomes the shared static index of the item to show first, or -1.
		initialIndex = buildItems();
		return createContentView(ctx);
	}

	/**
	 * Build the internal items array with enable/disable status for each item depending
	 * upon the logic defined for JobActions. Additionally also find out which item
	 * should be displayed at the center of the screen.
	 */
	protected int buildItems()
	{
		Enumeration timerEnum = job.getTimerEnumeration();
		boolean enabled = true;
		int index = 0;
		int initialIndex = -1;
		boolean initialItemSet = false;
		
		if (timerEnum.hasMoreElements())
		{
			while (timerEnum.hasMoreElements())
			{
				JobAction action = (JobAction) timerEnum.nextElement();
				boolean actionCompleted = action.isCompleted();
				boolean repeatable = action.isRepeatable();
				// An item is enabled only while no earlier required action is still incomplete.
				// Completed items stay enabled only if they are repeatable.
				boolean itemEnabled = enabled && (!actionCompleted || repeatable);
	
				// an incomplete required action locks all actions after it
				if (action.isRequired() && !actionCompleted)
				{
					enabled = false;
	            }
	
				// The first enabled, not yet completed item becomes the initial index; it stays -1
				// if every action is done or locked.
				if (!initialItemSet)
				{
					if (itemEnabled && !actionCompleted)
					{
						initialIndex = index;
						initialItemSet = true;
					}
				}
				items.add(new JobActionItem(action, itemEnabled));
				index++;
			}
		}
		return initialIndex;
	}

	protected String getDescription(JobAction action, boolean enabled)
	{
		if(action == null)
		{
			LOG.warn("JobActionFlipperController", "getJobActionDescription : JobAction is null. "+enabled);
			return "";
		}
		// For the current timer, when it is completed and has an execution date, shows the time
		// since that date. Other completed actions show the completed label.
		if(action.isCompleted() && (job.getCurrentTimer() != null))
		{
			Date dateLastStopped = action.getExecutionDate();
			if(action.getId() == job.getCurrentTimer().getId() 
					&& (dateLastStopped!=null))
			{
				Calendar now = Calendar.getInstance();
				return DateUtils2.formatDuration(now.getTimeInMillis() - dateLastStopped.getTime(), false);
			}
			else
			{
				return Localizer.getInstance().getString("job.actions.completed");
			}
		}
		else if(!enabled)
		{
			return Localizer.getInstance().getString("job.actions.locked.title");
		}
		return Localizer.getInstance().getString("job.actions.not.started");
	}

	/**
	 * Show orientation changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		DialogManager.getInstance().refresh();
	}

	/**
	 * @see SyncTask.SyncCallback
	 */
	@Override
	public void onSyncComplete(SyncTask.SyncStatus s)
	{
		// Refreshes only when messages changed and the job still exists, so a deleted job is not
		// replaced with null.
		if (s != null && s.isMessagesChanged() && ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, Integer.valueOf(job.getId())) != null)
		{
			job = (Job) ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, Integer.valueOf(job.getId()));
			DialogManager.getInstance().refresh();
		}
	}

	/**
	 *  Check if the job was set properly and has job actions.
	 */
	protected void checkJob(Object p)
	{
		if ( p == null )
		{
			throw new IllegalArgumentException("JobPage was invoked without setting a Job.");
		}

		Job job = (Job)p;

		if ( !job.getTimerEnumeration().hasMoreElements() )
		{
			throw new IllegalArgumentException("Job doesn't have any job actions..");
		}
	}

	/**
	 * Show a given message in a dialog
	 *
	 */
	protected void showMessage(String title, String message, boolean error)
	{
		DialogInterface.OnClickListener listener = 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			};

			MessageDialog config = 
				new MessageDialog(title, message, "confirm.ok", listener); 

			if(error){
				config.useErrorIcon();
			}
			config.setQuiet(true);
			config.setBeepOnShow(true);
			DialogManager.getInstance().showDialog(config);
	}                           

	protected int nextIndex(JobAction action)
	{
		int index = indexOf(action);
		// Stays on the last index instead of going past it. An action that is not found also gives
		// the last index once the list is full.
		return  (index < (items.size() - 1))? (index + 1) : index;
	}                       
	
	protected View createContentView(Context ctx)
	{
		return null;
	}           
	/**
	*  Find out if you can parse out the params.
	*/            
	protected SortableList<String> parseParamKeys(JobAction action)
	{
	   String paramString = action.getActionString();
	   SortableList<String> list = null;
	   if ( !StringUtils.isBlank(paramString) )
	   {
	      list = new SortableList<String>();
	      // A trailing semicolon is dropped so the split yields no empty last part. A string that
	      // is only ";" gives an empty list, while a blank string gives null.
	      if ( paramString.endsWith(";") )
	      {
	         paramString = paramString.substring(0,paramString.length()-1);  // chop off ending semicolon.
	         if ( StringUtils.isBlank( paramString ) )
	         {
	            return list;  // this list is empty, but its not null.
	         }
	      }
	      SortableList<String> parts = StringUtils.splitOnChar(paramString,';');
	      for ( String part : parts )
	      {
	         if ( StringUtils.isBlank(part) )
	         {
	            continue;
	         }
	
	         // Keeps the key before the first '='. A part without '=' has indexOf -1, so substring
	         // throws.
	         list.add(part.substring(0,part.indexOf('=')));
	      }
	   }
	   return list;
	}
	
   protected void ensureJobsScreen()
	{
		// On non-touch devices step back one screen first.
		if ( !NativeActivity.instance.isTouchScreenDevice() )
		{
			DialogManager.getInstance().back();
		}
		// Returns to an existing jobs screen, or pushes a new one if none is on the stack.
		if (!DialogManager.getInstance().popTo(JobsScreen.class)) 
		{
	        DialogManager.getInstance().push(new JobsScreen());
        }
		// When opened from the timesheet and no timer is running, goes back one more screen.
		if(JobActionBase.viewOrigin == ViewOrigin.ISFROM_TIMESHEET && !Job.hasRunningTimer())
		{
			DialogManager.getInstance().back();
		}
	}
   /**
    * Perform the execution of a Job Action.
    *
    * @param action the action to execute
    */
   protected void startJob(final JobAction action)
   {
      // Clears the notification with id -2 before starting the action.
      NotificationHelper.cancel(-2); 
      JobActionTask executeActionTract = null;
      try
      {
          executeActionTract = new JobActionTask(job, action, 
              new JobActionTask.Callback()
              {
                  @Override
                  public void onLocked()
                  {
                      String message = Localizer.getInstance().getString("job.actions.locked.message");
                      showMessage("job.actions.locked.title", message, true);
                  }

                  @Override
                  public void onEmailPrompt( FormTask task )
                  {
                      DialogManager.getInstance().push(new JobEmailForm(task) );
                  }                   
                  
                  @Override
                  public void onCustomerEmailPrompt( FormTask task, String emailAddress )
                  {
                      DialogManager.getInstance().push(new CustomerEmailForm(task, emailAddress) );
                  }
                  
                  @Override
                  public void onShowForm(FormRecord form)
                  {
                      DialogManager.getInstance().back();
                  }

                  @Override
                  public void onShowFormFor(FormRecord form, FormTask task)
                  {
                      DialogManager.getInstance().push(
                          new FormController(form
                              , job.getDisplayJobId()
                              ,action.getName()
                              ,task,false
                              , true));
                  }
                  
                  @Override
                  public void onMessage(String displayMessage)
                  {
                      showMessage("Info",displayMessage,false);
                  }

                  @Override
                  public void onBlocked()
                  {
                      showMessage("printer.nostring.title",
                          Localizer.getInstance().getString("printer.nostring.message"), true);
                  }
                  @Override
                  public void onUrlBlocked(String urlString)
                  {
                      showMessage("url.invalid.title",
                          Localizer.getInstance().getString("url.invalid.message_part1")
                          +urlString, true);
                  }
                  @Override
                  public void onPurged()
                  {
                      ensureJobsScreen();

                  }
                  @Override
                  public void onComplete()
                  {
                      ensureJobsScreen();
                  }

                  @Override
                  public void onAlreadyDeleted()
                  {
                      DialogManager.getInstance().refresh();
                  }

                  @Override
                  public void onFailed()
                  {
                     DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                     {
                       @Override
                       public void onClick(DialogInterface dialog, int whichButton)
                       {
                          dialog.dismiss();
                       }
                    };
                    
                    MessageDialog config = new MessageDialog("error.title",
                        Localizer.getInstance().getString("error.serverError.message"),
                        "confirm.ok",
                        listener);

                    config.setCancelable(true);
                    config.useErrorIcon();

                    DialogManager.getInstance().showDialog(config);                      
                  }

				  @Override
				  public void onScreenShown() 
				  {
					  DialogManager.getInstance().back();
				  }
              });
          executeActionTract.execute();
      }
      catch ( Exception e )
      {
          LOG.error("JobActionController", "Error in executing the JobActionTask.",e);
          return;
      }
   }

	//Committable----------------------------------------------------------------------------------------------------
	@Override
	public void commit()
	{
	   // When a commit leaves this job deleted, leaves the actions screen.
	   if ( ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, Integer.valueOf(job.getId())) == null )
	   {
	       ensureJobsScreen();
	   }
	 }           
	 //Screen life cycle---------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onHide()
	{
		super.onHide();
		//Unregister from persistence and sync notifications
		ServiceManager.getInstance().getPersistenceService().setTransactionListener(null);
		ServiceManager.getInstance().getCommunicationService().removeSyncCallback(this);
		if ( !DeviceUtils.isDebugFlag())
		{
			NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);    
		}
	}
	@Override
	public void onShow()
	{
		super.onShow();
		//Register for persistence and sync notifications
		ServiceManager.getInstance().getPersistenceService().setTransactionListener(this);
		ServiceManager.getInstance().getCommunicationService().addSyncCallback( this );
		int lookNFeelMode = UserSettings.getInt("device.jobaction.viewmode", 1);
		// Flipper and pages modes lock portrait; onHide releases the lock except in debug builds.
		if(lookNFeelMode!=1)
			NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    		
	}
	
	///JobActionItem-----------------------------------------------------------------------------------------------------------------------------
	class JobActionItem
	{
		JobAction action;
		boolean enabled;
	
	    JobActionItem(JobAction action, boolean enabled)
	    {
	        this.action = action;        
	        this.enabled = enabled;
	    }           

		public JobAction getAction()
	    {
	    	return action;
	    }           			
		
		public boolean isEnabled()
	    {
	    	return enabled;
	    }           			
	}           
	
}
