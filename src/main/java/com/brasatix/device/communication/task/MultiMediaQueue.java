/*
 * Holds the multimedia upload tasks and sends at most one chunk of the head task per run. The
 * constructor rebuilds the queue from persisted messages flagged ready to send. runAll executes
 * the head task only while the network is available and the task is in progress, and it leaves the
 * task at the head. removeTask takes the task off the queue.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.system.service.task.TaskQueue;
import com.brasatix.device.util.Logger2;

public class MultiMediaQueue extends TaskQueue
{
    private static final Logger2 log = Logger2.getLogger("NetworkIO");

    public MultiMediaQueue()
    {
        SortableList readyMessages = ServiceManager.getInstance().getPersistenceService().query(MultiMediaMessage.definition, new RecordCondition("READY_TO_SEND", 1, Boolean.TRUE));
        
        // Walks the query result from the last index down, so the inherited tasks collection holds
        // the records in reverse of the query order.
        for (int i = (readyMessages.size()-1); i >=0 ; i--) 
        {
            MultiMediaTask mmtask = MultiMediaTask.create((MultiMediaMessage)readyMessages.get(i));
            tasks.addElement(mmtask);
        }
    }

    /**
     * Returns the head without removing it, so repeated runs keep working on the same task until
     * removeTask is called.
     */
    public Task poll()
    {
        if(!isEmpty()) return peek();
        return null;
    }
    
    public void add(MultiMediaTask task)
    {
        super.add(task);
    }
    
    public void removeTask()
    {
        super.poll();
    }

    public boolean hasChunkInProgress()
    {
        // Also true for an empty queue, so callers get true both when nothing is queued and when
        // the head task has already started.
        return (isEmpty() || ((MultiMediaTask) peek()).isInProgress());
    }
    
    public boolean canSendNext()
    {
        return (!isEmpty() && (((MultiMediaTask) peek()).isInProgress() && ((MultiMediaTask) peek()).needsLocation()));
    }

    public synchronized void runAll() throws Exception
    {
        if(isEmpty()) return;
        
        if(ServiceManager.getInstance().getCommunicationService().isNetworkAvailable())
        {
            Task t = poll();   
            
            if(t != null && ((MultiMediaTask) t).isInProgress())
            {              
                try
                {
                    t.execute();
                }   
                catch(Exception e)
                {
                    log.error("MultiMediaQueue", "MultiMediaQueue error executing task: " 
                                    + t.getName()+ ", classType: <" 
                                    + t.getClass().getName() +">", e);
                    // The failure is logged with the task name and class and then rethrown, so the
                    // caller still sees it.
                    throw e;
                }
            }
        }
    }
}
