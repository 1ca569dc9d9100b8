/*
 * Stamps the form with the submit time and sends it as a SubmitEventRequest. Forms marked for
 * synchronous submit go through the wake provider and report onSent or onFailed when the request
 * finishes. Other forms are queued on the communication service and report onQueued at once.
 */
package com.brasatix.biz.form;

import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.system.service.ServiceManager;

import java.util.Date;

public class SubmitFormTask extends FormTask
{
    SubmitCallback listener;
    Date submittedAt;

    public SubmitFormTask(FormRecord form, SubmitCallback listener)
    {
        super("Submitting Form");
        this.listener = listener;
        this.form = form;
    }

    @Override
    protected void doWork()
    {
        submittedAt = new Date();

        applyDate(submittedAt);

        // The callbacks fire before the base handlers, and only for synchronous forms, since
        // queued forms were already told onQueued.
        SubmitEventRequest message = new SubmitEventRequest(form, submittedAt, listener)
        {
            @Override
            protected void onComplete()
            {
                if ((SubmitFormTask.this.form != null) && SubmitFormTask.this.form.isSynchronousSubmit()
                        && (SubmitFormTask.this.listener != null))
                {
                    SubmitFormTask.this.listener.onSent();
                }
                super.onComplete();
            }

            @Override
            protected void onError(Exception e) throws Exception
            {
                if (SubmitFormTask.this.form.isSynchronousSubmit() && (SubmitFormTask.this.listener != null))
                {
                    SubmitFormTask.this.listener.onFailed();
                }
                super.onError(e);
            }
        };

        // A null form takes the queued path.
        if (form != null && form.isSynchronousSubmit())
        {
            ServiceManager.getInstance().getWakeProvider().enqueue(message);
        }
        else
        {
            ServiceManager.getInstance().getCommunicationService().queueTask(message);
            if (listener != null)
                listener.onQueued();
        }

    }

    /**
     * Extends the request's own listener, so the same object is also handed to SubmitEventRequest.
     */
    public static interface SubmitCallback extends SubmitEventRequest.MessageListener
    {
        void onQueued();

        void onSent();

        void onFailed();
    }
}
