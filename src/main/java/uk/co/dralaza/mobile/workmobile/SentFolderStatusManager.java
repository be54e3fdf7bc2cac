/*
 * Tracks whether documents sent from the device have been confirmed by the server. Callers queue
 * document and form id pairs with addStatusToCheck. checkLatestStatus then loads the ids already
 * confirmed from a record store and asks the server, in a confirmreceipt2 request, only about the
 * rest. It fills statusPairs, which getStatusOfItem and getStatusStringOfItem read afterwards.
 * Confirmed ids build up in receivedDocIds and are written back to the store, so later checks
 * answer them locally.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.TimerTask;

import javax.microedition.rms.RecordStore;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.workmobile.rpc.Action;
import uk.co.dralaza.mobile.workmobile.rpc.Service;
import uk.co.dralaza.mobile.xml.Utils;

public class SentFolderStatusManager
{
	
	static SentFolderStatusManager instance;
	/**
	 * Record 1 of this store holds the count of stored ids as decimal text, and records 2 onward
	 * hold one document id each.
	 */
	static String recordStoreName = "SENTFOLDERRECEVEDIDS";
	/**
	 * Rebuilt on each checkLatestStatus call. The getters scan it in order and return the first
	 * pair whose id matches.
	 */
	Vector statusPairs = null;
	/**
	 * Null until addStatusToCheck or clearStatusRecords first runs; checkLatestStatus needs it
	 * non-null.
	 */
	Vector pendingChecks = null;
	Vector receivedDocIds = null;
	/**
	 * Set while persistReceivedDocIds2 runs, so a nested call returns at once.
	 */
	boolean persisting = false;
	
	private SentFolderStatusManager()
	{
		
	}
	
	// RMS methods
	private void addOrResetRecord(RecordStore store, int parRecord, byte[] parBuffer, int parStart, int parLen)
	{
		try
		{
			// setRecord throws when the record id does not exist yet. The fallback addRecord
			// appends at the next free id and ignores parRecord, so it matches parRecord only when
			// records are written in order into an empty store.
			store.setRecord(parRecord, parBuffer, parStart, parLen);
		}
		catch(Exception ex)
		{
			try
			{
				store.addRecord(parBuffer, parStart, parLen);
			}
			catch (Exception ex2)
			{
				Application.log(1000, "addorresetrecord method "+ex);
			}
		}
	}
	
	public static SentFolderStatusManager getInstance()
	{
		if(instance == null)
		{
			instance = new SentFolderStatusManager();
		}
		return instance;
	}
	
	Vector loadReceivedDocIds()
	{
		Vector list = new Vector();
		RecordStore streetRs = null;
		try
		{
	        // A missing store makes this throw, and the catch below then returns the empty list.
	        streetRs = RecordStore.openRecordStore( recordStoreName, false);
	        if(streetRs!= null)
	        {
	        	int pairs = Integer.parseInt(new String(streetRs.getRecord(1)));
	        	// More than 2000 stored ids deletes the whole store rather than loading it.
	        	if(pairs>2000)
	        	{
	        		streetRs.closeRecordStore();
	        		streetRs = null;
	        		try{
						RecordStore.deleteRecordStore(recordStoreName);
					}
					catch(Exception ex)
					{
						Application.log(1000, "getReceivedDocIds method" +ex);
					}
					return new Vector();
	        		
	        	}
	        	// Ids come from records 2 to pairs+1; for pairs=3 that is records 2, 3 and 4.
	        	for(int i=0; i<pairs; i++)
	        	{
	        		list.addElement(new String(streetRs.getRecord(i+2)));
	        	}
	        }
		}
		catch(Exception ex)
		{
			 Application.log(1000, "getReceivedDocIds methos sent folder "+ex);
		}
		finally
		{
			if(streetRs != null)
			{
				try
				{
					streetRs.closeRecordStore();
				}
				catch(Exception ex)
				{
					Application.log(1000, "getReceivedDocIds close "+ex);
				}
			}
		}
		return list;
	}
	
	public void addStatusToCheck(String parFormId, String parDocId)
	{
		DocumentPair pair = new DocumentPair();
		if(pendingChecks == null)
		{
			// Creates the pending vector, first persisting any received ids already loaded.
			clearStatusRecords();
		}
		
		pair.documentId = parDocId;
		pair.formId = parFormId;
		pendingChecks.addElement(pair);
		
	}
	
	void persistReceivedDocIds2()
	{
		if(persisting){
			return;
		}
		persisting=true;
	    try{
			// Deleting first leaves the reopened store empty, so the addRecord fallback assigns
			// ids 1, 2, 3 in step with the loop.
			RecordStore.deleteRecordStore(recordStoreName);
	    }
	    catch(Exception ex)
	    {
	    	Application.log(1000, "sent folder status error "+ex);
	    }
		RecordStore streetRs = null;
		try
		{
			streetRs =  RecordStore.openRecordStore( recordStoreName, true );
			// first record is the number of pairs to expect to read back
			String pairs = ""+receivedDocIds.size();
			addOrResetRecord( streetRs, 1, pairs.getBytes(), 0, pairs.length() );
			for(int i=0; i<receivedDocIds.size(); i++)
			{
				String docId = receivedDocIds.elementAt(i).toString();
				addOrResetRecord( streetRs, i+2, docId.getBytes(), 0, docId.length() );
			}
		}
		catch(Exception ex)
		{
			 Application.log(1000, "sent folder status persistReceivedDocIds() method "+ex);
		}
		finally
		{
			if(streetRs != null)
			{
				try
				{
					streetRs.closeRecordStore();
				}
				catch(Exception ex)
				{
					Application.log(1000, "sent folder status close "+ex);
				}
			}
		}
		persisting=false;
	}
	
	public boolean checkLatestStatus()
	{
	
		// Reloaded from storage on each call, so ids confirmed earlier mark pending documents as
		// received without asking the server.
		receivedDocIds = loadReceivedDocIds();
		String data = "<Gateway Version=\"2.00\"><Authentication AccessToken=\""+Utils.encode(WorkMobile.getAccessToken())+"\" Platform=\""+Utils.encode(Action.platformBuild)+"\" Sender=\"unknown\" /><Action BusinessService=\"buffalolite\" Version=\"2.00\" Method=\"confirmreceipt2\" Priority=\"1\" ResponseRetryCount=\"5\" MobileRevision=\"0\"><ActionData><Documents>";
	
		statusPairs = new Vector();
		boolean doCheck = false; // was anything added to the list?
		for(int i2=0; i2<pendingChecks.size(); i2++)
		{
			boolean found = false;
			String id = ((DocumentPair)pendingChecks.elementAt(i2)).documentId;
			for(int i=0; i<receivedDocIds.size(); i++)
			{
				if(receivedDocIds.elementAt(i).toString().compareTo(id)==0)
				{
					// Drops an earlier pair for the same id, so this local match leaves a single
					// status-1 pair.
					for(int i3 = 0; i3<statusPairs.size(); i3++)
					{
						if(((StatusPair)statusPairs.elementAt(i3)).documentId.compareTo(id)==0)
						{
							statusPairs.removeElementAt(i3);
							break;
						}
					}
					StatusPair pair = new StatusPair();
					pair.documentId = id;
					pair.status = 1;
					statusPairs.addElement(pair);
					found=true;
				}
			}
			// Only documents not confirmed already go into the request; doCheck stays false if
			// every one was found.
			if(!found)
			{
				data = data + "\n<Document Id=\""+((DocumentPair)pendingChecks.elementAt(i2)).documentId+"\" FormId=\""+((DocumentPair)pendingChecks.elementAt(i2)).formId+"\"/>\n";
				doCheck = true;
			}
		}
		
		data = data + "</Documents>\n</ActionData>\n</Action>\n</Gateway>";
		
		if(doCheck)
		{
			Service service = WorkMobile.getApplication().getService();
			
			try
			{
				String resp = service.postXml(data);
				System.err.println("Resp : "+resp);
				if(resp != null)
				{
				// A non-null reply without Document Id text counts as failure and leaves
				// receivedDocIds unsaved.
				if(resp.indexOf("Document Id")==-1)
				{
					return false; // we failed to get a valid status response
				}
				// Covers every pending document, including locally matched ones; their status-1
				// pairs were added earlier, so the getters still return those first.
				for(int i=0; i<pendingChecks.size(); i++)
				{
					// lets add the statuses the server said to..
					String id = ((DocumentPair)pendingChecks.elementAt(i)).documentId;
					StatusPair pair = new StatusPair();
					pair.documentId = id;
					pair.status = 0;
					
					if(resp.indexOf(id)==-1)
					{
						// no data for this document so it has not been recd yet
						statusPairs.addElement(pair);
					}
					else
					{
						
						// Looks for Status=" after the first place the id appears, and adding 8
						// skips those eight characters. For example, Id="42" Status="Success"
						// Description="ok" yields Success, which lowercases to success and gives
						// status 1.
						int statusStartPointer = resp.indexOf("Status=\"", resp.indexOf(id));

						if (statusStartPointer==-1)
						{
							continue;
						}
						statusStartPointer += 8;
						int statusEndPointer = resp.indexOf("\"", statusStartPointer);
						String status = resp.substring(statusStartPointer, statusEndPointer);
						// Status text other than success, error or pending leaves status 0, but
						// the description is still recorded.
						if(status.toLowerCase().compareTo("success")==0)
						{
							pair.status = 1;
							receivedDocIds.addElement(id);
							
						}
						else if(status.toLowerCase().compareTo("error")==0)
						{
							pair.status=2;
						}
						else if(status.toLowerCase().compareTo("pending")==0)
						{
							pair.status=3;
						}
					
						// Adding 13 skips the thirteen characters of Description=".
						int NameindexerStart = resp.indexOf("Description=\"", statusEndPointer)+13;
						int descEndPointer = resp.indexOf("\"", NameindexerStart);
						pair.statusString = resp.substring(NameindexerStart, descEndPointer);
				
						statusPairs.addElement(pair);
					}
				}
				// Saves the ids this reply newly confirmed.
				persistReceivedDocIds2(); // dont bother to persist if we didnt do a check
				return true;
				}
				return false;
			}
			catch(Exception ex)
			{
				Application.log(1000, "Exception at Sent folder status"+ex);
			}
			// An exception from posting or parsing is logged and still reported as true.
			return true;
		}
		// everything already in the list. no need to go online
		TimerTask tt = new TimerTask()
		{
				@Override
				public void run()
				{	
					Application.getDisplayManager().showInformation("All items marked as received");
				}
		};
		// The message is shown by a timer 500 ms later rather than inside this call.
		Application.getDisplayManager().startTimer(tt, 500);
		return true;
	}

	public void clearFromReceivedList(String parDocId)
	{
		// Removes only the first matching id, then rewrites the whole store.
		receivedDocIds = loadReceivedDocIds();
		for(int i=0; i<receivedDocIds.size(); i++)
		{
			if(receivedDocIds.elementAt(i).toString().compareTo(parDocId)==0)
			{
				receivedDocIds.removeElementAt(i);
				break;
			}
		}
		persistReceivedDocIds2();
	}
	
	public void clearStatusRecords()
	{
		if(receivedDocIds != null)
		{
			persistReceivedDocIds2();
		}
		pendingChecks = new Vector();
	}
	
	public int getStatusOfItem(String parDocId)
	{
		if(statusPairs!=null)
		{
			for(int i=0; i<statusPairs.size(); i++)
			{
				StatusPair pair = (StatusPair)statusPairs.elementAt(i);
				if(pair.documentId.compareTo(parDocId)==0)
				{
					return pair.status;
				}
			}
		}
		// Unknown ids get 0, the same code as not yet received.
		return 0;
	}
	
	public String getStatusStringOfItem(String parDocId)
	{
		if(statusPairs!=null)
		{
			for(int i=0; i<statusPairs.size(); i++)
			{
				StatusPair pair = (StatusPair)statusPairs.elementAt(i);
				if(pair.documentId.compareTo(parDocId)==0)
				{
					return pair.statusString;
				}
			}
		}
		return "";
	}
	
	
	/**
	 * Result for one document. statusString holds the server's Description text and stays empty
	 * for pairs matched locally.
	 */
	class StatusPair
	{
		/* 0 - not yet received / no status
		 * 1 - success / received from remote
		 * 2 - error
		 * 3 - pending
		 */
		
		int status = 0;
		public String statusString="";
		public String documentId="";
	}
	
	class DocumentPair
	{
		public String documentId;
		public String formId;
	}
	
}
