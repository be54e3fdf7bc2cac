package uk.co.dralaza.mobile.workmobile;

import java.io.IOException;
import java.util.Enumeration;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.DataAccess;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.MediaManager;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.workmobile.rpc.Action;
import uk.co.dralaza.mobile.workmobile.rpc.ActionException;
import uk.co.dralaza.mobile.workmobile.rpc.DefinitionRequestAction;
import uk.co.dralaza.mobile.workmobile.rpc.MediaService;
import uk.co.dralaza.mobile.workmobile.rpc.Service;
import uk.co.dralaza.mobile.workmobile.rpc.SyncV2Action;

/**
 * Helper object used to coordinate synchronisation activities between the client and the server.
 */
public final class SyncHelper {

	/**
	 * Number of fields used for general overhead with a form chunk (e.g. top level container).
	 */
	private static final int CHUNK_OVERHEAD_FORM = 1;

	/**
	 * Number of fields used for general overhead with a job chunk (e.g. top level container).
	 */
	private static final int CHUNK_OVERHEAD_JOB = 5;


	/**
	 * Initial time (in milliseconds) that the client should sleep between polling the server to check
	 * whether the sync is complete. This is combined with linear back-off up to the
	 * MAX_POLL_SLEEP_TIME value.
	 */
	private static final int INITIAL_POLL_SLEEP_TIME = 3 * 1000;

	/**
	 * Maximum time (in milliseconds) during which the client will sleep in between successive polls
	 * of the sync status.
	 */
	private static final int MAX_POLL_SLEEP_TIME = 30 * 1000;

	/**
	 * Number of attempts when communicating with the server before giving up on the sync.
	 */
	private static final int POLL_RETRY_MAX = 5;

	// Summary info about a sync, to be used elsewhere, e.g. by the sign-on screen
	private int userGroupId;
	/**
	 * Static, unlike the other summary fields, so the last sync or clearResults on any instance
	 * sets it, and it outlives dispose.
	 */
	private static String userGroupName;
	private int userGroupLogonFormId;

	// The data access object associated with the most recent failure, if any exception
	// has been thrown during a sync operation.
	private DataAccess failedDataAccess;

	//A sync succeded (as in no exception thrown) but some forms may not have been updated.
	boolean formsFullySynced = false;

	// The number of fields in a version request chunk
	private static int CHUNK_SIZE = 1000;

	/**
	 * Set to true by the timeout thread if sync gets stuck and is unable to download all the documents
	 */
	boolean timedOut = false;
	
	// The service object used when contacting the WorkMobile webservice
	private Service service;
	// The manager used to handle branding
	private BrandingManager brandingManager;
	// The data access objects used when performing updates
	private UserGroupFormVisibilityDataAccess userGroupFormVisibilityDataAccess;
	private FormDataAccess formDataAccess;
	private FormDetailsDataAccess formDetailsDataAccess;
	private JobDataAccess jobDataAccess;
	// The manager used to save and delete media items
	private MediaManager mediaManager;
	
	// The MCU dimensions supported by the current display device
	private final int screenWidth, screenHeight;

	/**
	 * Create a sync helper. Requires data access objects and a service, both of which 
	 * should be in a not-yet-initialised state.
	 * @param service The object used to contact the remote webservice.
	 * @param brandingManager Branding information (used to initially seed media items with branding data). 
	 * @param userGroupFormVisibilityDataAccess The data access object used to store information about
	 * which forms are available to the user's group.
	 * @param formDataAccess The data access object used to store form definitions.
	 * @param formDetailsDataAccess The data access object used to retrieve form summary details.
	 * @param jobDataAccess The data access object used to store job definitions.
	 * @param mediaManager The data access object used to store media items.
	 * @param screenWidth Width of MCU's we want to download.
	 * @param screenHeight Height of MCU's we want to download.
	 */
	public SyncHelper(Service service, BrandingManager brandingManager, UserGroupFormVisibilityDataAccess userGroupFormVisibilityDataAccess, FormDataAccess formDataAccess, FormDetailsDataAccess formDetailsDataAccess, JobDataAccess jobDataAccess, MediaManager mediaManager, int screenWidth, int screenHeight) {
		this.service = service;
		this.brandingManager = brandingManager;
		this.userGroupFormVisibilityDataAccess = userGroupFormVisibilityDataAccess;
		this.formDataAccess = formDataAccess;
		this.formDetailsDataAccess = formDetailsDataAccess;
		this.jobDataAccess = jobDataAccess;
		this.mediaManager = mediaManager;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// This sets the -1 and "" sentinels, so the accessors are defined before any sync.
		clearResults();
	}

	/**
	 * Splits up a list of form/job action items into a series of vectors where the total number of
	 * fields in each item in a vector will be below a pre-defined chunk size.
	 * 
	 * @param actionItems A vector of form/job action items.
	 * @param baseOverhead The number of fields used in the top-level container holding the form/job
	 * elements themselves.
	 * @return A vector of vectors of the chunked action items.
	 */
	private Vector chunkActionItems(Vector actionItems, int baseOverhead) {
		// Create the vector to hold the chunks of action items, and one to append the current items to
		Vector chunkedItems = new Vector();
		Vector currentChunk = new Vector();

		// Keep track of the number of fields that have been put into the current chunk so far
		int currentChunkFields = 0;

		// On iOS this overwrites the shared static CHUNK_SIZE with 800 on every call, so a value
		// given to setChunkSize is replaced there for this and all later chunking.
		if (WorkMobile.isCn1IOS) {
			CHUNK_SIZE = 800;
		}


		// Iterate along the list of items, chunking them
		Enumeration vee = actionItems.elements();
		while (vee.hasMoreElements()) {
			SyncV2Action.DefinitionActionItem definitionActionItem = (SyncV2Action.DefinitionActionItem)vee.nextElement();

			// See if we have exceeded the chunk size, and need to close off the current chunk
			int overheadForCurrentItem = definitionActionItem.getFieldCount();
			// The base overhead is counted in this test but never added to currentChunkFields, so
			// it is charged once per chunk. With CHUNK_SIZE 1000, overhead 5 and items of 400, 400
			// and 300 fields, the first two share a chunk (400+5+400 = 805), and the third starts
			// a new one (300+5+800 = 1105).
			if ((overheadForCurrentItem + baseOverhead + currentChunkFields) > CHUNK_SIZE && currentChunk.size() > 0) {
				// Close off the current chunk
				chunkedItems.addElement(currentChunk);
				// Create a new chunk, ready for adding
				currentChunk = new Vector();
				currentChunkFields = 0;
			}

			// Add the current action item to the current chunk, and increment the field count
			currentChunk.addElement(definitionActionItem);
			currentChunkFields += definitionActionItem.getFieldCount();
		}

		// Add the current chunk to the list of chunks (assuming it's not empty as from above)
		if (currentChunk.size() > 0) {
			// The last open chunk is only added when non-empty, so an empty input yields an empty
			// vector of chunks.
			chunkedItems.addElement(currentChunk);
		}

		// Return the list of chunked action items to the caller
		return chunkedItems;
	}

	/**
	 * Reset summary-related values.
	 */
	private void clearResults() {
		userGroupId = -1;
		userGroupName = "";
		userGroupLogonFormId = -1;

		failedDataAccess = null;

		// This is set true in sync only after a sync response is received.
		formsFullySynced = false;
	}

