/*
 * Base for tasks that carry a form, a title and subtitle, and a list of message items. Subclasses
 * fill items through addItems; applyDate or applyDateTo then stamps each item with a time and this
 * task's type code and saves it. releaseEntries separately deletes a form's draft rows and drops
 * one reference from each listed cascade draft count.
 */
package com.brasatix.biz.form;

import com.brasatix.collections.SortableList;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.Task;

import java.util.Date;

public abstract class FormTask extends Task {

    protected String      title     = "";
    protected String      subtitle  = "";

    protected SortableList items;
    protected FormRecord  form;

    public FormTask (String referenceString ) {
        super( referenceString );
    }
   public void releaseEntries(int formId, SortableList tempIDs){
     	ServiceManager.getInstance().getPersistenceService().deleteObject(FormDraftFieldsRecord.DESCRIPTOR, new Integer(formId));
		ServiceManager.getInstance().getPersistenceService().deleteObject(FormDraftRecord.DESCRIPTOR, new Integer(formId));
		// For each non-null version, the stored count is lowered by one, or the setting is removed
		// when the count is 1 or less; a count of 3 is saved as 2, and a count of 1 removes the
		// setting.
		if(tempIDs.size()>0){
		for(int i=0; i<tempIDs.size(); i++)
	    {
			   Object version = tempIDs.get(i);
			   if(version != null){
				   int count = CascadeListDraftData.getCount(version.toString());
				   CascadeListDraftData runtSetting = CascadeListDraftData.findByVersion(version.toString());
				   if(count > 1){
					   count -= 1;
					   if(runtSetting != null)
						   runtSetting.setInt("COUNT_VALUE", count);
					   ServiceManager.getInstance().getPersistenceService().save(runtSetting);
				   }               
				   else
					   ServiceManager.getInstance().getPersistenceService().remove(runtSetting);
			   }
		}
      }
   }
    public void addItems( SortableList sortableList ) {
        if (sortableList != null) {
            // Empty lists are ignored. The first non-empty list is kept as items itself, not
            // copied, so later lists are appended into that caller's list.
            if( sortableList != null && sortableList.size() == 0 ){
                return;
            }
            if (items != null) {
                items.addAll(sortableList);
            } else {
                items = sortableList;
            }
        }
    }

    public void setForm( FormRecord form ) {
        this.form = form ;
    }

    public void onMessage( String id ) {
        if( form != null )
        {
            form.setEmailFormIds(id);
        }
    }

    protected void applyDate( Date dateTime )
    {

        applyDateTo( dateTime, null );
    }

    protected void applyDateTo(Date dateTime, SortableList inventoryIds) {

        // Every entry is cast to MultiMediaMessage, so items must hold only that type; getTypeCode
        // lets subclasses choose the log type, which defaults to W.
        if( items != null && items.size() > 0 ) {
            for( int i = 0; i < items.size(); i++ ) {
                MultiMediaMessage item = (MultiMediaMessage) items.get(i);
                item.setFormSubmissionTime(dateTime);
                item.setLogType( getTypeCode());
                // A null list leaves each item's worker ids unchanged, which is the case applyDate
                // relies on.
                if(inventoryIds!=null)
                    item.setWorkerIds(inventoryIds);
                ServiceManager.getInstance().getPersistenceService().save(item);
            }
        }

    }

    public void setTitle( String title ) {
        this.title = title;

    }
    public String getTypeCode() {
        return "W";
    }
    public void setSubtitle( String subtitle ) {
        this.subtitle = subtitle;
    }
}
