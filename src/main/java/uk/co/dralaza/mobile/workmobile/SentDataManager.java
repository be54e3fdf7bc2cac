/*
 * Keeps copies of form and job records the user has sent, uploads them to the gateway in batches,
 * confirms their receipt with the server and tracks which job ids were sent. addSentRecords copies
 * records into two sent stores with status 7, keeping each original id as the base record id;
 * getStoredRecords reads them back for the current user. uploadStoredRecords orders those records,
 * sends one root record plus its matching subform records at a time, and stops at the first
 * failing batch. deleteReceivedRecords lists the stored document ids to the server and purges the
 * documents and media the response marks. A separate RMS store holds "username:jobId" strings for
 * hasJobBeenSent.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.BackgroundSoundModel;
import uk.co.dralaza.mobile.components.JobComponent;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.dataaccess.impl.DataAccess;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.workmobile.rpc.Action;
import uk.co.dralaza.mobile.workmobile.rpc.MediaService;
import uk.co.dralaza.mobile.workmobile.rpc.Service;
import uk.co.dralaza.mobile.workmobile.rpc.UploadAction;
import uk.co.dralaza.mobile.xml.Utils;

public class SentDataManager {
	/**
	 * Threshold for the sent-job id store: once it holds more than this many records,
	 * addToSentJobIds rebuilds it without the first record.
	 */
	int maxSentJobIds = 200;

    /**
     * Both accessors are shared by every method here, and each method opens them before use and
     * closes them in a finally block.
     */
    private volatile FormDetailsDataAccess sentFormDetailsDataAccess;
    private volatile JobDataAccess sentJobDataAccess;

    /**
     * Created on the first getInstance call and reused after that.
     */
    static SentDataManager sharedInstance;
    
    public static SentDataManager getInstance()
    {
    	if (sharedInstance == null)
    		sharedInstance = new SentDataManager();
    	
    	return sharedInstance;
    }
    
    private SentDataManager ()
    {
		// Both accessors come from the stores' own get() factories, cast to the concrete access
		// types whose open, retrieve, purge and clearCache methods are used below.
		sentFormDetailsDataAccess = (FormDetailsDataAccess) SentFormDetailsDataAccess.get();
		sentJobDataAccess = (JobDataAccess) SentJobDataAccess.get();
    }
    
    /**
     * Returns the next upload batch: the first non-null record as root, followed by each form
     * record whose base record id equals one of the root's subform record ids. An empty or
     * all-null input gives an empty vector.
     */
    private Vector getNextUploadRecords (Vector rawRecords) {
		UserFormRecord rootRecord = null;

		int i = 0;
		Vector returnVector = new Vector();

		// The break below means this loop only ever takes the first non-null record.
		while (i < rawRecords.size() && returnVector.size() == 0)
		{
			UserFormRecord oRecord = (UserFormRecord) rawRecords.elementAt(i);

			if (oRecord == null) {
				i++;
				continue;
			}

			if (oRecord instanceof FormDetailsDataObject) {
				FormDetailsDataObject record = (FormDetailsDataObject) oRecord;

				if (record.getSubformsData() != null) {
					record.getSubformsData().getSubformRecordCount();
				}
			}
			rootRecord = oRecord;
			returnVector.addElement(rootRecord);
			break;
		}

		// Runs only when a root was found; a root without subforms data ends up as a batch of one.
		if (returnVector.size() == 1) {
			//look for subform records to add on (form records only)
			UserFormRecord record = (UserFormRecord) returnVector.elementAt(0);

			Enumeration allRecordIds = record.getSubformsData() == null ? null : record.getSubformsData().getAllSubformRecordIds();
			while (allRecordIds != null && allRecordIds.hasMoreElements()) {
				// Subform ids name the original record ids; addSentRecords stored those as each
				// copy's base record id, which is why the match below compares against
				// getAutosaveBaseRecordId.
				int parentId = (Integer) allRecordIds.nextElement();
				for (int j = 0; j < rawRecords.size(); j++) {

					UserFormRecord subformRecord = (UserFormRecord) rawRecords.elementAt(j);
					// The root is skipped by identity so it is never added to its own batch.
					if (rootRecord == subformRecord) continue;

					if (subformRecord instanceof FormDetailsDataObject) {
						int recordBaseId = subformRecord.getAutosaveBaseRecordId();
						if (recordBaseId == parentId) {
							returnVector.addElement(subformRecord);
							// Only the first matching record is added for each subform id.
							break;
						}
					}
				}
			}
		}

		return returnVector;
	}

	/**
	 * Opens the sent-job id store for the current mobile user, creating it where allowed.
	 */
	private static RecordStore openSentJobDataStore() throws RecordStoreException
    {
		WorkMobile workMobile = WorkMobile.getApplication();

		String userName = workMobile.getMobileUsername();
		int userId = workMobile.getMobileUserId();

		String dataStoreName;
		// With a positive user id, an existing store named after the username is used if present
		// (opened without create); otherwise the store named after the user id is opened or
		// created.
		if (userId > 0) {
			try {
				return RecordStore.openRecordStore("jobdatastore_" + userName, false);
			} catch (RecordStoreNotFoundException ex) {
				dataStoreName = "jobdatastore2_" + userId;
			}
		} else {
			dataStoreName = "jobdatastore_" + userName;
		}

		return RecordStore.openRecordStore(dataStoreName, true);
    }

	/**
	 * Returns a new vector with jobs and forms that have at least one subform record first, then
	 * everything else in its original order. The input vector is changed: moved records are
	 * removed from it.
	 */
	private Vector orderRecordsSubformsLast (Vector records) {
		Vector returnVector = new Vector();

		for (int i = 0; i < records.size(); i++)
		{
			Object oRecord = records.elementAt(i);
			boolean moved = false;

			if (oRecord instanceof JobDataObject) {
				moved = true;
				returnVector.addElement(oRecord);
			} else if (oRecord instanceof FormDetailsDataObject) {
				FormDetailsDataObject record = (FormDetailsDataObject) oRecord;
				if (record.getSubformsData() != null) {
					if (record.getSubformsData().getSubformRecordCount() > 0) {
						moved = true;
						returnVector.addElement(oRecord);
					}
				}
			}

			if (moved) {
				records.removeElement(oRecord);
				// Setting i to -1 restarts the scan from index 0 after the removal shifts later
				// elements down, so no element is skipped; moved records keep their original
				// relative order.
				i = -1;
			}
		}

		// Whatever was not moved is appended, so, for example, [formA, job1, formB-with-subforms]
		// becomes [job1, formB-with-subforms, formA].
		for (int i = 0; i < records.size(); i++) {
			returnVector.addElement(records.elementAt(i));
		}

		return returnVector;
	}

	/**
	 * Deletes every sent form and job record whose document id matches, after first purging the
	 * media those records reference. Failures are swallowed step by step, and both stores are
	 * closed in the finally block.
	 */
	private void removeDocument (String documentId) {
		try {
			sentFormDetailsDataAccess.open();
			sentJobDataAccess.open();

			Vector vDIds = new Vector();
			Vector vDocs = new Vector();

			Enumeration formDetailsLookup = sentFormDetailsDataAccess.retrieve();
			while (formDetailsLookup.hasMoreElements())
			{
				FormDetailsDataObject details = (FormDetailsDataObject) formDetailsLookup.nextElement();
				String detailsDocumentId = details.getDocumentId();
				// An exception here, for example from a null document id, jumps to the outer catch
				// and skips all remaining steps, including the job records.
				if (detailsDocumentId.compareTo(documentId) == 0) {
					vDIds.addElement(new Integer(details.getId()));
					vDocs.addElement(details);
				}
			}

			try {
				// A set is used so a media id referenced by several records is purged once.
				HashSet mids = new HashSet();
				for (int i = 0; i < vDocs.size(); i++) {
					FormDetailsDataObject details = (FormDetailsDataObject) vDocs.elementAt(i);

					// The form manager supplies the set of component ids that produce data for
					// this form, which getReferencedMUIDs uses to pick out media ids.
					mids.addAll(details.getReferencedMUIDs(WorkMobile.getApplication().getFormManager().getDataProducerComponentIdSet(details.getFormId()), "UNUSED"));
				}

				//Ignore empty and zero media ids
				mids.remove("");
				mids.remove("0");

				Vector vMIDs = mids.toVector();
				for (int i = 0; i < vMIDs.size(); i++) {
					String muid = vMIDs.elementAt(i).toString();
					try {
						// Each purge has its own catch so one failed media item does not stop the
						// rest from being purged.
						WorkMobile.getApplication().getMediaManager().purgeData(muid);
					} catch (Exception ex) {}
				}
			} catch (Exception ex) { }

			try {
				// Records are purged after their media ids were collected, because the ids are
				// read from the records themselves.
				sentFormDetailsDataAccess.purge(vDIds);
			} catch (Exception ex) { }

			// The vectors are emptied and reused for the job pass, so the job purge below never
			// receives form ids.
			vDIds.removeAllElements();
			vDocs.removeAllElements();

			// Job records are processed the same way as the forms above, but against the job
			// store.
			Enumeration jobDetailsLookup = sentJobDataAccess.retrieve();
			while (jobDetailsLookup.hasMoreElements())
			{
				JobDataObject details = (JobDataObject) jobDetailsLookup.nextElement();
				String detailsDocumentId = details.getDocumentId();
				if (detailsDocumentId.compareTo(documentId) == 0) {
					vDIds.addElement(new Integer(details.getId()));
					vDocs.addElement(details);
				}
			}

			try {
				HashSet mids = new HashSet();
				for (int i = 0; i < vDocs.size(); i++) {
					JobDataObject details = (JobDataObject) vDocs.elementAt(i);

					mids.addAll(details.getReferencedMUIDs(WorkMobile.getApplication().getFormManager().getDataProducerComponentIdSet(details.getFormId()), "UNUSED"));
				}

				//Ignore empty and zero media ids
				mids.remove("");
				mids.remove("0");

				Vector vMIDs = mids.toVector();
				for (int i = 0; i < vMIDs.size(); i++) {
					String muid = vMIDs.elementAt(i).toString();
					try {
						WorkMobile.getApplication().getMediaManager().purgeData(muid);
					} catch (Exception ex) {}
				}
			} catch (Exception ex) { }

			try {
				sentJobDataAccess.purge(vDIds);
			} catch (Exception ex) { }

		} catch (Exception ex) {
		} finally {
			try { sentFormDetailsDataAccess.close(); } catch(Exception ex) {}
			try { sentJobDataAccess.close(); } catch(Exception ex) {}
		}
	}

    /**
     * Appends ten ids, "ABC 0" to "ABC 9", to the sent-job store for the current user, then makes
     * three lookups whose results are discarded.
     */
    public static void testFunc ()
    {
    	for (int i = 0; i < 10; i++) {
        	String jobId = "ABC " + i;
        	getInstance().addToSentJobIds(jobId);
    	}
    	    	
       	getInstance().hasJobBeenSent("ABC 5");
       	getInstance().hasJobBeenSent("ABC 3");
       	getInstance().hasJobBeenSent("ABB 5");
    }

	/**
	 * Copies every form and job record into the matching sent store; other object types are
	 * skipped.
	 */
	public boolean addSentRecords (Vector records)
    {
		// The whole batch is rejected before any store is opened if any record still has the
		// document id "UNSET", so nothing is saved in that case.
		for (int i = 0; i < records.size(); i++) {
			if (records.elementAt(i) instanceof JobDataObject) {
				JobDataObject job = (JobDataObject) records.elementAt(i);
				if (job.getDocumentId().compareTo("UNSET") == 0) return false;
			} else if (records.elementAt(i) instanceof FormDetailsDataObject) {
				FormDetailsDataObject form = (FormDetailsDataObject) records.elementAt(i);
				if (form.getDocumentId().compareTo("UNSET") == 0) return false;
			}
		}

		try {
			sentFormDetailsDataAccess.open();
			sentJobDataAccess.open();

			for(int i = 0; i < records.size(); i++) {
				DataObject newRecord = null;
				DataAccess access = null;

				Object record = records.elementAt(i);

				if (record instanceof FormDetailsDataObject) {
					FormDetailsDataObject form = (FormDetailsDataObject) record;
					FormDetailsDataObject formDetailstoSave = new FormDetailsDataObject(form);
					// Id 0 and status 7 mark the copy as a new sent record; getStoredRecords
					// selects only status 7.
					formDetailstoSave.setId(0);
					formDetailstoSave.setRecordStatus(7);

					// Keeps the original id so subform links, which refer to original ids, can
					// still be matched during upload.
					formDetailstoSave.setAutosaveBaseRecordId(form.getId());

					newRecord = formDetailstoSave;
					access = sentFormDetailsDataAccess;
				} else if (record instanceof JobDataObject) {
					JobDataObject job = (JobDataObject) record;
					JobDataObject jobDeetailstoSave = new JobDataObject(job);
					jobDeetailstoSave.setId(0);
					jobDeetailstoSave.setRecordStatus(7);

					jobDeetailstoSave.setAutosaveBaseRecordId(job.getId());

					newRecord = jobDeetailstoSave;
					access = sentJobDataAccess;
				} else continue;

				access.save(newRecord);
			}
		} catch (Exception ex) {
			return false;
		} finally {
			try { sentFormDetailsDataAccess.close(); } catch (Exception ex) {}
			// Apart from the UNSET check, a save that throws and a failed close are the paths to
			// false.
			try { sentJobDataAccess.close(); } catch (Exception ex) { return false; }
		}

		return true;
    }

    /**
     * Appends "username:jobId" to the sent-job store, trimming the store once it grows past
     * maxSentJobIds. Any error is swallowed and the store is closed in the finally block.
     */
    public void addToSentJobIds (String jobId)
    {
		String jobUniqueId = WorkMobile.getApplication().getUsername() + ":" + jobId;
    	int recCount = 0;
    	RecordStore recordStore = null;   
    	try
        {	     
		    recordStore = openSentJobDataStore();	  		    	
		    recCount = recordStore.getNumRecords();		    		    		  
		    // Example: at 200 records the id is simply appended, giving 201. At the next call 201
		    // is over 200, so records 2 to 201 are read back, the new id is added, and the
		    // recreated store again holds 201.
		    if (recCount > maxSentJobIds)
		    {
		    	Vector vecRecords = new Vector();
		    	// Record ids are read as recIndex+1, so ids 2 to recCount are kept and id 1 is
		    	// dropped.
		    	for (int recIndex =1;recIndex<recCount;recIndex++)
		    		vecRecords.addElement(new String(recordStore.getRecord(recIndex+1)));
		    	vecRecords.addElement(jobUniqueId);
		    	String storeName = recordStore.getName();
		    	recordStore.closeRecordStore();
		    	// Deleting and recreating the store is how the oldest entry is removed; the kept
		    	// ids are then re-added in the same order.
		    	RecordStore.deleteRecordStore(storeName);
		    	recordStore = openSentJobDataStore();
		    	for (int recIndex =0;recIndex< vecRecords.size();recIndex++)
		    	{	    		
		    	    byte[] data = ((String)vecRecords.elementAt(recIndex)).getBytes();
		    	    recordStore.addRecord(data, 0, data.length);		    	    
		    	}
		    }
		    else
		    {
		    	byte[] data = jobUniqueId.getBytes();
		    	recordStore.addRecord(data, 0, data.length);
		    }
        }
        catch(Exception e)
        {
        
        }
        finally
        {
           try { recordStore.closeRecordStore(); } catch(Exception e) {}
        }

	}

	/**
	 * Asks the server to confirm receipt of every stored sent document, then removes each document
	 * the response flags. Returns true without a request when nothing is stored, and false on a
	 * null response or a failed post.
	 */
	public boolean deleteReceivedRecords ()
    {
    	boolean success = false;

    	Vector records = getStoredRecords();

        if (records.size() == 0) {
        	return true;
        }

		String accessToken = WorkMobile.getAccessToken();
	    // One Document element per stored record is placed inside ActionData, using each record's
	    // document id.
	    String xmlRequest = "<Gateway Version=\"2.00\">"
	    	    + "<Authentication AccessToken=\"" + Utils.encode(accessToken) + "\" Platform=\"" + Utils.encode(Action.platformBuild) + "\" Sender=\"unknown\" />"
	    	    + "<Action BusinessService=\"buffalolite\" Version=\"2.00\" Method=\"confirmreceipt\" "
    			+ "Priority=\"1\" ResponseRetryCount=\"5\" MobileRevision=\"0\">";

        xmlRequest += "<ActionData><Documents>";

        for (int i= 0; i < records.size(); i++) {
        	if (records.elementAt(i) instanceof FormDetailsDataObject) {
                xmlRequest += "\n<Document Id=\"" + ((FormDetailsDataObject) records.elementAt(i)).getDocumentId() + "\" />\n";
        	} else if (records.elementAt(i) instanceof JobDataObject) {
                xmlRequest += "\n<Document Id=\"" + ((JobDataObject) records.elementAt(i)).getDocumentId() + "\" />\n";
        	}
        }

	    xmlRequest += "</Documents>\n";
	    xmlRequest += "</ActionData>\n</Action>\n</Gateway>";

		Service service = WorkMobile.getApplication().getService();

		String responseXML;
		try {
			responseXML = service.postXml(xmlRequest);
			if (responseXML == null) {
				return false;
			}

			// Success only means the response mentions at least one document; the removals below
			// do not change it.
			success = responseXML.indexOf("Document Id") != -1;
		} catch (Exception ex) {
			return false;
		}

		int docIdIndex = 0;
		boolean carryOn = true;
		// Walks each "Document Id" occurrence and takes the text between the next pair of double
		// quotes as the id. The loop ends on no further match, on failed bounds, or on any
		// exception.
		while (carryOn) {
			try {
				int foundIndex = responseXML.indexOf("Document Id", docIdIndex);
				if (foundIndex != -1) {
					int openingQuotesIndex = responseXML.indexOf("\"", foundIndex);
					int idStart = openingQuotesIndex + 1;
					docIdIndex = responseXML.indexOf("\"", idStart);

					// The closing quote must sit at least 20 characters before the end so that the
					// 15-character flag read below fits in the string; a missing quote gives -1
					// and fails the check.
					if (openingQuotesIndex >= 0 && openingQuotesIndex <= responseXML.length() - 5
							&& docIdIndex >= 0 && docIdIndex <= responseXML.length() - 20) {
						String documentId = responseXML.substring(idStart, docIdIndex);

						//the 15 characters after the document id carry its removal flag
						int removedStart = docIdIndex + 1;
						// Example: a closing quote at index 40 makes the flag indices 41 to 55,
						// and the next search starts at 56.
						docIdIndex += 16;
						String removed = responseXML.substring(removedStart, docIdIndex);

						// The flag is matched case-insensitively by looking for "true" anywhere in
						// those 15 characters.
						if (removed.toLowerCase().indexOf("true") != -1) {
							removeDocument(documentId);
						}
						continue;
					}
				}
				carryOn = false;
			} catch (Exception ex) {
				carryOn = false;
			}
		}

		return success;
	}

	/**
	 * Returns the shared sent-form accessor; open and close calls made through it also affect this
	 * class.
	 */
	public uk.co.dralaza.mobile.dataaccess.DataAccess getFormDetailsDataAccess()
    {
    	return sentFormDetailsDataAccess;
    }
    
    public uk.co.dralaza.mobile.dataaccess.DataAccess getJobDataAccess()
    {
    	return sentJobDataAccess;
    }
    
    /**
     * Collects the current user's status-7 records, forms first and then jobs. Errors are
     * swallowed, so the result may be partial, but it is never null.
     */
    public Vector getStoredRecords()
    {
        Vector records = new Vector();
        
        try
        {
            sentFormDetailsDataAccess.open();
            sentJobDataAccess.open();
                        
            Enumeration formDetailsLookup = sentFormDetailsDataAccess.retrieve();
            
            while (formDetailsLookup.hasMoreElements())
            {
                FormDetailsDataObject cacheItem = (FormDetailsDataObject) formDetailsLookup.nextElement();
                                
                // Records of other usernames stay in the store but are left out of the result.
                if ((cacheItem.getRecordStatus() == 7) && (cacheItem.getUsername().compareTo(WorkMobile.getApplication().getUsername()) == 0))
                {
                    records.addElement(cacheItem);
                }
            }

		    Enumeration jobDetailsLookup = sentJobDataAccess.retrieve();
            
            while (jobDetailsLookup.hasMoreElements())
            {
                JobDataObject cacheItem = (JobDataObject) jobDetailsLookup.nextElement();
                                
                if ((cacheItem.getRecordStatus() == 7) && (cacheItem.getUsername().compareTo(WorkMobile.getApplication().getUsername()) == 0))
                {
                    records.addElement(cacheItem);
                }
            }
        }
        catch(Exception e)
        {

        }
        finally
        {
            try { sentFormDetailsDataAccess.close(); } catch(Exception e) {}
            try { sentJobDataAccess.close(); } catch(Exception e) {}
        }
        
        return records;
    }

    /**
     * Searches the sent-job store for an entry whose text before the first ':' equals the current
     * username and whose text after it equals jobReference. Any error gives false.
     */
    public boolean hasJobBeenSent (String jobReference)
    {    	
    	boolean isSent = false;
    	
    	RecordStore recordStore = null;
    	try
        {
    		recordStore = openSentJobDataStore();

    		for (int recIndex = 0; recIndex< recordStore.getNumRecords(); recIndex++)
    		{
    		  // Record ids are read as 1 to getNumRecords(), matching how addToSentJobIds appends
    		  // and rebuilds the store.
    		  String oRecord = new String(recordStore.getRecord(recIndex+1));
    		  int splitPoint = oRecord.indexOf(':');
    		  if (splitPoint != -1)
    		  {
    			  if (oRecord.substring(0, splitPoint).compareTo(WorkMobile.getApplication().getUsername()) == 0) {
        			  if (oRecord.substring(splitPoint+1).compareTo(jobReference) == 0) {
        			      isSent = true;
        			      break;
        			  }
        		  }
    		  }
    		}
        }
        catch(Exception e)
        {}
        finally
        {
           try { recordStore.closeRecordStore(); } catch(Exception e) {}
        }
        return isSent;
    }

    
    /**
     * Uploads stored sent records one batch at a time: media first, then the upload action.
     * Success drops the batch from the pending list and moves on to the next; any error ends the
     * loop and leaves the remaining records stored for a later call.
     */
    public void uploadStoredRecords()
    {
     
        Vector uncheckedRecords = new Vector();
        // Jobs and parent forms come first, so each batch root is taken from them before
        // standalone forms.
        Vector records = orderRecordsSubformsLast(getStoredRecords());
     
        Vector uploadRecords = getNextUploadRecords(records);

        String zipFileName = null;
        String backgroundSoundZuId = null;

        boolean errorOccurred = false;
        
		boolean allComplete = false;
        
        while (uploadRecords.size() > 0 && !allComplete)
        {
            try
            {
            	boolean isJob = false;
            	int recordBaseId = 0;
            	// Reset for each batch so a background sound from an earlier batch is not carried
            	// over.
            	zipFileName = null;
            	backgroundSoundZuId = null;

            	if (uploadRecords.elementAt(0) instanceof FormDetailsDataObject) {
            		isJob = false;
            		// The root's base record id is its original id, which the action receives
            		// along with the isJob flag.
            		recordBaseId = ((FormDetailsDataObject)uploadRecords.elementAt(0)).getAutosaveBaseRecordId();
            	} else if (uploadRecords.elementAt(0) instanceof JobDataObject) {
                	isJob = true;
            		recordBaseId = ((JobDataObject)uploadRecords.elementAt(0)).getAutosaveBaseRecordId();
            	} else {
            		continue;
            	}

                MediaService mediaService = WorkMobile.getApplication().getMediaService();
                mediaService.setMediaUploadURL(WorkMobile.getApplication().getMediaUploadURL());

                mediaService.setURL(WorkMobile.getApplication().getGatewayURL());
                Action action = null;

            	Vector invertedRecords = new Vector();
            	// The batch lists the root first, so inverting it places the subform records
            	// before the root in the action.
            	for (int i = uploadRecords.size() - 1; i >= 0; i--) {
            		invertedRecords.addElement(uploadRecords.elementAt(i));
            	}

            	action = new UploadAction(WorkMobile.getApplication().getUsername(), invertedRecords, recordBaseId, isJob, true);
                
                Vector temp = ((UploadAction)action).getUserFormRecordList();
                
                // Stops at the first background sound error; errorOccurred is never cleared, so it
                // also prevents any later batch.
                for (int i=0;i<temp.size() && !errorOccurred;i++)
                {
                	UserFormRecord record = (UserFormRecord)temp.elementAt(i);
        
                	String bgSoundId = record.getFormBackgroundSoundId();
                	if (bgSoundId != null && bgSoundId.length() > 0)
            	    {
                		// A background sound id with no audio zip counts as an error for the whole
                		// batch.
                		zipFileName = Application.getDisplayManager().getAudioZip(bgSoundId);

                		if (zipFileName != null)
                		{
                			try
                			{
                				backgroundSoundZuId = null;

                				if (!(record instanceof JobDataObject))
                				{
                					// For forms, the form definition is rebuilt and filled with
                					// the record's values to find the background sound component;
                					// its id becomes the background sound id, and if several
                					// match, the last one wins.
                					FormDataAccess jobDataAccess = (FormDataAccess) FormDataAccess.get();
                					jobDataAccess.open();
                					DataObject formData = jobDataAccess.retrieve(record.getFormId());
                					jobDataAccess.close();
                					FormBuilder formBuilder = new FormBuilder();
                					Hashtable componentValues = record.getComponentValuesLookup();
                					if (formData != null && formData instanceof FormDataObject)
                					{
                						Form frm = ((FormDataObject) formData).createForm(formBuilder);
                						frm.populateData(componentValues);
                						Enumeration components = frm.components();
                						while (components.hasMoreElements())
                						{
                							Object component = components.nextElement();
                							if (component instanceof BackgroundSoundModel)
                							{
                								BackgroundSoundModel bgSound = (BackgroundSoundModel) component;
                								if (bgSound.getMuid().length() > 0)
                								{
                									backgroundSoundZuId = bgSound.getId();
                									((UploadAction)action).setBackgroundSoundId(backgroundSoundZuId);
                									((UploadAction)action).setZipFileName(zipFileName);
                								}
                							}
                						}
                					}
                				}
                				else
                				{
                					sentJobDataAccess.open();
                					// For jobs, the record is reread from the sent store by its
                					// id.
                					JobDataObject jobData = (JobDataObject)sentJobDataAccess.retrieve(record.getId());
                					Hashtable componentRecords = jobData.getComponentValuesLookup();
                					Enumeration ecomponents = componentRecords.elements();
                					int sortedArrayIndex = 0;
                					int backgroundSoundIndex = -1;
                					while (ecomponents.hasMoreElements())
                					{
                						Object inputModel = ecomponents.nextElement();

                						if (inputModel instanceof JobComponent)
                						{
                							JobComponent inputModel_t = (JobComponent) inputModel;
                							// Only the position of the matching value is known
                							// here; if several values match, the last position is
                							// kept.
                							if (inputModel_t.getValue().compareTo(BackgroundSoundModel.BACKGROUND_SOUND_MODEL_DATA) == 0)
                							{
                								backgroundSoundIndex = sortedArrayIndex;
                							}
                						}
                						sortedArrayIndex++;
                					}
                					if (backgroundSoundIndex != -1)
                					{                //----- Find the key of the background sound component -----
                						int componentIndex = 0;
                						// The key is found by walking keys() to the same position,
                						// which relies on keys() and elements() enumerating the
                						// unchanged table in the same order.
                						Enumeration e = componentRecords.keys();
                						while (e.hasMoreElements())
                						{
                							Object oKey = e.nextElement();
                							if (componentIndex == backgroundSoundIndex)
                							{
                								backgroundSoundZuId = (String)oKey;
                								((UploadAction)action).setBackgroundSoundId(backgroundSoundZuId);
                								((UploadAction)action).setZipFileName(zipFileName);
                							}
                							componentIndex++;
                						}
                					}
                					sentJobDataAccess.close();
                				}
                			}
                			catch (Throwable ex)
                			{
                				errorOccurred = true;
                			}
                		}
                		else
                		{
                			errorOccurred = true;
                		}
                    }
            	}

            	if (!errorOccurred)
            	{
            		// Media, including any background sound zip, is uploaded before the action,
            		// and the action is sent only if that upload succeeds.
            		boolean uploadSuccess = WMSyncManager.getInstance().uploadMediaItems(WorkMobile.getApplication().getMediaDataForUpload(temp, backgroundSoundZuId), backgroundSoundZuId, zipFileName, false);

            		if (uploadSuccess)
            		{
            			action.setAccessToken(WorkMobile.getAccessToken());
            			try
            			{
            				sentFormDetailsDataAccess.open();
            				sentJobDataAccess.open();

            				try
            				{
            					// A failing request is caught here so the caches are still cleared
            					// and both stores closed before the error ends the loop.
            					mediaService.request(action);
            				}
            				catch (Throwable ex)
            				{
            					errorOccurred = true;
            				}

            				sentFormDetailsDataAccess.clearCache();
            				sentJobDataAccess.clearCache();
            				sentFormDetailsDataAccess.close();
            				sentJobDataAccess.close();
            			}
            			catch (Throwable ex)
            			{
            				errorOccurred = true;
            			}
            		}
            		else
            		{
            			errorOccurred = true;
            		}
            	}
            }
            catch (Exception e)
            {
                errorOccurred = true;
            }

    		if (!errorOccurred)
    		{
    			//remove submitted records from the pending list
    			for (int i = 0; i < uploadRecords.size(); i++) {
    				// Removal compares by element identity against the same objects, so only this
    				// batch leaves the pending list.
    				records.removeElement(uploadRecords.elementAt(i));
    			}

    			//get next upload part
    			uploadRecords = getNextUploadRecords(records);
    		} else {
    			// Stops the loop after the first failed batch instead of retrying.
    			allComplete = true;
    		}
        }

	}

}