	/**
	 * Request a single document and return it
	 * @param muid The unique code of the media item.
	 * @param accessToken Allows a user to authentication server on get request.
	 */
	private MediaData downloadDocumentItem(String muid, String accessToken) {
		// Retrieve the media item
		if (service instanceof MediaService) {
			MediaData data = null;
			try {
				// Width and height of 0 are passed for library documents, unlike the sized
				// requests in downloadMediaItem.
				data = ((MediaService)service).downloadDocumentMedia(accessToken, muid, 0, 0);
			} catch (Exception e) {
				//incase the server fails to respond
				return null;
			}
			return data;
		}
		return null;
	}

	/**
	 * Request a single media item and store it.
	 * @param muid The unique code of the media item.
	 * @param isBrandingMedia Set to true if the media item deemed to be branding data; if false it is non-branding data.
	 * @param desiredWidth The image width, in pixels, that we are requesting to download.
	 * @param desiredHeight The image height, in pixels, that we are requesting to download.
	 * @param service The service object used to contact the remote server.
	 * @param accessToken Allows a user to authentication server on get request.
	 * @param currentProgressCount a progress counter used to track how many items have been downloaded.
	 * @param maxProgressCount a progress counter used to track how many items need to be downloaded.
	 */
	private void downloadMediaItem(final String muid, boolean isBrandingMedia, int desiredWidth, int desiredHeight, MediaService service, String accessToken, int currentProgressCount, int maxProgressCount) {
		// Show the download progress
		Application.getDisplayManager().updateCurrentBusyMessage(TextHelper.formatMessage(Application.getText("APP_SYNC_PROGRESS_DOWNLOAD_MEDIA"), new String[]{Integer.toString(currentProgressCount), Integer.toString(maxProgressCount)}));
		try {
			// If the media is already present then delete it, since we're updating it
			if (mediaManager.hasData(muid)) {
				// The old copy is removed before the download, so a failed download leaves no copy
				// of the item at all.
				mediaManager.purgeData(muid);
			}

			// Retrieve the media item and save it
			MediaData data;
			if (isBrandingMedia)
				data = service.downloadBrandingMedia(accessToken, muid, desiredWidth, desiredHeight);
			else				
				data = service.downloadMedia(accessToken, muid, desiredWidth, desiredHeight);

			final MediaData downloaded = data;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						mediaManager.saveData(downloaded);
					} catch (Exception e) {
						Application.log(900, "Failed to save media item, muid=\""+muid+"\"", e);
					}
				}
			};

			// On iOS the save runs blocking on the UI thread, and any exception from it is
			// logged inside the Runnable.
			if (WorkMobile.isCn1IOS) {
				Application.getDisplayManager().runUITaskBlocking(r);
			} else {
				mediaManager.saveData(data);
			}
			
			// The catch of Throwable below also absorbs OutOfMemoryError, so the caller can move
			// on to the next item.
			System.gc();
		} catch (DataAccessException dee) {
			// Log what has gone on
			Application.log(900, "Failed to download media item, muid=\""+muid+"\"", dee);
		} catch (IOException ioe) {
			// Log what has gone on
			Application.log(900, "Failed to download media item, muid=\""+muid+"\"", ioe);
		}catch(Throwable t) {
			//go onto the next item incase we run out of memory
		}
	}

	/**
	 * Retrieve a list of the current formID/revision ID pairs.
	 */
	private Vector getFormDefinitionStateList() {
		// Compile a list of IDs of form definitions which are used in form details
		HashSet formDefinitionsUsingFormDetails = getUsedFormDefinitionIdSet();

		// Compile details of the form definition currently on the client
		Vector formStateList = new Vector();
		try {
			formDataAccess.open();
			try {
				if (formDataAccess.hasDataToRetrieve()) {
					Enumeration vee = formDataAccess.retrieve();
					while (vee.hasMoreElements()) {
						FormDataObject form = (FormDataObject)vee.nextElement();
						// Work out whether this definition is used by any filter
						boolean isFormDefinitionUsed = formDefinitionsUsingFormDetails.contains(new Integer(form.getId()));
						// Add an entry to the list of states
						formStateList.addElement(new SyncV2Action.FormMobileState(form.getId(), form.getRevision(), isFormDefinitionUsed));
					}
				}
			} catch (DataAccess.DataAccessRuntimeException dataAccessRuntimeException) {
				// Runtime failures during enumeration are rewrapped as checked exceptions so they
				// take the same log-and-abort path below.
				throw new DataAccessException(dataAccessRuntimeException);

			} finally {
				formDataAccess.close();
			}
		} catch (DataAccessException dee) {
			// Log what has gone on, save the erring data access object, and rethrow
			Application.log(1000, "formDataAccess failure: aborting sync", dee);
			// Recorded so the caller can tell which store failed through getFailedDataAccess.
			failedDataAccess = this.formDataAccess;
			// Create an eror message for the user
			String errorMessage = Application.getText("APP_ERROR_DATA_TRY_AGAIN");
			throw new ApplicationException(errorMessage, dee);
		}

		// All went well, so return the list of form statuses to the caller
		return formStateList;
	}

	/**
	 * Retrieve a list of the current jobID/revision ID pairs.
	 * @param username The username of the current user.
	 */
	private Vector getJobDefinitionStateList(String username) {
		Vector jobStateList = new Vector();
		try {
			jobDataAccess.open();
			if (jobDataAccess.hasDataToRetrieve()) {
				try {
					Enumeration vee = jobDataAccess.retrieve();
					while (vee.hasMoreElements()) {
						JobDataObject job = (JobDataObject)vee.nextElement();
						// Only jobs of the given user, compared without regard to case, are
						// reported to the server.
						if (job.getUsername().equalsIgnoreCase(username)) {
							jobStateList.addElement(new SyncV2Action.JobMobileState(job.getJobId(), job.getRevision()));
						}
					}
				} catch (DataAccess.DataAccessRuntimeException dataAccessRuntimeException) {
					throw new DataAccessException(dataAccessRuntimeException);
				} finally {
					jobDataAccess.close();
				}
			} else {
				jobDataAccess.close();
			}
		} catch (DataAccessException dee) {
			// Log what has gone on, save the erring data access object, and rethrow
			Application.log(1000, "jobDataAccess failure: aborting sync", dee);
			failedDataAccess = this.jobDataAccess;
			// Create an eror message for the user
			String errorMessage = Application.getText("APP_ERROR_DATA_TRY_AGAIN");
			throw new ApplicationException(errorMessage, dee);
		}

		// All went well, so return the list of job statuses to the caller
		return jobStateList;
	}

	/**
	 * Retrieve a list of the current mediaID/revision ID pairs.
	 */
	private Vector getMediaDataStateList() {
		// Compile a list of the muids for branding, which should be retained
		HashSet requiredMuids = brandingManager.getRequiredMuids();
		// Compile details of the media data currently on the client
		Vector mediaStateList = new Vector();
		Enumeration vee = mediaManager.allMuids();
		while (vee.hasMoreElements()) {
			// Get the mediaId for the current element
			String muid = (String)vee.nextElement();
			try {
				// Get the media item (ought to) exist, since were in the middle of iterating along a list of muids
				MediaData media = mediaManager.getData(muid);
				// Work out whether this media is required by any custom brandings. We do this to ensure
				// that any media items that have a filename beginning with a number, but are actually 
				// branding media related to a filter, don't get wiped inadvertently
				boolean requiredForBranding = requiredMuids.contains(media.getMuid());

				// We only want data that's NOT user-captured, and is NOT branding
				if (!media.isUserCapturedData() && !requiredForBranding) {
					// We can only pass user mobile IDs to the sync service - if we can't parse the MUID into
					// an integer, then we're in trouble, since it's a naming inconsistency, and needs to be
					// rectified. Log anything to this effect, but simply ignore such illegal values in real
					// life - otherwise this would have MAJOR ramifications for the client!
					try {
						// Only numeric muids can be reported. A muid such as "42" is sent as
						// mobile id 42, while a non-numeric one is logged and left out.
						int mobileId = Integer.parseInt(muid);
						mediaStateList.addElement(new SyncV2Action.MediaDataMobileState(mobileId, media.getRevisionNumber()));
					} catch (NumberFormatException nfe) {
						Application.log(500, "Media data is not flagged as user-captured, but ID can't be parsed as int: \""+muid+"\"", nfe);
					}
				}
			} catch (DataAccessException dae) {
				// Log the exception, then simply purge the problematic media item from the data store
				Application.log(1000, "mediaManager failed to retrieve data for MUID: "+muid, dae);
				try {
					// An item that cannot be read is purged, and failures of that purge are
					// ignored, so it is neither reported nor retried here.
					mediaManager.purgeData(muid);
				} catch (DataAccessException dae2) {}
			}
		}
		// All went well, so return the list of media statuses to the caller
		return mediaStateList;
	}

	/**
	 * Return a set of the form definition IDs used by form details.
	 */
	private HashSet getUsedFormDefinitionIdSet() {
		// Compile a set of the form definition Ids which are used by any form details
		HashSet formDefinitionsUsingFormDetails = new HashSet();
		try {
			formDetailsDataAccess.open();
			if (formDetailsDataAccess.hasDataToRetrieve()) {
				try {
					Enumeration vee = formDetailsDataAccess.retrieve();
					while (vee.hasMoreElements()) {
						try {
							FormDetailsDataObject formDetails = (FormDetailsDataObject)vee.nextElement();
							formDefinitionsUsingFormDetails.add(new Integer(formDetails.getFormId()));
						} catch(Exception e) {
							// This catch handles any problem where there's an unexpected data element type
							// within the datastore. For example, if an element in the datastore for form
							// details's comes back as say a form data object, this would result in a class
							// cast exception, unless explicitly caught here. If it's missed, then this 
							// exception would prevent a WorkMobile client ever being able to sync! 
						}
					}
				} catch (DataAccess.DataAccessRuntimeException dataAccessRuntimeException) {
					throw new DataAccessException(dataAccessRuntimeException);
				} finally {
					formDetailsDataAccess.close();
				}
			} else {
				formDetailsDataAccess.close();
			}
		} catch (DataAccessException dee) {
			// Log what has gone on, save the erring data access object, and rethrow
			Application.log(1000, "formDetailsDataAccess failure: aborting sync", dee);
			failedDataAccess = this.formDetailsDataAccess;
			// Create an eror message for the user
			String errorMessage = Application.getText("APP_ERROR_DATA_TRY_AGAIN");
			throw new ApplicationException(errorMessage, dee);
		}

		// All went well, so return the set of formIds to the caller
		return formDefinitionsUsingFormDetails;
	}

	/**
	 * This returns "" until a sync response sets it, and again after any clearResults.
	 */
	public static String getUserGroupName() {
		return userGroupName;
	}

	/**
	 * Calculate and return an appropriate pause time between successive polls of the server
	 * for the job's status.
	 *
	 * @param pollSleepTime the current poll sleep time, expressed as the number of milliseconds 
	 * @return The updated, increased poll sleep time (milliseconds) to the caller. The duration
	 * of the increase is calculated using linear back-off.
	 */
	private static int increasePollTime(int pollSleepTime) {
		// First update the poll sleep time - since it starts off equal to INITIAL_POLL_SLEEP_TIME, then
		// and on successive iteration the following action will constitute the required linear
		// back off.
		pollSleepTime += INITIAL_POLL_SLEEP_TIME;

		// Ensure that the poll sleep time does not exceed the maximum - i.e. the limit in the back-off
		if (pollSleepTime >= MAX_POLL_SLEEP_TIME) {
			// The cap only matters if more than nine increases are made: 3000 grows by 3000 per
			// call until it is held at 30000.
			pollSleepTime = MAX_POLL_SLEEP_TIME;
		}

		// Return to the calller
		return pollSleepTime;
	}

	/**
	 * Process the forms actions in a sync response, including any necessary requests to update
	 * form definitions.
	 * @param action The sync response.
	 * @param username The username of the currently logged on user.
	 * @param accessToken The current oAuth access token of the logged in user.
	 * @param url The url to use when communicating with the server.		
	 */
	private void processFormItems(SyncV2Action action, String username, String accessToken, String url) {
		// Get the form delete/update actions
		Vector formDeleteItems = action.getFormDeleteItems();
		Vector formUpdateItems = action.getFormUpdateItems();

		// Nothing to do if there are neither deletions nor updates
		boolean aFormHasBeenSynced = formUpdateItems.size() > 0 || formDeleteItems.size() > 0;      		
		if (!aFormHasBeenSynced) {
			return;
		}

		// This will be used for compiling a list of forms that have been deleted, which implies
		// that we should then seek to delete other, related, items (e.g. formDetails)
		HashSet purgedFormIds = new HashSet();

		// Deal with form delete and update actions
		try {
			formDataAccess.open();
			try {
				int actionCounter = 0;
				// Process form deletions (if we have any form delete actions to undertake)
				if (formDeleteItems.size() > 0) {
					Enumeration vee = formDeleteItems.elements();
					while (vee.hasMoreElements()) {
						WMSyncManager.getInstance().setHaveChangedFormDefinitions(true);
						actionCounter++;
						Application.getDisplayManager().updateCurrentBusyMessage("Deleting forms : " + actionCounter + " " + Application.getText("APP_SYNC_PROGRESS_OF") + " " + formDeleteItems.size());
						// Get the current action - note that despite the fact that we'll end up deleting all
						// form definitions in the vector, we still need to extract the form Ids so we can
						// work out what has been purged (to save passing unnecessary information to the
						// server in a subsequent sync operation).
						SyncV2Action.ActionItem formItem = (SyncV2Action.FormDefinitionActionItem)vee.nextElement();
						// The id is collected even though every listed form is deleted, so that
						// linked form details can be purged after the form store is closed.
						int purgedFormId = formItem.getId();
						formDataAccess.purge(purgedFormId);
						// Also add the deleted form to the list of purged forms
						purgedFormIds.add(new Integer(purgedFormId));
						// Log what's gone on
						Application.log(800, "Deleted form: "+purgedFormId);
					}
					// Ensure that the forms have actually been deleted
					formDataAccess.flush();
					// This empties the vector held by the sync action, so the same deletions are
					// not repeated if it is read again.
					formDeleteItems.removeAllElements();
				}

				// Process the update actions
				if (formUpdateItems.size() > 0) {
					// Build request items
					FormBuilder formBuilder = new FormBuilder();
					JobBuilder jobBuilder = new JobBuilder(username);
					// The chunks hold their own references to the items, so clearing
					// formUpdateItems below does not empty them.
					Vector chunkedFormUpdateItems = chunkActionItems(formUpdateItems, CHUNK_OVERHEAD_FORM);

					// total must be read before formUpdateItems is cleared, or the progress
					// message would always show 0 as the total.
					int total = formUpdateItems.size();

					actionCounter = 0;

					// No longer required
					formUpdateItems.removeAllElements();
					Enumeration chunkEnum = chunkedFormUpdateItems.elements();
					while (chunkEnum.hasMoreElements()) {
						WMSyncManager.getInstance().setHaveChangedFormDefinitions(true);
						Vector thisChunk = (Vector)chunkEnum.nextElement();
						// Request the form definition(s) and save them - regardless of whether they
						// are currently present as we always want the latest version
						DefinitionRequestAction definitionRequestAction = new DefinitionRequestAction(thisChunk, formBuilder, jobBuilder);

						//this shouldn't be needed but just to be safe:
						WorkMobile.attemptGarbageCollection();
						
						// ApplicationException is unchecked and is not a DataAccessException, so a
						// failure here is logged by the outer catch of Exception, which clears
						// formsFullySynced. The remaining chunks are skipped, the store is still
						// closed, and the sync carries on,
						// including the form-details cleanup for forms already deleted.
						requestAction(accessToken, url, definitionRequestAction);
						
						//free up some mems:
						WorkMobile.attemptGarbageCollection();
						
						// This counts the forms the server actually returned, which may differ
						// from the number requested; nothing is shown until at least one has
						// arrived.
						actionCounter += definitionRequestAction.getForms().size();
						if (actionCounter != 0) {
							Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_DOWNLOADING_FORMS")+" : " + actionCounter+ " " +Application.getText("APP_SYNC_PROGRESS_OF")+ " " + total);
						}
						Enumeration vee = definitionRequestAction.getForms().elements();
						while (vee.hasMoreElements()) {
							Form newForm = (Form)vee.nextElement();
							FormDataObject dataObject = new FormDataObject(newForm);

							/* If we already have a form in the data store with the new form's
							 * ID, ensure that the existing form is purged from the data store
							 * prior to the new form definition being saved. If we don't, we
							 * end up with multiple forms in the store, but only one of them
							 * is versioned so accessing other items having the same ID yields
							 * erroneous behaviour. */
							if (formDataAccess.recordExists(dataObject.getId())) {
								formDataAccess.purge(dataObject.getId());
							}

							// Save the newly received form
							formDataAccess.save(dataObject);
							WorkMobile.attemptGarbageCollection();
							Application.log(800, "Updated form: "+dataObject.getId());

						}

						// Ensure we store all the items to disc
						formDataAccess.flush();
					}
				}
			} finally {
				formDataAccess.close();
			}
		} catch (DataAccessException dee) {
			// Log what has gone on, save the erring data access object, and rethrow
			Application.log(1000, "formDataAccess failure: aborting sync", dee);
			failedDataAccess = this.formDataAccess;
			// Create an eror message for the user
			String errorMessage = Application.getText("APP_ERROR_DATA_TRY_AGAIN");
			throw new ApplicationException(errorMessage, dee);
		} catch (Exception e) {
			// Any other failure while updating forms is logged and flagged so the rest of the sync can continue
			Application.log(900, "Failed to update form definitions during sync", e);
			formsFullySynced = false;
		}

		//end of saving forms
		WorkMobile.attemptGarbageCollection();

		// If any forms have been purged, then we need to clear other entries, for example
		// form details, which are linked to the form definitions
		if (purgedFormIds.size() > 0) {
			// Open the data access and retrieve all the values
			try {
				formDetailsDataAccess.open();
				if (formDetailsDataAccess.hasDataToRetrieve()) {
					// See which of the retrieved form details are linked to the deleted forms, and then delete them
					try {
						Enumeration vee = formDetailsDataAccess.retrieve();
						while (vee.hasMoreElements()) {
							FormDetailsDataObject formDetails = (FormDetailsDataObject)vee.nextElement();
							// Every details record pointing at a deleted form goes.
							if (purgedFormIds.contains(new Integer(formDetails.getFormId()))) {
								formDetailsDataAccess.purge(formDetails.getId());
							}
						}
					} catch (DataAccess.DataAccessRuntimeException dataAccessRuntimeException) {
						throw new DataAccessException(dataAccessRuntimeException);
					} finally {
						formDetailsDataAccess.close();
					}
				} else {
					formDetailsDataAccess.close();
				}
			} catch (DataAccessException dee) {
				// Log what has gone on, save the erring data access object, and rethrow
				Application.log(1000, "formDetailsDataAccess failure: aborting sync", dee);
				failedDataAccess = this.formDetailsDataAccess;
				// Create an eror message for the user
				String errorMessage = Application.getText("APP_ERROR_DATA_TRY_AGAIN");
				throw new ApplicationException(errorMessage, dee);
			}
		}

	}

	/**
	 * Process the job actions in a sync response, including any necessary requests to update
	 * job definitions.
	 * @param action The sync response.
	 * @param username The username of the currently logged on user.
	 * @param accessToken The current oAuth access token of the logged in user.
	 * @param url The url to use when communicating with the server.	
	 */
	private void processJobItems(SyncV2Action action, String username, String accessToken, String url) {
		Vector jobDeleteItems = action.getJobDeleteItems();
		Vector jobUpdateItems = action.getJobUpdateItems();
		// Delete any jobs that we've been asked to delete, and download the latest definitions
		// for any jobs that need to be updated
		int actionCounter = 0;

		// Removing an element shifts later ones left, so the scan restarts from index 0 after each
		// removal to avoid skipping the next item.
		for (int i = 0; i < jobUpdateItems.size(); i++) {
			String jobId = "" + ((SyncV2Action.ActionItem)jobUpdateItems.elementAt(i)).getId();
			if (SentDataManager.getInstance().hasJobBeenSent(jobId)) {
				//we have saved this job so the server has been updated with up to date revision
				jobUpdateItems.removeElementAt(i);
				//start at the begining as items may have been removed
				i = -1;
			}
		}

		// This runs after the sent-job filter, so a response whose only job updates are jobs
		// already sent from this device returns without opening the store.
		if (jobDeleteItems.size() == 0 && jobUpdateItems.size() == 0) {
			return;
		}

		try {
			jobDataAccess.open();
			try {
				if (jobDeleteItems.size() > 0) {
					Enumeration vee = jobDeleteItems.elements();
					while (vee.hasMoreElements()) {
						WMSyncManager.getInstance().setHaveChangedFormDefinitions(true);
						actionCounter++;
						Application.getDisplayManager().updateCurrentBusyMessage("Deleting jobs : " + actionCounter + " " + Application.getText("APP_SYNC_PROGRESS_OF") + " " + jobDeleteItems.size());
						SyncV2Action.JobDefinitionActionItem jobItem = (SyncV2Action.JobDefinitionActionItem)vee.nextElement();

						//check that the job that is about to be purged has not been sent/previewed (i.e. it is in the outbox)
						int mobileId = jobItem.getId();
						int baseRecordId = jobDataAccess.getBaseRecordIdForJobId(mobileId);

						DataObject jobDataObject = null;
						try {
							jobDataObject = jobDataAccess.retrieve(baseRecordId);
						} catch (DataAccessException e) {

						}

						// A job whose record is missing, unreadable or not a JobDataObject is
						// treated as purgeable. Only a retrieved JobDataObject can block the purge
						// through its status.
						boolean safeToPurge = true;

						if (jobDataObject != null && jobDataObject instanceof JobDataObject) {
							JobDataObject resultAsJob = (JobDataObject) jobDataObject;
							resultAsJob.getRejectionReason();
							// The job may only be purged if its record status is 0 or its job status is 5
							if (resultAsJob.getRecordStatus() == 0 || resultAsJob.getJobStatus() == JobDataObject.JOB_STATUS_REJECTED) {
								safeToPurge = true;
							} else {
								safeToPurge = false;
							}
						}

						// A base record id of 0 means no local record exists for this job id.
						if (baseRecordId != 0 && safeToPurge) {
							// Purge the job and its autosave counterpart from the database. To do this we need to work out what
							// the ID and autosaved ID of each job is before we can do the actual purging
							try {
								// Purge failures are logged and ignored, so one missing record
								// does not abort the rest of the deletion batch.
								jobDataAccess.purge(baseRecordId);
							} catch (Exception e) {
								Application.log(1000, "Tried to purge a job during sync that is not there. IGNORING for now");
							}
						}

						/* Check that there is an autosaved job - it may be that some jobs just don't have them especially if they've
						 * just been downloaded from the server for the first time. */
						int autosavedBaseRecordId = jobDataAccess.getAutosaveRecordIdForJobId(mobileId);
						if (autosavedBaseRecordId != 0 && safeToPurge) {
							try {
								jobDataAccess.purge(autosavedBaseRecordId);
							} catch (Exception e) {
								Application.log(1000, "Tried to purge an autosaved job during sync that is not there. IGNORING for now");
							}
						}

						// Log to the disk that we have deleted the job
						Application.log(800, "Deleted job: "+mobileId);
					}
					// Commit the deletions to disk
					jobDataAccess.flush();
					jobDeleteItems.removeAllElements();
				}
				// Process the job update actions
				if (jobUpdateItems.size() > 0) {
					// Build request items
					FormBuilder formBuilder = new FormBuilder();
					JobBuilder jobBuilder = new JobBuilder(username);
					Vector chunkedJobUpdateItems = chunkActionItems(jobUpdateItems, CHUNK_OVERHEAD_JOB);

					int total = jobUpdateItems.size();
					actionCounter = 0;

					// No longer required
					jobUpdateItems.removeAllElements();
					Enumeration chunkEnum = chunkedJobUpdateItems.elements();
					while (chunkEnum.hasMoreElements()) {
						// Job changes also set the changed-definitions flag, as form changes do.
						WMSyncManager.getInstance().setHaveChangedFormDefinitions(true);
						Vector thisChunk = (Vector)chunkEnum.nextElement();
						// Request these job definitions and save it (if the revision ID has changed)
						DefinitionRequestAction definitionRequestAction = new DefinitionRequestAction(thisChunk, formBuilder, jobBuilder);
						requestAction(accessToken, url, definitionRequestAction);
						actionCounter += definitionRequestAction.getJobs().size();
						if (actionCounter != 0) {
							Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_DOWNLOADING_JOBS")+" : " + actionCounter+ " " +Application.getText("APP_SYNC_PROGRESS_OF")+ " " + total);
						}
						Enumeration vee = definitionRequestAction.getJobs().elements();
						while (vee.hasMoreElements()) {
							JobDataObject dataObject = (JobDataObject)vee.nextElement();

							int jobId = dataObject.getJobId();

							//delete job from outbox and drafts if the job comes in from the server
							int baseRecordId = jobDataAccess.getBaseRecordIdForJobId(jobId);
							// Any local base or autosaved copy of the job is discarded before
							// saving, so the server's version replaces outbox and draft copies and
							// only one record per job remains.
							if (jobDataAccess.recordExists(baseRecordId)) {
								Application.log(900, "Deleting job " + baseRecordId + " from outbox or drafts as it has been updated on the server");
								jobDataAccess.purge(baseRecordId);
							}

							int autosavedBaseRecordId = jobDataAccess.getAutosaveRecordIdForJobId(jobId);

							//delete the draft with the old revision
							if (jobDataAccess.recordExists(autosavedBaseRecordId)) {
								jobDataAccess.purge(autosavedBaseRecordId);
							}

							// Save the newly received job
							jobDataAccess.save(dataObject);
							// Log the time information to the debugger
							Application.log(800, "Updated job: "+dataObject.getJobId());
						}
						// Commit the changes to the datastore
						jobDataAccess.flush();
					}
				}
			} finally {
				jobDataAccess.close();
			}
		} catch (DataAccessException dee) {
			// Log what has gone on, save the erring data access object, and rethrow
			Application.log(1000, "jobDataAccess failure: aborting sync", dee);
			failedDataAccess = jobDataAccess;
			// Create an eror message for the user
			String errorMessage = Application.getText("APP_ERROR_DATA_TRY_AGAIN");
			throw new ApplicationException(errorMessage, dee);
		}
	}

	/**
	 * Process the library actions in a sync response, including any necessary requests to update
	 * library documents.
	 * @param action The sync response.
	 * @param username The username of the currently logged on user.
	 * @param accessToken The current oAuth access token of the logged in user.
	 * @param mediaUrl The url to used when requesting media data from the server.
	 */
	private void processLibraryItems(LibraryDocumentSyncAction action, String username, String accessToken, String mediaUrl) {

		Application.getDisplayManager().showBusy("Processing Documents");

		Vector filesToRemove = action.getCurrentItemsToDelete();

		// The entries are written back after each removal, not once at the end.
		for (int i = 0; i < filesToRemove.size(); i++) {
			DocumentRecordEntry entry = (DocumentRecordEntry) filesToRemove.elementAt(i);
			Application.getDisplayManager().removeDocumentFile(entry);
			LibraryManager.getInstance().removeDocument(entry.id);
			//removes all cached information which is no longer needed
			LibraryManager.getInstance().writeEntriesIntoMemory();
		}


		Vector entries = action.getCurrentItemsToUpdate();

		// Reset before the loop so a timeout left over from an earlier run does not stop this one
		// at once.
		timedOut = false;

		// timedOut is only checked between documents, so a download already in progress is not
		// interrupted.
		for (int i = 0; i < entries.size() && !timedOut; i++) {
			Application.getDisplayManager().showBusy("Downloading Document " + (i + 1) + " of " + entries.size());

			boolean okToDownload = true;
			DocumentRecordEntry entry = (DocumentRecordEntry) entries.elementAt(i);


			// The multiply is done in long because an int would overflow above 2,147,483,647
			// bytes. For example, 3,000,000 KB gives 3,072,000,000 bytes.
			long availableLibrarySpace = Application.getDisplayManager().availableSpaceinKb() * 1024L;


			// A non-positive reported space skips the check entirely. An unparseable size stays at
			// -1, so it never blocks a download.
			if (availableLibrarySpace > 0) {
				long sizeInBytes = -1;
				try {
					sizeInBytes = Long.parseLong(entry.size);
				} catch (Exception e) {

				}
				if (sizeInBytes > availableLibrarySpace) {
					okToDownload = false;
					Application.getDisplayManager().clearDialogue();
					Application.getDisplayManager().showInformation("You don't appear to have enough space to store " + entry.name);
				}
			}

			if (okToDownload && (timedOut == false)) {

				String id = entry.id;
				MediaData data;
				try {

					System.gc();

					data = downloadDocumentItem(id, accessToken);

					//free the memory used in download
					System.gc();

					// A null or unsaved download ends the whole library step. Later documents and
					// the library-name update below are skipped.
					if (data == null) {
						//sync failed
						try {
							Thread.sleep(500);
						} catch (Exception e) {}
						return;
					}

					if (Application.getDisplayManager().saveLibraryDocumentFile(data) == false) {
						//sync failed
						try {
							Thread.sleep(500);
						} catch (Exception e) {}
						return;
					} else {
						entry.actualFileName = LibraryManager.alterFilename(data.getFilename());
						LibraryManager.getInstance().writeEntriesIntoMemory();
					}



				} catch (Throwable t) {
					//there was a problem (no data returned from server)
					System.gc();
				}
				// Reached even when the download above threw, so the entry is recorded without a
				// saved file or an updated actualFileName.
				LibraryManager.getInstance().addDocument(entry);

			}
		}

		// On timeout, library names are not refreshed and the entries are not written back at the
		// end.
		if (timedOut) {
			timedOut = false;
			Application.getDisplayManager().clearBusyDialogue();
			Application.getDisplayManager().showInformation("Failed to download all documents");
			try {
				Thread.sleep(500);
			} catch (Exception e) {

			}
			return;
		}
		for (int i = 0; i < action.getAllEntries().size(); i++) {
			DocumentRecordEntry allEntry = (DocumentRecordEntry) action.getAllEntries().elementAt(i);
			LibraryManager.getInstance().setLibraryNameFromId(allEntry.libraryName, allEntry.libraryId);
		}
		LibraryManager.getInstance().writeEntriesIntoMemory();
	}







	/**
	 * Process the media items in a sync response.
	 * @param action The sync response.
	 * @param accessToken The current oAuth access token of the logged in user.
	 * @param mediaUrl The url to used when requesting media data from the server.
	 */

	private void processMediaItems(SyncV2Action action, String accessToken, String mediaUrl) {
		// Process the media item delete and update actions
		Vector mediaDataDeleteItems = action.getMediaDataDeleteItems();
		Vector mediaDataUpdateItems = action.getMediaDataUpdateItems();
		// Check whether the custom user branding has changed
		// Compile a list of the branding items don't exist
		Vector brandingItemsNotPresent = new Vector();
		// Branding items missing locally are counted as updates, so they are fetched even when the
		// server sent no media changes.
		Enumeration brandingItems = brandingManager.getRequiredMuids().elements();
		while (brandingItems.hasMoreElements()) {
			// Get the next Muid for a required branding item, and then check whether this is
			// present or not.
			String muid = (String)brandingItems.nextElement();
			if (!mediaManager.hasData(muid)) {
				brandingItemsNotPresent.addElement(muid);
			}
		}
		// Have our worked out whethher any changes have been produced?
		boolean updatesProduced = (mediaDataDeleteItems.size() != 0 || mediaDataUpdateItems.size() != 0) || (brandingItemsNotPresent.size() != 0);
		// If any updates have been produced, process them; otherwise ignore the updates
		if (!updatesProduced) {
			return;
		}
		try {
			// First handle any media actions
			Enumeration vee = mediaDataDeleteItems.elements();
			while (vee.hasMoreElements()) {
				SyncV2Action.MediaDataActionItem actionItem = (SyncV2Action.MediaDataActionItem)vee.nextElement();
				// Media ids arrive as ints and are stored under their decimal string as the muid.
				mediaManager.purgeData(Integer.toString(actionItem.getId()));
				Application.log(800, "Deleted media item: "+actionItem.getId());
			}
		} catch (DataAccessException dee) {
			// Log what has gone on, then rethrow
			Application.log(1000, "mediaManager failure: aborting sync", dee);
			// Create an eror message for the user
			String errorMessage = Application.getText("APP_ERROR_DATA_TRY_AGAIN");
			throw new ApplicationException(errorMessage, dee);
		}
		// Get rid of the media items that we've  processed
		mediaDataDeleteItems.removeAllElements();
		if (service != null && (service instanceof MediaService)) {
			// Work out how we'll be requesting media items
			MediaService mediaService = (MediaService)service;
			mediaService.setMediaDownloadURL(mediaUrl);
			// The counter starts at 1 so the first progress message reads "1 of N".
			int workingCount = 1;
			// Get the branding items
			int totalProgress = brandingItemsNotPresent.size() + mediaDataUpdateItems.size();
			Enumeration vee = brandingItemsNotPresent.elements();
			while (vee.hasMoreElements()) {
				// Get the media ID
				String muid = (String)vee.nextElement();
				// Obtain the required width and height for this media item - this uses a value stored in branding.xml
				int desiredWidth = brandingManager.getRequiredMuidWidth(muid);
				int desiredHeight = brandingManager.getRequiredMuidHeight(muid);
				// Ensure that this is a legal media item request - if it isn't then log this and ignore the request,
				// since this is a serious error with the original MFB file from which it came.
				if (desiredWidth != 0 && desiredHeight != 0) {
					try {
						// Request and save a single branding item. If any changes have been made, we always attempt a request to the
						// server since the identifying string may be the same; if that's the case then we can't work out from just
						// that whether the image has changed.
						downloadMediaItem(muid, true, desiredWidth, desiredHeight, mediaService, accessToken, workingCount, totalProgress);
						
					} catch(Throwable t) {
						//go onto the next item incase we run out of memory
						System.gc();
					}
				} else {
					// Skipped branding items still advance workingCount, so the progress count
					// still reaches totalProgress.
					Application.log(800, "Given required MUID for uninitialised custom branding image, muid: \""+muid+"\"", null);
				}
				// Add an entry to the list of state
				workingCount++;

				WorkMobile.attemptGarbageCollection();

				Application.log(800, "Updated branding media item: "+muid);
			}
			// Next handle any media actions
			Application.log(800, "Updated media items start: ");
			vee = mediaDataUpdateItems.elements();
			while (vee.hasMoreElements()) {
				// Get the media ID
				SyncV2Action.MediaDataActionItem actionItem = (SyncV2Action.MediaDataActionItem)vee.nextElement();
				String muid = Integer.toString(actionItem.getId());
				try {
					// Request and save a single item
					//free some some mem
					System.gc();

					downloadMediaItem(muid, false, screenWidth, screenHeight, mediaService, accessToken, workingCount, totalProgress);
					System.gc();
					
				} catch(Throwable t) {
					//go onto the next item incase we run out of memory
					System.gc();
				}
				workingCount++;

				WorkMobile.attemptGarbageCollection();

				Application.log(800, "Updated media item: "+muid);
			}
		}
	}

	/**
	 * Make a request to the remote server. A retry mechanism is employed in the following albeit
	 * rudimentary form:
	 * 
	 * 1. If an IOException is thrown then attempt a request/poll up to POLL_RETRY_MAX times before giving up.
	 * 2. If an ActionException is thrown, then indicate that the server is not processing our
	 * requests correctly, and go no further.
	 * 
	 * @param accessToken Allows a user to authentication server on get request.
	 * @param url The URL of the service.
	 * @param action The action to undertake.
	 */
	private void requestAction(String accessToken, String url, Action action) {
		action.setAccessToken(accessToken);

		// Set the URL on the service -  we update this in case any redirects have occurred, and it didn't 
		// hurt to have a sanity check re the information we have about the server/user. Moreover, the service
		// can be used across devices with the same data store (only of interest in the simulator joy!), so this
		// adds an extra level of consistency.
		service.setURL(url);

		// Set up variables for carrying out back-off upon polling
		int pollSleepTime = INITIAL_POLL_SLEEP_TIME;
		// This is used for storing IOException information, so that if no network connection
		// exists, it can be recognized during the polling loop, and appropriate action taken. 
		// It also ought to be possible to use this as a mechanism  for recovering from temporary 
		// losses of connectivity.
		IOException storedIOException = null;

		// Make a request to the service. If it is queued, then continue polling until it's finished (successfully
		// or otherwise)
		boolean wellFormedResponseReceived = false;
		// Queued responses and IO failures both count toward the same POLL_RETRY_MAX attempts. If
		// the request stays queued every time, the sleeps are 3s, 6s, 9s, 12s and 15s (45s in
		// total), so the 30s cap is never reached before giving up.
		for (int i=0; i<POLL_RETRY_MAX; i++) {
			try {
				// Perform request/poll
				service.request(action);
				// If we get here, either the request has been queued, or it has been completed. 
				// If it has been queued, wait before examining the status again using linear back-off.
				if (!action.isQueued()) {
					wellFormedResponseReceived = true;
					break;
				}
				// Sleep for time units confomring to the current poll sleep time. If the thread has
				// been interrupted then ignore everything and continue.
				try {
					// After each queued poll the delay grows and any earlier IOException is
					// forgotten, so only an IO failure on a later attempt selects the
					// network-error message below.
					Thread.sleep(pollSleepTime);
				} catch (InterruptedException ie) {
					// Interruption while polling for server status is not to be approved, so log that
					// something evil has happened.
					Application.log(900, "Thread interrupted unexpectedly!", ie);
				}
				// Get the poll sleep time ready for the next iteration of the loop
				pollSleepTime = increasePollTime(pollSleepTime);
				// If we've got to this point, then continuing with polling the server will ensure
				// that none of our information is outdated
				storedIOException = null;

			} catch (ActionException ae) {

				// An exception event through the action exception is not recoverable, so
				// forget about carrying on with anything.
				throw new ApplicationException(Application.getText("APP_ERROR_SYNC_SERVER"), ae);
			} catch (Exception e) {
				// request() declares nothing but passes the transport's IOException on unchanged
				// (rpc/android/Service.rethrow); anything else goes on up as before.
				if (!(e instanceof IOException)) {
					throw e;
				}
				IOException ioe = (IOException) e;

				/* We also assign the IO exception to a local variable so that once
				 * we've exceeded our maximum number of retries, we know whether
				 * this was as a result of not having a data connection. */
				storedIOException = ioe;

				// An IO exception might be simply temporary, therefore log an innocuous message
				// to the debugging console and continue.
				Application.log(900, "IO problem when communicating with the server on attempt " +(i+1)+" of " +POLL_RETRY_MAX+". May be a connection issue.", ioe);
			}
		}

		// If we weren't successful in obtaining a successful response from the server, throw
		// an exception indicating either that there's no connection, or we couldn't get a response
		if (!wellFormedResponseReceived) {
			// If we have a stored IOException then there's no point in carrying on, since this (most
			// likely) means that we don't have a working network connection. If this is the case, log
			// it, and simply *WARN* the user that this is the case
			if (storedIOException != null) {
				String warningMessage = Application.getText("APP_ERROR_NETWORK_CONNECTION");
				// Thrown before the syncing flag is cleared; only the no-response path below calls
				// WMSyncManager.setIsSyncing(false).
				throw new ApplicationException(warningMessage, storedIOException);
			}
			// Stop the synchronisation and report any errors
			WMSyncManager.setIsSyncing(false);
			throw new ApplicationException(Application.getText("APP_NO_RESPONSE"));
		}
	}

	/**
	 * Save user group/form visibility information.
	 * @param userGroupId the user group ID
	 * @param visibleFormIds a hashset of formIds
	 */
	private void saveGroupFormVisibility(int userGroupId, HashSet visibleFormIds) {
		// Create an association data object (which represents group-form links in the database),
		if (userGroupId == -1) {
			// no point saving this if it doesn't link to a user group id
			return;
		}
		UserGroupFormVisibilityDataObject userGroupFormVisibility = new UserGroupFormVisibilityDataObject(userGroupId, visibleFormIds);
		// Open the data access object and save the object
		try {
			userGroupFormVisibilityDataAccess.open();
			try {
				// Purge then save, so the group always has exactly one visibility record after a
				// successful save.
				if (userGroupFormVisibilityDataAccess.recordExists(userGroupFormVisibility.getId())) {
					userGroupFormVisibilityDataAccess.purge(userGroupFormVisibility.getId());
				}
				userGroupFormVisibilityDataAccess.save(userGroupFormVisibility);
			} finally {
				userGroupFormVisibilityDataAccess.close();
			}
		} catch (DataAccessException dee) {
			// On iOS a failure here is neither logged nor recorded in failedDataAccess.
			if (!WorkMobile.isCn1IOS) {
				// Log what has gone on and save the erring data access object
				Application.log(1000, "Failed to save form visibility settings for group: "+userGroupId, dee);
				failedDataAccess = userGroupFormVisibilityDataAccess;
			}
		}
	}

	/**
	 * Set the number of fields we want in the chunks of items that are sent to server.
	 */
	public static void setChunkSize(int chunkSize) {
		CHUNK_SIZE = chunkSize;
	}

	/**
	 * Scans the cached job data store and attempts to find any jobs that been downloaded with data version 0.
	 * These jobs are re-downloaded so that the new version 1 data is available. This will only be carried out
	 * once per job on an update as the jobs are then all at data version 1.
	 */
	private void updateOldJobs(String username, String accessToken, String url) {

		// Buffer up a list of job Ids that we'll download from the server
		Vector structuredActionItems = new Vector();

		try {
			jobDataAccess.open();

			try {
				try {
					if (jobDataAccess.hasDataToRetrieve()) {
						Enumeration vee = jobDataAccess.retrieve();
						while (vee.hasMoreElements()) {
							JobDataObject job = (JobDataObject)vee.nextElement();
							// After a successful re-download the job should report data version 1,
							// so it is not picked again on later syncs.
							if (job.getDownloadedDataVersion() < 1) {
								// Each legacy job gets its own one-item request rather than going
								// through chunkActionItems. The revision is sent as 0.
								Vector actionItem = new Vector(1);
								actionItem.addElement(new SyncV2Action.JobDefinitionActionItem(job.getJobId(), 0));
								structuredActionItems.addElement(actionItem);
							}
						}
						// Build request items
						FormBuilder formBuilder = new FormBuilder();
						JobBuilder jobBuilder = new JobBuilder(username);
						// Request these job definitions and save it (if the revision ID has changed)
						Enumeration vee2 = structuredActionItems.elements();
						while (vee2.hasMoreElements()) {
							Vector thisVector = (Vector)vee2.nextElement(); 
							DefinitionRequestAction definitionRequestAction = new DefinitionRequestAction(thisVector, formBuilder, jobBuilder);
							requestAction(accessToken,url, definitionRequestAction);
							Enumeration vee3 = definitionRequestAction.getJobs().elements();
							while (vee3.hasMoreElements()) {
								JobDataObject incomingJob = (JobDataObject)vee3.nextElement();
								// Copy across any legacy data that's currently held (e.g. previously selected choices)
								int baseId = jobDataAccess.getBaseRecordIdForJobId(incomingJob.getJobId());
								JobDataObject baseJob = (JobDataObject)jobDataAccess.retrieve(baseId);
								// Data held in the existing base record, such as earlier selected
								// choices, is carried over before the new definition is saved.
								incomingJob.copyLegacyData(baseJob);
								// Save the newly received job
								jobDataAccess.save(incomingJob);
								// Log the time information to the debugger
								Application.log(800, "Updated legacy job: "+incomingJob.getJobId());
							}
							// Commit the changes to disk
							jobDataAccess.flush();
						}
					}
				} catch (DataAccess.DataAccessRuntimeException dataAccessRuntimeException) {
					throw new DataAccessException(dataAccessRuntimeException);
				}
			} finally {
				try {
					// Close failures are swallowed so they cannot replace an exception already
					// thrown from the block above.
					jobDataAccess.close();
				} catch (Throwable t) {}
			}
		} catch (DataAccessException dee) {
			// Save the erring data access object, and rethrow
			failedDataAccess = jobDataAccess;
			// Create an eror message for the user
			String errorMessage = Application.getText("APP_ERROR_DATA_TRY_AGAIN");
			throw new ApplicationException(errorMessage, dee);
		}
	}

	/**
	 * Disposes the sync helper. Once disposed, it cannot be used again.
	 */
	public void dispose() {
		// After this, any sync or processing call dereferences null fields.
		service = null;
		brandingManager = null;
		userGroupFormVisibilityDataAccess = null;
		formDataAccess = null;
		formDetailsDataAccess = null;
		jobDataAccess = null;
		if (mediaManager != null) {
			mediaManager = null;
		}
	}

	// Public accessors
	public DataAccess getFailedDataAccess() {
		return failedDataAccess;
	}

	/**
	 * This is set once the sync response has been received, before form items are processed. It
	 * is cleared again when processFormItems swallows a definition download failure.
	 */
	public boolean getFormsFullySynced() {
		return formsFullySynced;
	}

	public int getUserGroupId() {
		return userGroupId;
	}

	public int getUserGroupLogonFormId() {
		return userGroupLogonFormId;
	}

	/**
	 * Carry out a synchronisation with the host server (using the sync_v2 API).
	 * @param username The username of the logged in user.
	 * @param accessToken The oAuth access token of the logged in user.
	 * @param baseUrl The base URL of the WorkMobile server.
	 * @param mediaUrl The url to used when requesting media data from the server.
	 * @param updateOldJobData if true it will check if there are any v0 jobs and will dl them again.
	 * @param restartTimer if true it will restart the auto sign out timer.
	 */
	public void sync(String username, String accessToken, String baseUrl, String mediaUrl, boolean updateOldJobData, boolean restartTimer) {
		Application.getDisplayManager().showBusy(Application.getText("APP_SYNC_PROGRESS_DOWNLOAD"));
		
		// Reset first so a failed sync never leaves group details or a failed store from an
		// earlier run.
		clearResults();

		// Create a new synchronisation action, and monitor it until a status has been established
		// (this method call will only return whenever the action has been completed).
		SyncV2Action syncAction = new SyncV2Action(getFormDefinitionStateList(),getJobDefinitionStateList(username),getMediaDataStateList(), updateOldJobData);
		requestAction(accessToken, baseUrl, syncAction);

		// Each time a sync occurs we update information about what the client should see
		userGroupId = syncAction.getUserGroupId();
		userGroupName = syncAction.getUserGroupName();
		userGroupLogonFormId = syncAction.getUserGroupLogonFormId();
		// Failures saving visibility are not rethrown, so the sync continues whether or not they
		// are recorded.
		this.saveGroupFormVisibility(userGroupId, syncAction.getUserGroupVisibleFormIds());

		// We've re-acquired all of the forms details
		formsFullySynced = true;

		// Carry out updates received from the synchronisation action
		processFormItems(syncAction, username, accessToken, baseUrl);

		//try to ensure as much ram as possible before downloading jobs
		System.gc();
		try {Thread.sleep(10);} catch (Exception e) {}

		processJobItems(syncAction, username, accessToken, baseUrl);

		//now process the other data
		System.gc();

		try {Thread.sleep(10);} catch (Exception e) {}


		if (updateOldJobData) {
			this.updateOldJobs(username, accessToken, baseUrl);
		}


		int timeoutperiod = 0;

		for (int i=0; i < 10; i++) {
			WorkMobile.attemptGarbageCollection();
		}


		//download the media
		processMediaItems(syncAction, accessToken, mediaUrl);



		try {
			// Any Throwable in the library step is logged and ignored, so the auto-logout interval
			// below is still applied.
			if (WorkMobile.getApplication().supportCraftManual && WorkMobile.getAccessToken() != null && WorkMobile.getAccessToken().length() > 0) {
				if (Application.getDisplayManager().isNetworkAvailable()) {
					Application.getDisplayManager().showBusy("Checking Documents");

					LibraryDocumentSyncAction action = new LibraryDocumentSyncAction();
					requestAction(accessToken,baseUrl, action);

					// The download URL is set again because processLibraryItems downloads through
					// the same MediaService.
					if (service != null && (service instanceof MediaService)) {
						((MediaService)service).setMediaDownloadURL(mediaUrl);
					}
					processLibraryItems(action, username, accessToken, mediaUrl);

				}
			}

		} catch(Throwable e) {
			Application.log(900,"Exception processing libraries sync continuing though - " + e.getMessage());
		}

		// When auto-logout is off, an interval of 0 is passed.
		AutoSignOut.setInterval(syncAction.isAutoLogOut() ? syncAction.getAutoLogoutDuration() : timeoutperiod, restartTimer);
	}
	
	/**
	 * owner must be assigned before the task runs, since run dereferences it.
	 */
	class Timeout extends TimerTask
	{
		SyncHelper owner;
		
		@Override
		public void run()
		{
			// This only raises the flag. processLibraryItems notices it between documents and
			// stops.
			owner.timedOut = true;
		}
	}

}
