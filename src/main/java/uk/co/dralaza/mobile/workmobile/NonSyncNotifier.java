/*
 * Queues job status notifications and posts each one to the service as a gateway upload message,
 * keeping the queue in a record store so it survives a restart. addItem and cancelCurrentJob
 * append to the in-memory queue, write it to storage and start a posting pass.
 * startNotificationTimer reloads the stored queue and starts a timer that retries every two
 * minutes. processMessageQueue posts from the head of the queue, removing and re-persisting each
 * item that posts, and stops at the first failure so the remaining items keep their order. The
 * processing flag is read by the timer, addItem and cancelIfPossible before they act, and the
 * current form fields record which form has already been notified.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.rms.RecordStore;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.workmobile.rpc.Action;
import uk.co.dralaza.mobile.workmobile.rpc.Service;
import uk.co.dralaza.mobile.xml.Utils;

public class NonSyncNotifier
{
	/**
	 * Holds QueueItem objects in arrival order; index 0 is always the next one to post.
	 */
	Vector queue = new Vector();
    /**
     * True while a posting pass runs; the timer and addItem skip starting a pass, and
     * cancelIfPossible refuses to remove items, while it is set.
     */
    boolean processing = false;
    /**
     * When set, processMessageQueue returns at once and items simply stay queued.
     */
    public static boolean disable = false;
    Timer timer = null;
    
    /**
     * These four identify the form already notified; they are set by
     * setCurrentFormHasNotifiedDetails and cleared to empty strings by resetCurrentFormInfo, and
     * an empty job or document id means no current form.
     */
    String currentUserFormId = "";
    String currentJobId = "";
    String currentDocumentId  = "";
    String currentJobStatusId  = "";
    
    /**
     * Job status id that cancelCurrentJob queues.
     */
    private int cancelstate = 3;
    
    public static NonSyncNotifier instance = null;
    
    /**
     * While set, cancelCurrentJob queues nothing.
     */
    static boolean suspended = false;
    
    /**
     * Created on the first call; every later call returns that same notifier.
     */
    public static NonSyncNotifier getInstance()
    {
    	if(instance==null)
    	{
    		instance = new NonSyncNotifier();
    	}
    	return instance;
    }

   private NonSyncNotifier()
   {

   }
  
   /**
    * Set while persistQueue writes, so a nested call made during a write returns at once instead
    * of writing again.
    */
   boolean persisting = false;
   /**
    * Record 1 holds the item count; each item then takes eight records from 2 in the order
    * userFormId, jobId, documentId, status, longitude, latitude, radius, location status. Item i
    * starts at record 2 + 8*i, so item 1 uses records 10 to 17.
    */
   public synchronized void persistQueue()
   {
	   if(persisting)
	   {
		   return;
	   }
	   persisting = true;
	   RecordStore rs = null;
	   try
	   {
	       // The second argument creates the store if it does not exist yet.
	       rs = RecordStore.openRecordStore("STATUS_NOTIFICATION_QUEUE",true);
	       
	       int num = 2;
	       String qcount = queue.size()+"";
	       // The count goes first so pullQueueFromPersistence knows how many items to read;
	       // records left over from an earlier, longer queue stay in the store but are never read
	       // because the count limits the load.
	       addOrResetRecord(rs,1, qcount.getBytes(), 0, qcount.length());
	 	   for( int i =0; i < queue.size();i++)
	 	   {
	 		   QueueItem item = (QueueItem)queue.elementAt(i);
	 		   
	 		  addOrResetRecord(rs,num, item.userFormId.getBytes(), 0, item.userFormId.length());
	 		   num++;
	 		  addOrResetRecord(rs,num, item.jobId.getBytes(), 0, item.jobId.length());
	 		   num++;
	 		  addOrResetRecord(rs,num, item.documentId.getBytes(), 0, item.documentId.length());
	 		   num++;
	 			// The int status is stored as decimal text and parsed back with Integer.parseInt
	 			// on load.
	 			String  jbstate =item.jobStatusId+"";
	 		  addOrResetRecord(rs,num, jbstate.getBytes(), 0, jbstate.length());
	 		   num++;
	 		  String[] location = {item.longitude, item.latitude, item.radius, item.locationStatus};
	 		  for (int j = 0; j < location.length; j++, num++)
	 			  addOrResetRecord(rs,num, location[j].getBytes(), 0, location[j].length());
	 	   }
	   }
	   catch(Exception e)
	   {
		   
	   }
	   if (rs != null && !WorkMobile.isCn1IOS)
	   {
		   try { rs.closeRecordStore(); } catch (Exception e) { }
	   }
	   // Cleared even after a failed write, because every exception above is caught.
	   persisting = false;
   }

   // Overwrites the record if it exists, otherwise appends a new one
   private void addOrResetRecord(RecordStore rs,int num, byte[] data, int i, int length) {
	// setRecord fails when no record has that id, so the record is appended instead; since ids are
	// written in ascending order, a store holding ids 1 to num-1 gives the new record id num.
	// Failures of both calls are swallowed.
	try
	{   
		rs.setRecord(num, data, i, length);
   	}
 	catch (Exception notFound)
 	{
 		try
 		{
 			rs.addRecord( data, i, length);
 		}
 		catch (Exception e)
 		{
 			
         }
 		
 	}
}

	public void pullQueueFromPersistence()
   {
   	   Vector out =null;
   	   RecordStore rs = null;
       try
       {
    	   out = new Vector();
    	   // With false the store is not created, so a missing store throws, the exception is
    	   // caught and the in-memory queue is left as it was.
    	   rs = RecordStore.openRecordStore("STATUS_NOTIFICATION_QUEUE",false);
    	   if(rs!=null)
    	   {
	       byte[] v = rs.getRecord(1);
	       String countString =new String(v);
	       // Record 1 is the item count written by persistQueue; text that is not a number throws
	       // and leaves the queue unchanged.
	       int count = Integer.parseInt(countString);
	       // A count above 500 deletes the whole store and returns without loading, so for example
	       // 501 stored items are dropped and the in-memory queue is kept.
	       if(count > 500)
	       {
	    	   try
			   {
	    		   rs.closeRecordStore();
	    		   RecordStore.deleteRecordStore("STATUS_NOTIFICATION_QUEUE");
			   }
			   catch (Exception e)
			   {
			   }
	    	   return;
	       }
	       int num =2;
    	   for( int i = 0;i< count;i++)
  		 	{
    		   QueueItem item = new QueueItem();
    		   byte[] data = null;
    		   
    		   data= rs.getRecord(num);
    		   // An empty record reads back as null here, so a stored empty userFormId is restored
    		   // as "".
    		   item.userFormId = data == null ? "" : new String(data);
    		   num++;
    		   data= rs.getRecord(num);
    		   item.jobId  = new String(data);
    		   num++;
    		   data= rs.getRecord(num);
    		   item.documentId  = new String(data);
    		   num++;
    		   data= rs.getRecord(num);
    		   String xs = new String(data);
    		   item.jobStatusId  = Integer.parseInt(xs);
    		   num++;
    		   item.longitude = new String(rs.getRecord(num++));
    		   item.latitude = new String(rs.getRecord(num++));
    		   item.radius = new String(rs.getRecord(num++));
    		   item.locationStatus = new String(rs.getRecord(num++));
    		   out.addElement(item);
  		 	}
    	   }
    	   if (!WorkMobile.isCn1IOS)
    		   rs.closeRecordStore();
   		   // The queue is replaced only after every item has been read, so a failure partway
   		   // through keeps the previous queue rather than a partial one.
   		   queue = out;
       }
       catch(Exception e)
	   {
    	   
    	   
       }
   }

     /**
      * Queues a cancel notification for the current form, using the location of the application's
      * current form; it does nothing while suspended or when no job and document ids are held.
      */
     public void cancelCurrentJob()
   {
     	if(suspended)
    	{
    		return;
    	}
   	 if(hasCurrentFormData())
  	 {
  		 LocationInformation block = WorkMobile.getApplication().getCurrentForm().getLocation();
  		 
     	  addItem(currentDocumentId , currentJobId, currentUserFormId,currentJobStatusId,cancelstate,block);
  	 }
   }
   /**
    * Each call reloads the queue from storage, but the timer is created only once; its first run
    * comes two minutes after scheduling and then every two minutes.
    */
   public void startNotificationTimer()
   {
	   pullQueueFromPersistence();
	   if(timer==null)
	   {
	    TimerTask task = new TimerTask()
	    				{
	    				   @Override
						public void run()
	    				   {
	       				      // Throwable is caught so that a failing pass does not end the Timer
	       				      // thread, which would stop all later retries.
	       				      try
	       				      {
		    				          if(processing==false && queue.size() > 0)
		    				          {
		    				        	  processMessageQueue();
		    				          }
	       				      }
	       				      catch(Throwable e)
	       				      {
	       				    	  
	       				      }
	    				   }
	    				};
	     timer =new Timer();
	     timer.schedule(task, 120000, 120000);
	   }
   }
   /**
    * One queued notification; location values are kept as the text built in addItem and written
    * into the message unchanged.
    */
   class QueueItem
   {
     String documentId;
     String jobId;
     String userFormId;
     String longitude;
     String latitude;
     String radius;
     String locationStatus;
     int jobStatusId;
     public QueueItem()
   	 {
     	DateTime now  = new DateTime();
     	String s = now.toString();
   	 }
   }
  
   private String formXml(QueueItem q)
   {
	   // The message always carries UserFormId 0; the queued item's own userFormId is kept.
	   String userFormId="0";
	   String now = DateTime.now().toString(TimeZone.getDefault());
	   Calendar cal = Calendar.getInstance(TimeZone.getDefault());
	   // Offset of the default zone at the current local time; the last argument is milliseconds
	   // into the day, so 14:30:05.250 gives ((14*60+30)*60+5)*1000+250 = 52205250.
	   int i = TimeZone.getDefault().getOffset(1, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.DAY_OF_WEEK),((cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE))*60+cal.get(Calendar.SECOND))*1000+cal.get(Calendar.MILLISECOND));

	   String locale = Application.getHost().getDeviceLocale();
	   // On WP8 the offset is replaced by one hour when the locale has daylight saving, then the
	   // host's offset in hours is added and the timestamp is shifted by the total; for example a
	   // host offset of 2.0 with daylight saving gives 3600000 + 7200000 = 10800000 ms, three
	   // hours.
	   if(WorkMobile.isCn1WP8 && WorkMobile.hasLocaleDST(locale)) i = 3600000;
	   if(WorkMobile.isCn1WP8 )
	   {
		   i += (int)(Application.getHost().getTimezoneOffset() * 1000.0 * 60.0 * 60.0);
		   DateTime n2 = DateTime.now();
		   n2.setTime(n2.getTime() + i);
		   now = n2.toString(TimeZone.getDefault());
	   }
	   String s = "";
	   s+="<Gateway Version='1.10'>" ; 
	   s+="<Authentication AccessToken='" + Utils.encode(WorkMobile.getAccessToken()) + "' Platform='"+Utils.encode(Action.platformBuild)+"' Sender='unknown' Device='"+Utils.encode(Action.deviceDetails)+"' Locale='"+Utils.encode(Action.deviceLocale)+"' />";
	   s+="<Action BusinessService='buffalolite' Version='3.00' Method='upload' Priority='1' ClientVersion='" + Utils.encode(Action.clientVersion) + "' ClientLocale='" + Utils.encode(Action.clientLocale) + "'>" ;
	   s+="<ActionData>" ; 
	   // The same timestamp is used as both the created time and the response time.
	   s+="<Response ResponseId=\"0\" Sys_CreatedDateTime=\""+now+"\" ResponseUserName=\""+Utils.encode(WorkMobile.getApplication().getUsername())+"\" ResponseDateTime=\""+now+"\">" ; 
	   s+="<UserFormActionList>" ; 
	   s+="<UserFormAction UserFormActionId=\""+1+"\" Sys_CreatedDateTime=\""+now+"\" ResponseId=\""+0+"\" UserFormId=\""+userFormId+"\" JobId=\""+q.jobId+"\" DocumentId=\""+q.documentId+"\" Longitude=\""+q.longitude+"\" Latitude=\""+q.latitude+"\" Radius=\""+q.radius +"\" LocationStatus=\""+q.locationStatus +"\" JobStatusId=\""+q.jobStatusId+"\" >" ; 
	   s+="</UserFormAction>";
	   s+="</UserFormActionList>" ; 
	   s+="</Response>" ; 
	   s+="</ActionData>" ; 
	   s+="</Action>";
	   s+="</Gateway>" ;

	   return s;

   }
   
   /**
    * Returns false when no network is available or postXml throws, which processMessageQueue
    * treats as the signal to stop the pass.
    */
   private boolean postItem(QueueItem q)
   {
	   if(!Application.getDisplayManager().isNetworkAvailable()) return false;
	   String post = formXml(q);
       Service service =WorkMobile.getApplication().getService();
		try
		{
			service.postXml(post);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
   }
   
   /**
    * Removes only the first queued item whose document, job and user form ids all match, then
    * persists; returns false during a pass so the item being posted cannot be removed under it.
    */
   public boolean cancelIfPossible(String docid,String jobId,String userFomId)
   {
	   if(processing) return false;
	   if(queue.size() > 0)
	   {
		   for(int i =0;i< queue.size();i++)
		   {
			   QueueItem item = (QueueItem)queue.elementAt(i);
			   if(item.documentId.compareTo(docid)==0 && item.jobId.compareTo(jobId)==0
					   && item.userFormId.compareTo(userFomId)==0)
			   {
				   queue.removeElementAt(i);
				   persistQueue();
				   return true;
			   }
		   }
	   }
	   return false;
   }
   
   public void addItem(String docId,String jobId,String userFormId,String state,int jobStatusId,LocationInformation loc)
   {
	   QueueItem item = new QueueItem();
	   item.documentId=docId;
	   item.jobId= jobId;
	   item.userFormId = userFormId;
	   item.jobStatusId = jobStatusId;
	   // Location values are stored as their string forms so they can be written to the record
	   // store and into the message as they are.
	   item.longitude  = ""+loc.getLongitude();
	   item.latitude = ""+loc.getLatitude();
	   item.radius = ""+loc.getAccuracy();
	   item.locationStatus = loc.getStatus()+"";
	   queue.addElement(item);
	   persistQueue();
	   // A pass starts right away unless one is running; an item added during a pass is still
	   // posted because the pass rechecks the queue size on each loop.
	   WorkMobile.runOnThread(new Runnable(){
		   @Override
		   public void run()
		   {
			   if(!processing) processMessageQueue();
		   }
	   }, false);
   }
   
   /**
    * Only the three ids are compared; the stored job status id plays no part.
    */
   public boolean checkCurrentFormHasNotified(String userFormId,String jobId,String documentId)
   {
	   return( userFormId.compareTo(currentUserFormId)==0 && jobId.compareTo(currentJobId)==0 &&
			   documentId.compareTo(currentDocumentId)==0 );
   }
   
   public boolean hasCurrentFormData()
   {
   	 // The user form id is not required for the form to count as present.
   	 return ( currentJobId.length() > 0 && currentDocumentId.length() > 0);
   }
   
   public void resetCurrentFormInfo()
   {
	   currentUserFormId ="";
	   currentJobId="";
	   currentDocumentId ="";
	   currentJobStatusId ="";
   }
   
   public void setCurrentFormHasNotifiedDetails(String userFormId,String jobId,String documentId,String jobStatusId)
   {
	   currentUserFormId =userFormId;
	   currentJobId=jobId;
	   currentDocumentId =documentId;
	   currentJobStatusId = jobStatusId;
   }
   
   public int getQueueSize()
   {
	   return queue.size();
   }
   
   public void processMessageQueue()
   {
	   if(disable) return;
	   Runnable task = new Runnable()
	   				   {
	   					   @Override
	   					   public void run()
	   					   {
	   						   try
	   						   {
		   						   processing=true;
		   						   boolean success =true;
		   	   					   // Each successful post removes the head, persists the shorter
		   	   					   // queue and waits one second; a failed post leaves the item at
		   	   					   // the head for the next pass from the timer or addItem.
		   	   					   while(queue.size() > 0 && success)
		   	   					   {
		   	   						   QueueItem item = (QueueItem)queue.elementAt(0);
	
		   	   						   if(postItem(item))
		   	   			               {
		   	   							   queue.removeElementAt(0);
		   	   							   persistQueue();
		   	   			                   try
		   									{
		   	   			                	   Thread.sleep(1000);
		   									}
		   	   			                   catch (Exception e)
		   									{
		   										
		   									}
		   	   			               }
		   	   						   else
		   	   						   {
		   	   							   success = false;
		   	   						   }
		   	   						   
		   	   					   }
		   	   					// Cleared both here and in the catch below so a failed pass does
		   	   					// not block later passes.
		   	   					processing=false;
	   						   }
	   						   catch(Exception e)
	   						   {
	   							   processing =false;
	   						   }
	   					   }
	   					   
	   				   }
	   				   ;
	   // From the UI thread the pass runs on a low-priority thread; from any other thread, such as
	   // the timer's, it runs in place and blocks that thread until the queue is empty or a post
	   // fails.
	   if(Application.getDisplayManager().isUIThread())
   	   {
   		   Application.getDisplayManager().startThreadLowPriority(task);
	   }
	   else
	   {
		   task.run();
	   }
   }

}
