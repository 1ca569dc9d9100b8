/*
 * Fetches cascade list data for one field from the server and stores it as parent-linked rows, and
 * reconciles cached cascade data against pending log records. A task sends an MDM2027 request
 * carrying formId as FFID. parseResponse turns each returned row into CascadeListData items whose
 * parent is the item one column to the left, then saves them together with a column-header record.
 * The static syncCascades compares cached versions with CascadeDataLog records per form, deletes
 * stale data, queues a task for each record not yet cached and finally empties the log table.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.form.CascadeDataLog;
import com.brasatix.biz.form.CascadeListData;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CascadeListSyncTask extends PersistableCommTask {
	private static final Logger2 log = Logger2.getLogger("NetworkIO");
	private int cascadeId;
	private int formId;
	SortableList results;

	public CascadeListSyncTask(int aCascadeId, int aFormId) {
		super("Getting cascade List data", "MDM2027","MDM2028");
		cascadeId = aCascadeId;
		formId = aFormId;
	}

	public CascadeListSyncTask(DispatchMessage aMessage) {
		super("Getting cascade List data", "MDM2027","MDM2028", aMessage); 

	}
	
	/**
	 * A null list is ignored.
	 */
	private static void deleteByNames(SortableList aVersionNumbers){
		if(aVersionNumbers==null)return;
		for (int i = 0; i < aVersionNumbers.size(); i++) {
			CascadeListData.deleteByVersion((String) aVersionNumbers.get(i));
		}
	}
	
	public static void syncCascades(SortableList aDeletedForms, SortableList aCreatedForms){
		
		// While the wake provider is not ready nothing happens, and the log table is not cleared
		// either.
		if(!ServiceManager.getInstance().getWakeProvider().isReady())return;
		
		if(aDeletedForms!=null&&aDeletedForms.size()>0){
			for (int i = 0; i < aDeletedForms.size(); i++) {
					SortableList versionNumbers=CascadeListData.queryVersionsByForm(((Integer)aDeletedForms.get(i)).intValue());
					deleteByNames(versionNumbers);
			}
		}
		
		// aCreatedForms, unlike aDeletedForms, is used without a null check, so callers must pass
		// a list.
		SortableList  formList=CascadeDataLog.queryFormIds();

		for (int i = 0; i < aCreatedForms.size(); i++) {
			// A created form with no log record keeps no cached cascade data.
			if(!formList.contains(aCreatedForms.get(i))){
				SortableList versionNumbers=CascadeListData.queryVersionsByForm(((Integer)aCreatedForms.get(i)).intValue());
				deleteByNames(versionNumbers);
			}
		}
		
		for (int i = 0; i < formList.size(); i++) {
			SortableList cachedList = CascadeListData.queryVersionsByForm(((Integer)formList.get(i)).intValue());
			SortableList fieldList = ServiceManager.getInstance().getPersistenceService().query(CascadeDataLog.table,new RecordCondition("FORM_ID", 1, formList.get(i)));
			if (fieldList.size() == 0) {
				deleteByNames(cachedList);
			} else {
				// Nothing is cached yet, so every logged field is fetched; the record's form id
				// becomes the new task's cascadeId and its field id becomes the formId sent as
				// FFID.
				if (cachedList.size() == 0) {
					for (int j = 0; j < fieldList.size(); j++) {
						CascadeDataLog record = (CascadeDataLog) fieldList.get(j);
						ServiceManager.getInstance().getCommunicationService().queueTask(new CascadeListSyncTask(record.getFormId(),record.getFieldId()));
					}
				}else{
					// Drops records whose version is already cached from both lists, stepping j
					// back because the removal shifts later records down. E.g. cached {v1, v2}
					// with records for v2 and v3 leaves v1 to delete and the v3 record to fetch.
					for (int j = 0; j < fieldList.size(); j++) {
						CascadeDataLog record = (CascadeDataLog) fieldList.get(j);
						if (cachedList.contains(record.getVersion())) {
							cachedList.remove(record.getVersion());
							fieldList.remove(record);
							j--;
						}
					}
					for (int j = 0; j < cachedList.size(); j++) {
						String version = (String) cachedList.get(j);
						CascadeListData.deleteByVersion(version);
					}
					for (int j = 0; j < fieldList.size(); j++) {
						CascadeDataLog record = (CascadeDataLog) fieldList.get(j);
						ServiceManager.getInstance().getCommunicationService().queueTask(new CascadeListSyncTask(record.getFormId(),record.getFieldId()));
					}
				}
			}
		}
		// Every log record has been acted on by now, so the whole table is emptied.
		ServiceManager.getInstance().getPersistenceService().delete(CascadeDataLog.table);
	}
	
	// Checks whether the trimmed label starts with the section-sign marker.
	private boolean transmit(String aLabel){
		if(aLabel==null||aLabel.trim().length()<=0) return false;
		aLabel=aLabel.trim();
		return aLabel.charAt(0)=='\u00a7';		
	}
	

	/**
	 * Reads the two ints in the same order writeState writes them; aVersion is not consulted.
	 */
	protected void readState(DataInputStream aInputStream, int aVersion) throws IOException {
		cascadeId = aInputStream.readInt();
		formId = aInputStream.readInt();
	}

	protected void writeState(DataOutputStream aOutputStream) throws IOException {
		aOutputStream.writeInt(cascadeId);
		aOutputStream.writeInt(formId);
	}

	protected void parseResponse(InputStream aSocketInputStream) throws IOException {
		XmlReader reader = readResponse(aSocketInputStream);
		EnumerableHashMap properties = reader.getAttributes();
		// FV names the field stored in every item; COLS holds the column labels separated by DEL,
		// and their count sets how many levels a row has.
		String fieldName = (String) properties.get("FV");
		String fieldLabels=(String)properties.get("COLS");
		results=new SortableList();
		CascadeListData cascadeListData[];
		SortableList fList=StringUtils.splitOnChar(fieldLabels, '\u007f');
		int groupSize=fList.size();
		// Holds the most recent item at each column level, which later rows use as parents.
		cascadeListData=new CascadeListData[groupSize];
		
		String tag = reader.readTagIgnoringDeclarations();
		
		int counter=1;
		boolean first=true;
		while (tag != null) {
			boolean isRowTag="R".equals(tag);
			int parentIndex=-1;
			String line = "";
			if(isRowTag){

				line = reader.getTagContent();
				if (log.isLoggable(2)) {
					log.debug("CascadeListSyncTask", "Tag data is : " + line);
				}
				if (line != null && line.endsWith("/>")) {
					line = line.substring(0, line.indexOf("/>"));
				}
							
				if (StringUtils.isBlank(line)) {
					tag = reader.readTagIgnoringDeclarations();
					continue;
				}				
				
				SortableList items = StringUtils.splitOnChar(" "	+ line.trim(), '\u007f');

				if(first){
					first=false;
					// The first row must have exactly one value per column, or the whole response
					// is rejected.
					if(items.size()!=cascadeListData.length){
						throw new RuntimeException("Column length doesn't match with the Row data length...");
					}
					
					boolean toMark=false;
					// Builds a chain in which each column's item takes the previous column's item
					// as parent and the first column gets -1; a value starting with the section
					// sign stops the chain there.
					for (int i = 0; i < cascadeListData.length && !toMark; i++) {
						toMark=transmit((String)items.get(i));
						if(toMark)break;
						if(i>0)parentIndex=cascadeListData[i-1]!=null?cascadeListData[i-1].getItemId():-1;
						cascadeListData[i]=new CascadeListData(cascadeId,fieldName,counter++,parentIndex,((String) items.get(i)).trim());
						results.add(cascadeListData[i]);
					}
					tag = reader.readTagIgnoringDeclarations();
					continue;
				}
				// Later rows update only the levels they name. E.g. with two columns after a first
				// row A, X: a row with a blank first value and Y adds Y under A, while a row with
				// B and a blank second value adds B with parent -1 and a new copy of X under B.
				boolean markNextLevel=false;
				for(int i=0;i<items.size(); i++){
					if(!StringUtils.isBlank((String)items.get(i))) {
						if(transmit((String)items.get(i))){
							// Clearing this level gives the next column's value parent -1 and
							// stops blank columns to its right from being copied.
							cascadeListData[i]=null;
							continue;
						}
						if(i>0&&cascadeListData[i -1]!=null)
							cascadeListData[i]=new CascadeListData(cascadeId,fieldName,counter++,cascadeListData[i-1].getItemId(),((String) items.get(i)).trim());
						else
							cascadeListData[i]=new CascadeListData(cascadeId,fieldName,counter++,-1,((String) items.get(i)).trim());
						results.add(cascadeListData[i]);	
						markNextLevel=true;
					} else {
						if(markNextLevel&&StringUtils.isBlank((String)items.get(i))){
							if(cascadeListData[i]==null)continue;
							if(i>0&&cascadeListData[i -1]!=null){
								cascadeListData[i]=new CascadeListData(cascadeId,fieldName,counter,cascadeListData[i-1].getItemId(),cascadeListData[i].getDisplayValue());
							results.add(cascadeListData[i]);
							counter++;
							}
						}
					}
				}
			}
				tag = reader.readTagIgnoringDeclarations();
		}
		
		// A closing record with -2 as both the third and fourth argument stores the raw COLS text
		// alongside the items.
		results.add(new CascadeListData(cascadeId, fieldName, -2, -2, fieldLabels));
			
		ServiceManager.getInstance().getPersistenceService().saveAll(CascadeListData.table, results);

		
		super.parseResponse(aSocketInputStream);
	}
	
	protected void writeRequest(OutputStream aSocketOutputStream) throws IOException {
		XmlTagNode request = new XmlTagNode("MDM2027");
		request.addAttribute("U", Application.getInstance().getUserSettings().getWorkId());
		request.addAttribute("S", Application.getInstance().getEngine().getSerialNumber());
		request.addAttribute("DID", Application.getInstance().getEngine().getDeviceId());
		request.addAttribute("DTM", DateUtils2.toCompactString(now()));
		// Only formId is sent; cascadeId is used only to tag the stored items.
		request.addAttribute("FFID",formId);
		
		request.write(aSocketOutputStream);
	}

	public boolean requiresPersistence() {

		return false;
	}
	 
}
