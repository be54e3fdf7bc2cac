/*
 * Keeps the device's form and job records in step with the server: performSync runs a SyncHelper
 * sync, and processSyncResults then calls reloadLocalData, which rebuilds the folders, forms list,
 * subform registry and job types from the form-details and job stores. Uploads go through
 * uploadOutboxChecked, runAutoUpload and resendItem. Each collects a top-level record with its
 * subform records, sends the media through uploadMediaItems and then sends the records as one
 * UploadAction. After a successful upload the records are moved to status 8 or purged. Static
 * flags (isSyncing, isUploading, uploadTakingPlace and the background-upload fields) are shared
 * with the rest of the app. setIsSyncing needs the singleton from the constructor to exist once
 * background upload is supported, and the stores are opened and closed around each use, mostly
 * under wma().syncLock.
 */
package uk.co.dralaza.mobile.workmobile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.NoSuchElementException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.BackgroundSoundModel;
import uk.co.dralaza.mobile.components.JobComponent;
import uk.co.dralaza.mobile.components.MediaComponent;
import uk.co.dralaza.mobile.components.MediaProducerComponent;
import uk.co.dralaza.mobile.dataaccess.DataAccess;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.DataObject;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.ItemListScreen;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.ui.UserActionSource;
import uk.co.dralaza.mobile.workmobile.rpc.InvalidAccessTokenException;
import uk.co.dralaza.mobile.workmobile.rpc.UploadAction;

public class WMSyncManager {
  Thread thread = null;
  /**
   * When true, setIsSyncing starts or resets the background upload, and the outbox loops yield or
   * sleep while backgroundUploadingState is 2.
   */
  public static boolean backgroundUploadSupported;
  /**
   * Read only together with backgroundUploadSupported and state 2, to decide whether the upload
   * loops yield the thread or sleep.
   */
  public static boolean backgroundUploadingNow;
  /**
   * Set true when an outbox upload starts; cleared by setIsSyncing(false), by runAutoUpload on
   * every way out, and at the end of uploadOutboxChecked.
   */
  public static boolean uploadTakingPlace;
  /**
   * When background state 2 is active and the current screen is an ItemListScreen, the outbox
   * screen is redrawn after each record uploads only if this flag is set.
   */
  public static boolean outboxOpened;
  /**
   * Reset at the start of each uploadMediaItems call and set when a media id contains a comma, a
   * colon and a semicolon; such entries are skipped rather than uploaded.
   */
  public static boolean oldSchoolSignatureFound;
  /**
   * Given in seconds and multiplied by 1000 when passed to startBackgroundUpload, so 30 becomes a
   * delay of 30000.
   */
  public static int backgroundUploadAttemptTimeSecs;
  /**
   * Only state 0 lets setIsSyncing(false) schedule a background upload. State 2 hides busy
   * messages and the give-up dialog during uploads and makes the loops yield. setIsSyncing(true)
   * puts any non-zero value back to 0.
   */
  public int backgroundUploadingState = 0;

  /**
   * Set true by setIsSyncing(true) whenever it resets a non-zero backgroundUploadingState.
   */
  boolean backgroundUploadRequested = false;

  /**
   * Filled lazily by wma() on first use, so construction does not need the application to exist
   * yet.
   */
  WorkMobile workMobile = null;

  /**
   * Holds the most recently constructed manager; it stays null until the constructor has run, so
   * static callers such as setIsSyncing need an instance first.
   */
  static WMSyncManager instance;

  /**
   * Both flags are static, so every instance and thread sees one shared sync and upload state.
   */
  private static boolean isSyncing = false;
  private static boolean isUploading = false;

  public WMSyncManager() {
    instance = this;
  }

  public static WMSyncManager getInstance() {
    return instance;
  }

  public static boolean isSyncing() {
    return isSyncing;
  }

  public static boolean isUploading() {
    return isUploading;
  }

  /**
   * Every call clears isUploading. Ending a sync (false) also clears uploadTakingPlace, may
   * schedule a background upload, and restarts the non-sync notification timer. Starting one
   * (true) cancels any background state in progress by resetting it to 0 and noting the request.
   */
  public static void setIsSyncing(final boolean s) {
    isSyncing = s;
    isUploading = false;
    if (!s) {

      uploadTakingPlace = false;
      if (backgroundUploadSupported) {
        // A background upload is scheduled only when none is in progress, i.e. when the state is
        // 0.
        if (getInstance().backgroundUploadingState == 0) {
          WorkMobile.getApplication().startBackgroundUpload(backgroundUploadAttemptTimeSecs * 1000);
        }
      }

      // The timer restarts after every sync or upload that ends through this method, including
      // failed syncs and background outbox runs.
      NonSyncNotifier.getInstance().startNotificationTimer();
    } else {
      if (backgroundUploadSupported) {
        // Resetting to 0 here is what later lets setIsSyncing(false) schedule the next background
        // attempt.
        if (getInstance().backgroundUploadingState != 0) {
          getInstance().backgroundUploadingState = 0;
          getInstance().backgroundUploadRequested = true;
        }
      }
    }
  }

  /**
   * Ages out sent-folder items. A record is purged once its whole hours since the timestamp exceed
   * WorkMobile.sentFolderPeriod(). Its subforms, media and store entry go first through
   * purgeFormRecord; in a second pass it is cleared from the SentFolderStatusManager received list
   * and taken out of the in-memory folder. Every store and display failure is swallowed, so one
   * bad record does not stop the rest. reloadLocalData runs this on the UI task queue.
   */
  void cleanUpSentFolder() {
    try {
      // The stores are opened up front because purgeFormRecord purges from them during the walk
      // below; a failure to open is ignored.
      wma().formDetailsDataAccess.open();
    } catch (Exception e) {

    }

    try {
      wma().jobDataAccess.open();
    } catch (Exception e) {

    }

    String message = Application.getText("APP_SYNC_PROGRESS_PROCESSING") + " - Cleaning up sent folder";
    Application.getDisplayManager().updateCurrentBusyMessage(message);


    // Folder removal is put off until after the walk, so that the index-based loop over the sent
    // folder is not disturbed by items leaving it.
    Vector fDO_PURGED = new Vector();

    Vector jDO_PURGED = new Vector();

    // The folder size is read again on every pass, and removals happen only after the loop, so the
    // bound stays fixed while walking.
    for (int i = 0; i < wma().getSentFolder().size(); i++) {

      Object obj = wma().getSentFolder().recordVector().elementAt(i);
      Date sentDate = null;

      // Objects of neither record type keep a null date and are never purged.
      if (obj instanceof JobDataObject) {
        sentDate = ((JobDataObject) obj).getTimestamp();
      } else {
        if (obj instanceof FormDetailsDataObject) {
          sentDate = ((FormDetailsDataObject) obj).getTimestamp();
        }
      }
      if (sentDate != null) {
        Long dateInMillis = sentDate.getTime();

        // The integer divisions truncate to whole hours. If the record was sent 50.5 hours ago,
        // the value is 50: it is purged when the period is 48 but kept when the period is 50,
        // because the test is strictly greater.
        if ((Calendar.getInstance().getTime().getTime() - dateInMillis) / 1000 / 60 / 60 > WorkMobile.sentFolderPeriod()) {
          if (obj instanceof JobDataObject) {

            // purgeFormRecord removes the stored data now; the folder entry is dealt with in the
            // pass after the loop.
            purgeFormRecord((UserFormRecord) obj);
            jDO_PURGED.addElement(obj);
          } else {

            if (obj instanceof FormDetailsDataObject) {
              purgeFormRecord((UserFormRecord) obj);
              fDO_PURGED.addElement(obj);
            }
          }
        }
      }
    }

    // Form records come first, then jobs, each with its own open and close around the batch.
    if (fDO_PURGED.size() > 0) {
      try {
        wma().formDetailsDataAccess.open();
      } catch (Exception e) {

      }

      for (int kk = 0; kk < fDO_PURGED.size(); kk++) {
        FormDetailsDataObject fdo = (FormDetailsDataObject) fDO_PURGED.elementAt(kk);

        try {
          // purge and clearFromReceivedList share one try, so if the purge throws, the document id
          // stays in the received list.
          wma().formDetailsDataAccess.purge(fdo.getId());
          SentFolderStatusManager.getInstance().clearFromReceivedList(fdo.getDocumentId());
        } catch (Exception e) {

        }

        try {
          // showMainMenu runs after every removal so the main menu reflects each item leaving the
          // folder.
          wma().removeSavedRecordFromFolder(fdo);
          wma().showMainMenu();
        } catch (Exception e) {

        }
      }

      try {
        wma().formDetailsDataAccess.close();
      } catch (Exception e) {

      }
    }

    if (jDO_PURGED.size() > 0) {
      try {
        wma().jobDataAccess.open();
      } catch (Exception e) {

      }

      for (int kk = 0; kk < jDO_PURGED.size(); kk++) {
        JobDataObject jdo = (JobDataObject) jDO_PURGED.elementAt(kk);

        try {
          wma().jobDataAccess.purge(jdo.getId());
          SentFolderStatusManager.getInstance().clearFromReceivedList(jdo.getDocumentId());
        } catch (Exception e) {

        }

        try {
          wma().removeSavedRecordFromFolder(jdo);
          wma().showMainMenu();
        } catch (Exception e) {

        }
      }

      try {
        wma().jobDataAccess.close();
      } catch (Exception e) {

      }
    }


    // These closes always run, balancing the opens made at the start whether or not anything was
    // purged.
    try {
      wma().formDetailsDataAccess.close();
    } catch (Exception e) {

    }

    try {
      wma().jobDataAccess.close();
    } catch (Exception e) {

    }
  }

  /**
   * Deletes one record and everything under it. For each subform id, the subform is looked up in
   * the subform manager; ids with no record are skipped, and for the rest the media is deleted and
   * the form-details entry purged. The parent's media and store entry are removed last. Each purge
   * failure is swallowed. cleanUpSentFolder opens both stores before it calls this method.
   */
  void purgeFormRecord(UserFormRecord userFormRecord) {

    Enumeration ens_ids = userFormRecord.getSubformsData().getAllSubformRecordIds();

    while (ens_ids.hasMoreElements()) {

      int id = ((Integer) ens_ids.nextElement()).intValue();

      // Subform records always come from the form-details store, even when the parent is a job.
      FormDetailsDataObject fdo = wma().getSubFormManager().getRecord(id);


      if (fdo == null) {
        continue;
      }
      deleteMediaForRecord(fdo);

      try {
        wma().formDetailsDataAccess.purge(fdo.getId());
      } catch (Exception e) {

      }
    }

    // The parent's media goes before its store entry, while its component values still say which
    // media it refers to.
    deleteMediaForRecord(userFormRecord);


    try {
      // A job record is purged from the job store, a form record from the form details store.
      (userFormRecord instanceof JobDataObject ? (DataAccess) wma().jobDataAccess : wma().formDetailsDataAccess).purge(userFormRecord.getId());
    } catch (Exception e) {

    }

  }

  /**
   * The record is wrapped in a one-element vector so that getMediaDataForUpload can list the media
   * ids it refers to. For each id, the video and audio files are deleted when both their folder
   * and file name are known, and then the media entry is purged. The purge has its own try, so a
   * lookup or file-deletion failure does not keep the entry.
   */
  void deleteMediaForRecord(UserFormRecord ufr) {
    Vector recordsToDeleteMedia = new Vector();
    recordsToDeleteMedia.addElement(ufr);
    Vector mediaMuids = wma().getMediaDataForUpload(recordsToDeleteMedia, "BGAUDIOTODO??");

    // A null or empty id list means the record has no media, and nothing is done.
    if (mediaMuids != null && mediaMuids.size() > 0) {

      for (int j = 0; j < mediaMuids.size(); j++) {
        String muid = mediaMuids.elementAt(j).toString();


        try {
          MediaData mediaData = wma().mediaManager.getData(muid);

          if (mediaData.getVideoFileName() != null && mediaData.getVideoFolderName() != null) {
            Application.getDisplayManager().deleteFile(mediaData.getVideoFolderName(), mediaData.getVideoFileName());
          }


          if (mediaData.getAudioFileName() != null && mediaData.getAudioFolderName() != null) {
            Application.getDisplayManager().deleteFile(mediaData.getAudioFolderName(), mediaData.getAudioFileName());
          }
        } catch (Exception e) {

        }


        try {
          wma().mediaManager.purgeData(muid);
        } catch (Exception e) {

        }
      }
    }
  }

  /**
   * Builds the auto-upload batch. Each outbox record whose form is flagged for auto upload is
   * followed by its subform records. An empty vector means nothing is due, and runAutoUpload
   * returns at once in that case.
   */
  Vector getAutoUploadRecords() {

    Vector preparedRecords = new Vector();

    final Enumeration movingPendingRecords = wma().getOutboxFolder().records();
    UserFormRecord prepRecord = null;
    while (movingPendingRecords.hasMoreElements()) {
      prepRecord = (UserFormRecord) movingPendingRecords.nextElement();




      // The flag is read per form id, so every record of an auto-upload form is included.
      if (wma().getFormManager().isFormAutoUpload(prepRecord.getFormId())) {
        preparedRecords.addElement(prepRecord);




        Enumeration ens_ids = prepRecord.getSubformsData().getAllSubformRecordIds();

        while (ens_ids.hasMoreElements()) {

          int id = ((Integer) ens_ids.nextElement()).intValue();
          FormDetailsDataObject fdo = wma().getSubFormManager().getRecord(id);
          preparedRecords.addElement(fdo);
        }
      }
    }

    return preparedRecords;
  }

  /**
   * Returns the outbox record at the given position, followed by its subform records that still
   * exist. An index past the end gives an empty vector, which ends the upload loops. Null entries
   * are counted as positions. For the outbox [A, B, C] and index 2, A and B only advance the
   * count, and the result is C and its subforms. If the entry at the index is null, the next pass
   * sees a count above the index and stops, so the result is empty.
   */
  Vector getOutboxRecordsFrom(final int index) {
    final Vector preparedRecords = new Vector();

    final Enumeration movingPendingRecords = wma().getOutboxFolder().records();
    UserFormRecord prepRecord = null;
    int count = 0;

    while (movingPendingRecords.hasMoreElements()) {


      // During background state 2, the thread yields between outbox entries so other work can run
      // while records are collected.
      if (backgroundUploadSupported) {
        if (backgroundUploadingNow) {
          if (backgroundUploadingState == 2) {
            Thread.yield();
          }
        }
      }

      prepRecord = (UserFormRecord) movingPendingRecords.nextElement();

      if (prepRecord == null) {
        count++;
        continue;
      }




      // Only the entry at exactly the requested position is taken; an earlier entry only advances
      // the count.
      if (count >= index) {
        if (count > index) {
          break;
        }

        preparedRecords.addElement(prepRecord);




        Enumeration ens_ids = prepRecord.getSubformsData().getAllSubformRecordIds();

        while (ens_ids.hasMoreElements()) {

          if (backgroundUploadSupported) {
            if (backgroundUploadingNow) {
              if (backgroundUploadingState == 2) {
                Thread.yield();
              }
            }
          }
          int id = ((Integer) ens_ids.nextElement()).intValue();
          FormDetailsDataObject fdo = wma().getSubFormManager().getRecord(id);


          // Subform ids whose record is no longer registered are skipped, so the batch holds only
          // existing records.
          if (fdo == null) {
            continue;
          }
          preparedRecords.addElement(fdo);
        }

      }

      count++;

      // The walk stops as soon as the requested entry has been taken, without reading the rest of
      // the outbox.
      if (count > index) {
        break;
      }
    }

    return preparedRecords;
  }

  /**
   * Lists every non-null outbox record, each followed by its existing subform records.
   * uploadOutboxChecked uses only the size of this list as its bound when it skips past failed
   * records, so subform entries count towards that bound.
   */
  Vector getAllOutboxRecords() {

    Vector preparedRecords = new Vector();

    final Enumeration movingPendingRecords = wma().getOutboxFolder().records();
    UserFormRecord prepRecord = null;

    while (movingPendingRecords.hasMoreElements()) {

      prepRecord = (UserFormRecord) movingPendingRecords.nextElement();


      if (prepRecord == null) {
        continue;
      }

      preparedRecords.addElement(prepRecord);


      Enumeration ens_ids = prepRecord.getSubformsData().getAllSubformRecordIds();

      while (ens_ids.hasMoreElements()) {

        int id = ((Integer) ens_ids.nextElement()).intValue();
        FormDetailsDataObject fdo = wma().getSubFormManager().getRecord(id);


        if (fdo == null) {
          continue;
        }
        preparedRecords.addElement(fdo);
      }
    }

    return preparedRecords;
  }

  public boolean getHaveChangedFormDefinitions() {
    return true;
  }

  /**
   * Rebuilds all in-memory folders from the stores, in three passes. The first pass reads
   * form-details records: it removes subform ids whose field no longer exists, collects usernames
   * and files the current user's records. The second reads jobs into a JobTypeManager.Builder, and
   * the third re-reads each job by id, one job type at a time, to fill the folders. A store
   * failure records the failing store in failedDataAccesses and becomes an ApplicationException.
   * After that the revision is saved, media may be purged and the sent folder aged out.
   */
  void reloadLocalData(final boolean cleanUp) {
    wma().clearAllFolders();
    wma().createdUsernames.clear();

    WorkMobile.setAnotherUserHasSent(false);




    // The stored revision is the highest found anywhere. If the forms' highest revision is 12 and
    // the jobs have 15 and 9, then 15 is saved as mobileRevisionNumber.
    int maxRevisionNumber = 0;
    int jobCount = 0;

    Application.getDisplayManager().updateCurrentBusyMessage("Processing Saved Form Definitions");

    // The forms list is filtered by the visibility of userGroupId, which processSyncResults sets
    // before calling this method after a successful sync.
    wma().getFormManager().rebuildFormsList(wma().loadFormVisibility(wma().userGroupId));

    WorkMobile.attemptGarbageCollection();

    maxRevisionNumber = wma().getFormManager().getHighestRevision();

    // The current subform field ids are gathered once, and every parent record is checked against
    // them.
    final HashSet subformFieldIds = new HashSet(wma().getFormManager().subformFieldIds());

    final HashSet subformRecordIds = new HashSet();

    if (getHaveChangedFormDefinitions()) {
      wma().deprecatedNoop();
    }

    Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_PROCESSING") + " - Subform Management");

    try {
      wma().getFormDetailsDataAccess().open();

      try {
        // A failure while handling one record, including fetching it, is swallowed and that record
        // skipped. A DataAccessRuntimeException from retrieve or hasMoreElements becomes a
        // DataAccessException, so the outer handler can mark this store as failed.
        for (final Enumeration e = wma().getFormDetailsDataAccess().retrieve(); e.hasMoreElements(); ) {
          try {
            final FormDetailsDataObject fdo = (FormDetailsDataObject) e.nextElement();

            wma().createdUsernames.add(fdo.getUsername());

            // Only top-level records hold subform lists, and only their orphaned subform ids are
            // dropped; makeDirty marks the change.
            if (!fdo.isSubform()) {
              subformRecordIds.add(fdo.getId());
              if (fdo.getSubformsData().removeOrphanedSubformRecordIds(subformFieldIds)) {
                fdo.makeDirty();
              }
              subformRecordIds.addAll(fdo.getSubformsData().getAllSubformRecordIds());
            }

            // Records of other users are never filed. Any such record in status 8 sets the
            // another-user-has-sent flag.
            if (fdo.checkBelongsToUser(wma().mobileUsername)) {
              wma().addRecordToFolder(fdo);
              // Subform records are also registered with the subform manager, which the upload and
              // purge paths use to find them by id.
              if (fdo.isSubform()) {
                wma().getSubFormManager().addRecord(fdo);
              }
            } else if (fdo.getRecordStatus() == 8) {
              WorkMobile.setAnotherUserHasSent(true);
            }

            WorkMobile.attemptGarbageCollection();
          } catch (Exception ex) {

          }
        }
      } catch (DataAccess.DataAccessRuntimeException dataAccessRuntimeException) {
        throw new DataAccessException(dataAccessRuntimeException);
      } finally {
        // The store is closed even when the walk throws, before the exception reaches the handlers
        // below.
        wma().getFormDetailsDataAccess().close();
      }

      WorkMobile.attemptGarbageCollection();

      Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_PROCESSING") + " - jobs");

      final HashSet jobTypeIds = new HashSet();
      final JobTypeManager.Builder jobTypeManagerBuilder = new JobTypeManager.Builder();

      try {
        wma().getJobDataAccess().open();
        try {
          // Unlike the form pass, this loop has no per-record catch, so an error in one job ends
          // the whole pass and the store is closed by the finally.
          for (final Enumeration e = wma().getJobDataAccess().retrieve(); e.hasMoreElements(); ) {
            jobCount++;
            Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_PROCESSING") + " - jobs " + jobCount);
            final JobDataObject jdo = (JobDataObject) e.nextElement();

            jobTypeIds.add(new Integer(jdo.getJobTypeId()));
            if (jdo.getSubformsData().removeOrphanedSubformRecordIds(subformFieldIds)) {

              jdo.makeDirty();
            }

            subformRecordIds.addAll(jdo.getSubformsData().getAllSubformRecordIds());

            wma().createdUsernames.add(jdo.getUsername());

            // A job belongs to the current user when the usernames match ignoring case; only those
            // jobs reach the builder and so the folders.
            if (jdo.getUsername().equalsIgnoreCase(wma().mobileUsername)) {
              jobTypeManagerBuilder.parseJob(jdo);
            } else if (jdo.getRecordStatus() == 8) {
              WorkMobile.setAnotherUserHasSent(true);
            }

            WorkMobile.attemptGarbageCollection();
          }
        } catch (DataAccess.DataAccessRuntimeException dataAccessRuntimeException) {
          throw new DataAccessException(dataAccessRuntimeException);
        } finally {
          wma().getJobDataAccess().close();
        }

        WorkMobile.attemptGarbageCollection();

        Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_PROCESSING") + " - Formalising job types");
        // The forms are parsed only after every job has been given to the builder, and the manager
        // is created last.
        jobTypeManagerBuilder.parseForms(wma().getFormManager());
        wma().jobTypeManager = jobTypeManagerBuilder.createManager();


        try {
          // The store is opened again because each job is now fetched by id, one job type at a
          // time.
          wma().getJobDataAccess().open();
          try {
            for (final Enumeration e = wma().jobTypeManager.jobTypeIds(); e.hasMoreElements(); ) {

              final int jobTypeId = ((Integer) e.nextElement()).intValue();
              final JobType jobType = wma().jobTypeManager.getJobType(jobTypeId);
              for (final Enumeration recordIds = wma().jobTypeManager.getRecordIdsForType(jobTypeId); recordIds.hasMoreElements(); ) {

                final int recordId = ((Integer) recordIds.nextElement()).intValue();
                final JobDataObject jdo = (JobDataObject) wma().jobDataAccess.retrieve(recordId);

                jobType.updateJobSummaryText(jdo);

                // Jobs whose form is not available still raise the revision but are kept out of
                // the folders.
                if (wma().getFormManager().isFormAvailable(jdo.getFormId())) {
                  wma().addRecordToFolder(jdo);
                }

                maxRevisionNumber = Math.max(jdo.getRevision(), maxRevisionNumber);

                WorkMobile.attemptGarbageCollection();
              }
            }
          } finally {
            wma().jobDataAccess.close();
          }
        } catch (DataAccessException e) {
          // A failure in this pass records jobDataAccess as failed and surfaces a localized
          // try-again message.
          Application.log(1000, "jobDataAccess failure whilst processing", e);

          wma().failedDataAccesses.add(wma().jobDataAccess);
          throw new ApplicationException(Application.getText("APP_ERROR_DATA_TRY_AGAIN"), e);
        }

      } catch (DataAccessException e) {
        Application.log(1000, "jobDataAccess failure whilst processing", e);

        wma().failedDataAccesses.add(wma().jobDataAccess);
        throw new ApplicationException(Application.getText("APP_ERROR_DATA_TRY_AGAIN"), e);
      }
    } catch (DataAccessException e) {
      Application.log(1000, "formDetailsDataAccess failure while parsing form records", e);

      wma().failedDataAccesses.add(wma().formDetailsDataAccess);
      throw new ApplicationException(Application.getText("APP_ERROR_DATA_TRY_AGAIN"), e);
    }
    WorkMobile.attemptGarbageCollection();
    Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_PROCESSING") + " - Clearing up unused entries");
    // The revision is set before saveOptions so that the value is persisted with the other
    // options.
    wma().mobileRevisionNumber = maxRevisionNumber;
    WorkMobile.attemptGarbageCollection();



    wma().saveOptions();

    Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_PROCESSING") + " - Cleaning up unused media");

    // cleanUp is true only after a successful sync or when a caller asks for it. With the
    // data-sent method, the purge is skipped while SentDataManager still holds any stored record.
    // Purge errors are logged only.
    if (cleanUp) {
      try {
        if (!wma().useDataSentMethod) {
          wma().purgeUnneededMedia();
        } else {
          if (SentDataManager.getInstance().getStoredRecords().size() == 0) {
            wma().purgeUnneededMedia();
          }
        }
      } catch (Exception e) {

        Application.log(1000, "Had en exception in process saved records " + e.getMessage());
      }
    }

    WorkMobile.attemptGarbageCollection();


    // Aging runs only when a sent folder is supported or sent items exist, an access token is
    // present and the period is positive. The cleanup changes folders and calls showMainMenu, so
    // it runs on the UI task queue while this thread waits.
    if (WorkMobile.sentFolderSupported() || WorkMobile.sentItemsPresent()) {
      if (WorkMobile.getAccessToken() != null && WorkMobile.getAccessToken().length() > 0) {
        if (WorkMobile.sentFolderPeriod() > 0) {
          Runnable r = new Runnable() {
            public void run() {

              cleanUpSentFolder();
            }
          };

          Application.getDisplayManager().runUITaskBlocking(r);
        }
      }
    }
  }

  /**
   * Logon without a server sync (offline logon): the folders, forms list and job types are rebuilt
   * from the stored data alone, as after a failed sync.
   */
  void performLogonSync(final boolean cleanUp) {
    // cleanUp goes straight to reloadLocalData, where it only decides whether unneeded media is
    // purged.
    reloadLocalData(cleanUp);
  }

  /**
   * After a successful sync, the user group, logon form id and application version are stored and
   * saved, and the group name is kept as a session property. Whether the sync succeeded or not,
   * reloadLocalData runs; a failed sync skips the media purge. The group id is set first because
   * reloadLocalData uses it to filter the forms list.
   */
  void processSyncResults(final SyncHelper syncHelper, final boolean syncSuccessful) {
    if (syncSuccessful) {

      wma().userGroupId = syncHelper.getUserGroupId();
      wma().logonFormId = syncHelper.getUserGroupLogonFormId();
      wma().storedVersion = wma().applicationVersion;
      wma().saveOptions();

      wma().propertyManager.putSessionProperty("user.group.name", SyncHelper.getUserGroupName());
      wma().propertyManager.saveSessionProperties();
    }

    Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_PROCESSING"));

    reloadLocalData(syncSuccessful);
  }

  /**
   * Sends one top-level record again, with its media, outside the outbox loop. Subforms and other
   * record types return false without uploading. Unlike uploadDataChunked, the record is not saved
   * or flagged as started first, and it is not moved or purged afterwards. The result is true only
   * when no step set the failure flag.
   */
  boolean resendItem(UserFormRecord udo) {
    isUploading = true;
    Application.log(1000, "UPLOAD In resedItem");

    final ExceptionTrap et = new ExceptionTrap();

    try {
      int singleRecordId = -1;
      boolean singleRecordIdIsForJob = false;

      // The stores are opened under syncLock only while the record type is checked, and closed
      // before any network work begins.
      synchronized (wma().syncLock) {
        wma().formDetailsDataAccess.open();
        wma().jobDataAccess.open();

        if (udo instanceof FormDetailsDataObject && !udo.isSubform()) {
          FormDetailsDataObject fddo = (FormDetailsDataObject) udo;
          singleRecordId = fddo.getId();
          singleRecordIdIsForJob = false;
        } else if (udo instanceof JobDataObject && !udo.isSubform()) {
          JobDataObject jddo = (JobDataObject) udo;
          singleRecordId = jddo.getId();
          singleRecordIdIsForJob = true;
        } else {
          wma().formDetailsDataAccess.close();
          wma().jobDataAccess.close();
          return false;
        }

        try {
          wma().formDetailsDataAccess.close();
          wma().jobDataAccess.close();
        } catch (Exception e) {

        }

      }

      wma().mediaService.setMediaUploadURL(wma().getMediaUploadURL());
      wma().mediaService.setURL(wma().getGatewayURL());

      Vector recordsToUpload = new Vector();

      recordsToUpload.addElement(udo);

      // From here on the action's own record list is used, so any records the action adds are also
      // checked for background sound.
      UploadAction uploadAction = new UploadAction(wma().getMobileUsername(), recordsToUpload, singleRecordId, singleRecordIdIsForJob);

      recordsToUpload = uploadAction.getUserFormRecordList();

      String selectedBackgroundSoundMUID = null;
      String extraAudioZipFileName = null;

      // The loop stops at the first record whose background sound cannot be resolved, because the
      // failure flag ends it.
      for (int i = 0; i < recordsToUpload.size() && !et.exc; i++) {
        UserFormRecord f = (UserFormRecord) recordsToUpload.elementAt(i);

        String backgroundSoundMuid = f.getFormBackgroundSoundId();

        if (backgroundSoundMuid != null && backgroundSoundMuid.length() > 0) {

          if (backgroundUploadingState != 2) {

            Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_BUILDING_ZIP"));
          }

          // A null zip name means the audio could not be packed, which counts as a failure.
          extraAudioZipFileName = Application.getDisplayManager().getAudioZip(backgroundSoundMuid);

          if (extraAudioZipFileName != null) {
            try {
              selectedBackgroundSoundMUID = null;
              if (f instanceof JobDataObject) {
                synchronized (wma().syncLock) {
                  wma().jobDataAccess = (JobDataAccess) JobDataAccess.get();
                  wma().jobDataAccess.open();
                  // The job is read back from the store, and the background sound is looked for in
                  // those stored component values.
                  Hashtable componentValuesLookup = ((JobDataObject) wma().jobDataAccess.retrieve(f.getId())).getComponentValuesLookup();

                  // the key at the position of the background sound value is the sound's id
                  int backgroundSoundIndex = -1;
                  int index = 0;
                  // Two passes by position: the first finds the last JobComponent whose value is
                  // the background-sound marker, and the second takes the key at that same
                  // position. This works only if elements() and keys() go through the table in the
                  // same order. With the marker at position 2, the third key becomes the sound id.
                  for (Enumeration e = componentValuesLookup.elements(); e.hasMoreElements(); index++) {
                    Object obj = e.nextElement();
                    if (obj instanceof JobComponent && ((JobComponent) obj).getValue().compareTo(BackgroundSoundModel.BACKGROUND_SOUND_MODEL_DATA) == 0) {
                      backgroundSoundIndex = index;
                    }
                  }

                  if (backgroundSoundIndex != -1) {
                    index = 0;
                    for (Enumeration e = componentValuesLookup.keys(); e.hasMoreElements(); index++) {
                      Object key = e.nextElement();
                      if (index == backgroundSoundIndex) {
                        String bgmuid = (String) key;
                        uploadAction.setBackgroundSoundId(bgmuid);
                        uploadAction.setZipFileName(extraAudioZipFileName);
                        selectedBackgroundSoundMUID = bgmuid;
                      }
                    }
                  }
                  wma().jobDataAccess.close();
                }
              } else {
                DataObject value2;
                synchronized (wma().syncLock) {
                  wma().formDataAccess = (FormDataAccess) FormDataAccess.get();
                  wma().formDataAccess.open();
                  // For form records the form definition is fetched by form id, built, and filled
                  // with the record's values, so the BackgroundSoundModel components can be read.
                  value2 = wma().formDataAccess.retrieve(f.getFormId());
                  wma().formDataAccess.close();
                }

                FormBuilder formBuilder = new FormBuilder();
                Hashtable componentValuesLookup = f.getComponentValuesLookup();

                if (value2 != null && value2 instanceof FormDataObject) {
                  Form record = ((FormDataObject) value2).createForm(formBuilder);
                  record.populateDataMinimumForCopy(componentValuesLookup, false);
                  for (Enumeration e = record.components(); e.hasMoreElements(); ) {
                    Object obj = e.nextElement();

                    // If several components carry a non-empty muid, the last one wins.
                    if (obj instanceof BackgroundSoundModel && ((BackgroundSoundModel) obj).getMuid().length() > 0) {
                      selectedBackgroundSoundMUID = ((BackgroundSoundModel) obj).getId();
                      uploadAction.setBackgroundSoundId(selectedBackgroundSoundMUID);
                      uploadAction.setZipFileName(extraAudioZipFileName);
                    }
                  }
                }
              }
            } catch (Throwable thr) {
              et.exc = true;
            }
          } else {
            et.exc = true;
          }
        }
      }

      if (!et.exc) {
        // The record request is sent only after every media item has uploaded; media failures
        // never reach the server request.
        boolean mediaUploaded = uploadMediaItems(wma().getMediaDataForUpload(recordsToUpload, selectedBackgroundSoundMUID), selectedBackgroundSoundMUID, extraAudioZipFileName, false);
        Application.log(1000, "RESEND - UPLOAD returned from uploadMedia with " + mediaUploaded);

        if (mediaUploaded) {
          Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_UPLOAD"));

          // The token is read just before the request so that the most recent one is used.
          uploadAction.setAccessToken(WorkMobile.getAccessToken());

          try {
            synchronized (wma().syncLock) {
              wma().formDetailsDataAccess.open();
              wma().jobDataAccess.open();

              try {
                // The request runs under syncLock with both stores open. Whether it fails or not,
                // the finally clears both caches and closes the stores.
                wma().mediaService.request(uploadAction);
              } catch (Throwable exc2) {
                Application.log(1000, "RESEND UPLOAD In uploadDataChunked exception " + exc2.getMessage());
                et.exc = true;
              } finally {
                wma().formDetailsDataAccess.clearCache();
                wma().jobDataAccess.clearCache();
                wma().formDetailsDataAccess.close();
                wma().jobDataAccess.close();
              }
            }
          } catch (Throwable exc2) {
            Application.log(1000, "RESEND UPLOAD In uploadDataChunked exception 2 " + exc2.getMessage());
            et.exc = true;
          }
        } else {
          Application.log(1000, "UPLOAD In uploadDataChunked Failed due to uploadMesia failure");
          et.exc = true;
        }
      }
    } catch (Exception exc) {
      Application.log(1000, "UPLOAD In uploadDataChunked Exception 3 " + exc.getMessage());
      et.exc = true;
    }
    // isUploading is cleared on every path that gets this far; on failure any dialog is cleared
    // too.
    isUploading = false;
    if (et.exc == true) {
      Application.getDisplayManager().clearDialogue();
    }

    if (!et.exc) {
      return true;
    }
    return false;
  }

  /**
   * Full server sync. Pending non-sync notifications are processed first, then any subform
   * upgrade, then SyncHelper.sync and processSyncResults. A token error is rethrown without
   * touching local data. Any other ApplicationException repairs the failed store, reloads local
   * data without a media purge, ends syncing, shows the main menu and is rethrown. On success,
   * received records may be cleared and stored records sent again, and form audio data is cleaned.
   */
  void performSync(final boolean clearSuspendedRecords) {
    // Starting the sync also cancels any background upload state, through setIsSyncing(true).
    setIsSyncing(true);
    try {

      // Notification errors are ignored so that they never block the sync.
      NonSyncNotifier.getInstance().pullQueueFromPersistence();
      NonSyncNotifier.getInstance().processMessageQueue();
    } catch (Exception e) {

    }
    final SyncHelper syncHelper = new SyncHelper(wma().mediaService, wma().brandingManager, wma().userGroupFormVisibilityDataAccess, wma().formDataAccess, wma().formDetailsDataAccess, wma().jobDataAccess, wma().mediaManager, wma().splashScreenWidth, wma().splashScreenHeight);
    try {
      // Pending subform data is upgraded before the sync reads the stores.
      if (wma().subformPendingFlag) {
        wma().upgradeData();
      }
      // uploadPendingFlag is cleared only after sync returns normally, so a failed sync passes it
      // again next time.
      syncHelper.sync(wma().getMobileUsername(), WorkMobile.getAccessToken(), wma().getGatewayURL(), wma().getMediaDownloadURL(), wma().uploadPendingFlag, clearSuspendedRecords);
      wma().uploadPendingFlag = false;
      processSyncResults(syncHelper, true);

      WorkMobile.attemptGarbageCollection();
    } catch (InvalidAccessTokenException e) {

      throw new ApplicationException(e.getMessage());
    } catch (ApplicationException e) {
      // A message equal to "invalid accesstoken", ignoring case, is treated like an invalid token
      // and rethrown without reloading local data.
      if (e.getMessage().toLowerCase().compareTo("invalid accesstoken") == 0) {
        throw new ApplicationException(e.getMessage());
      } else {

        // Only the store that SyncHelper reports as failed is repaired, before local data is
        // reloaded from it.
        final DataAccess failedDataAccess = syncHelper.getFailedDataAccess();
        if (failedDataAccess != null) {

          wma().repairDataAccess(failedDataAccess);
        }

        try {
          // A failure while reloading is only logged, so the original sync exception is the one
          // rethrown.
          processSyncResults(syncHelper, false);
        } catch (ApplicationException e1) {

          Application.log(900, "Couldn't process saved records after failed sync.", e1);
        }

        setIsSyncing(false);

        wma().showMainMenu();

        throw e;
      }
    }

    // Ending the sync here can schedule the background upload and restarts the notification timer.
    setIsSyncing(false);
    syncHelper.dispose();
    if (wma().useDataSentMethod) {

      Application.getDisplayManager().showBusy(Application.getText("APP_CHECKING_RECEIPT"));
      // Stored records are sent again only when the received records were deleted and some stored
      // records remain; upload errors are ignored.
      if (SentDataManager.getInstance().deleteReceivedRecords()) {
        if (SentDataManager.getInstance().getStoredRecords().size() > 0) {
          Application.getDisplayManager().showBusy(Application.getText("APP_ATTEMPTING_UPLOAD"));
          try {
            SentDataManager.getInstance().uploadStoredRecords();
          } catch (Exception e) {

          }
        }
      }
    }

    // cleanFormAudioData is told whether both the drafts and outbox folders are empty, and it is
    // skipped when either folder is missing.
    if (wma().getDraftsFolder() != null) {
      if (wma().getOutboxFolder() != null) {
        boolean allFoldersEmpty = true;
        if ((!wma().getDraftsFolder().isEmpty() || !wma().getOutboxFolder().isEmpty())) {
          allFoldersEmpty = false;
        }
        Application.getDisplayManager().cleanFormAudioData(allFoldersEmpty);
      }
    }
  }

  /**
   * Uploads the outbox records of auto-upload forms, and only when syncOption is 2. It stops
   * recording, fills in missing document ids, and repeatedly sends the whole current batch through
   * uploadDataChunked. After each batch it saves the uploaded media and rebuilds the list. The
   * loop ends when the list is empty, an upload fails or the upload is cancelled. A failure shows
   * the auto-upload-failed notice later, and uploadTakingPlace is cleared on every way out.
   */
  void runAutoUpload() {
    Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
    wma().autoUploadPending = false;
    Application.getDisplayManager().stopRecording();
    if (WMActionScreenManager.getInstance().syncOption == 2) {
      Vector records = getAutoUploadRecords();
      wma().assignMissingDocumentIds(records);
      Application.getDisplayManager().showBusy(Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
      // Nothing is due, so the upload flag is cleared and the method returns before any network
      // work.
      if (records.size() == 0) {

        uploadTakingPlace = false;
        return;
      }
      final ExceptionTrap et = new ExceptionTrap();
      try {
        // Off the UI thread on the iOS build flag, the thread waits 1.5 seconds before uploading.
        if (!Application.getDisplayManager().isUIThread() && WorkMobile.isCn1IOS) {
          try {
            Thread.sleep(1500L);
          } catch (Exception e) {

          }
        }
        // The cancel flag is reset at the start. A suspended auto save skips the loop entirely but
        // still cleans audio data.
        wma().uploadCancelled = false;
        if (!wma().uploadCancelled && !wma().autoSaveSuspended) {
          final int outbox_size = wma().getOutboxFolder().size();
          wma().deprecatedNoop();
          while ((records.size() != 0)
              && !et.exc
              && !wma().uploadCancelled) {


            // The whole batch goes in one call, with a fixed progress index of 1 and the outbox
            // size as the total. skipFormSave is true, so job records are not saved before
            // sending.
            if (!uploadDataChunked(records, false, false, 1, outbox_size, true)) {

              Application.getDisplayManager().showInformationLater(Application.getText("APP_AUTO_UPLOAD_FAILED"));
              et.exc = true;
              break;
            }



            // uploadedMedia was filled by uploadMediaItems during the call just made, and each
            // entry is saved here so that its uploaded mark persists.
            for (int i = 0; i < uploadedMedia.size(); i++) {
              MediaData md = (MediaData) (uploadedMedia.elementAt(i));
              try {
                wma().mediaManager.saveData(md);
              } catch (Exception e) {

              }
            }

            // The list is rebuilt from the outbox, so records that left it after a successful
            // upload are no longer included.
            Vector resolved_records = getAutoUploadRecords();


            records = resolved_records;
          }
        }
        boolean allFoldersEmpty = true;
        if ((!wma().getDraftsFolder().isEmpty() || !wma().getOutboxFolder().isEmpty())) {
          allFoldersEmpty = false;
        }
        Application.getDisplayManager().cleanFormAudioData(allFoldersEmpty);
      } catch (Exception exc) {

        et.exc = true;
        Application.getDisplayManager().showInformationLater(Application.getText("APP_AUTO_UPLOAD_FAILED"));
      }
    }

    uploadTakingPlace = false;

  }

  /**
   * Shared between uploads: uploadDataChunked clears it at its start, uploadMediaItems adds each
   * item it uploads or finds already uploaded, and the callers save the entries after each
   * successful chunk.
   */
  Vector uploadedMedia = new Vector();


  /**
   * Uploads one batch whose first element must be a top-level form-details or job record; anything
   * else returns false. The steps run in order: save the record, resolve the background sound,
   * link loose media to components, upload media, flag the record as started, send the request,
   * note sent job ids, then move the records to status 8 or purge them on the UI thread.
   * record_index and record_total feed only the progress text, and stopSendOnError goes to
   * uploadMediaItems. The result is true only when every step succeeded.
   */
  boolean uploadDataChunked(Vector records, final boolean stopSendOnError, final boolean allowOffline, final int record_index, final int record_total, final boolean skipFormSave) {
    isUploading = true;
    Application.log(1000, "UPLOAD In uploadDataChunked - uploading has begun");
    uploadedMedia.removeAllElements();
    int singleRecordId = -1;
    boolean singleRecordIdIsForJob = false;
    final Vector formIdsInUpload = new Vector();

    final ExceptionTrap et = new ExceptionTrap();

    try {
      synchronized (wma().syncLock) {
        wma().formDetailsDataAccess.open();
        wma().jobDataAccess.open();

        // The first element decides the single record id and whether it belongs to a job.
        if (records.elementAt(0) instanceof FormDetailsDataObject && !((FormDetailsDataObject) records.elementAt(0)).isSubform()) {
          FormDetailsDataObject fddo = (FormDetailsDataObject) records.elementAt(0);
          // Form records are always saved before upload; job records are saved only when
          // skipFormSave is false.
          wma().formDetailsDataAccess.save(fddo);
          singleRecordId = fddo.getId();
        } else if (records.elementAt(0) instanceof JobDataObject && !((JobDataObject) records.elementAt(0)).isSubform()) {
          JobDataObject jddo = (JobDataObject) records.elementAt(0);
          singleRecordId = jddo.getId();
          if (!skipFormSave) {
            wma().jobDataAccess.save(jddo);
          }

          singleRecordIdIsForJob = true;
        } else {
          wma().formDetailsDataAccess.close();
          wma().jobDataAccess.close();
          return false;
        }

        try {
          wma().formDetailsDataAccess.close();
          wma().jobDataAccess.close();
        } catch (Exception e) {

        }

      }

      // During background state 2 the thread sleeps for 5 seconds. An interrupt there reaches the
      // outer catch and fails the upload.
      if (backgroundUploadSupported) {
        if (backgroundUploadingNow) {
          if (backgroundUploadingState == 2) {
            Thread.sleep(5000);
          }
        }
      }

      wma().mediaService.setMediaUploadURL(wma().getMediaUploadURL());

      // If record_index is 3 and record_total is 10, the upload message is followed by "3 of 10".
      // The text is skipped during background state 2.
      if (backgroundUploadingState != 2) {
        Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_UPLOAD") + " " + record_index + " of " + record_total);
      }

      wma().mediaService.setURL(wma().getGatewayURL());



      final UploadAction uploadAction = new UploadAction(wma().getMobileUsername(), records, singleRecordId, singleRecordIdIsForJob);



      final Vector recordsToUpload = uploadAction.getUserFormRecordList();


      String selectedBackgroundSoundMUID = null;
      String extraAudioZipFileName = null;


      // The background sound is resolved in the same way as in resendItem: the zip is built, and
      // then the sound id is found through the stored job or the rebuilt form.
      for (int i = 0; i < recordsToUpload.size() && !et.exc; i++) {
        UserFormRecord f = (UserFormRecord) recordsToUpload.elementAt(i);



        String backgroundSoundMuid = f.getFormBackgroundSoundId();




        if (backgroundSoundMuid != null && backgroundSoundMuid.length() > 0) {


          if (backgroundUploadingState != 2) {

            Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_BUILDING_ZIP"));
          }

          extraAudioZipFileName = Application.getDisplayManager().getAudioZip(backgroundSoundMuid);

          if (extraAudioZipFileName != null) {
            try {
              selectedBackgroundSoundMUID = null;
              if (f instanceof JobDataObject) {

                synchronized (wma().syncLock) {

                  wma().jobDataAccess = (JobDataAccess) JobDataAccess.get();
                  wma().jobDataAccess.open();
                  // The stored copy of the job supplies the component values used for the position
                  // match below.
                  Hashtable componentValuesLookup = ((JobDataObject) wma().jobDataAccess.retrieve(f.getId())).getComponentValuesLookup();

                  // the key at the position of the background sound value is the sound's id
                  int backgroundSoundIndex = -1;
                  int index = 0;
                  for (Enumeration e = componentValuesLookup.elements(); e.hasMoreElements(); index++) {
                    Object obj = e.nextElement();
                    if (obj instanceof JobComponent && ((JobComponent) obj).getValue().compareTo(BackgroundSoundModel.BACKGROUND_SOUND_MODEL_DATA) == 0) {
                      backgroundSoundIndex = index;
                    }
                  }

                  if (backgroundSoundIndex != -1) {
                    index = 0;
                    for (Enumeration e = componentValuesLookup.keys(); e.hasMoreElements(); index++) {
                      Object key = e.nextElement();
                      if (index == backgroundSoundIndex) {
                        String bgmuid = (String) key;
                        uploadAction.setBackgroundSoundId(bgmuid);
                        uploadAction.setZipFileName(extraAudioZipFileName);
                        selectedBackgroundSoundMUID = bgmuid;
                      }
                    }
                  }
                  wma().jobDataAccess.close();
                }

              } else {
                DataObject value2;

                synchronized (wma().syncLock) {


                  wma().formDataAccess = (FormDataAccess) FormDataAccess.get();

                  wma().formDataAccess.open();

                  value2 = wma().formDataAccess.retrieve(f.getFormId());

                  wma().formDataAccess.close();
                }

                FormBuilder formBuilder = new FormBuilder();
                Hashtable componentValuesLookup = f.getComponentValuesLookup();

                if (value2 != null && value2 instanceof FormDataObject) {
                  Form record = ((FormDataObject) value2).createForm(formBuilder);
                  record.populateDataMinimumForCopy(componentValuesLookup, false);
                  for (Enumeration e = record.components(); e.hasMoreElements(); ) {
                    Object obj = e.nextElement();

                    if (obj instanceof BackgroundSoundModel && ((BackgroundSoundModel) obj).getMuid().length() > 0) {
                      selectedBackgroundSoundMUID = ((BackgroundSoundModel) obj).getId();
                      uploadAction.setBackgroundSoundId(selectedBackgroundSoundMUID);
                      uploadAction.setZipFileName(extraAudioZipFileName);
                    }
                  }
                }
              }
            } catch (Throwable thr) {
              et.exc = true;
            }


          } else {
            et.exc = true;
          }
        }
      }


      if (!et.exc) {
        Application.log(1000, "about to upload some media");

        // The media ids are collected after the sound is resolved, because the selected sound id
        // is passed in.
        Vector mediaMuids = wma().getMediaDataForUpload(recordsToUpload, selectedBackgroundSoundMUID);

        // media stored under a numeric id without a form field gets linked to the component that references it
        for (int j = 0; j < mediaMuids.size(); j++) {
          String muid = mediaMuids.elementAt(j).toString();
          // An id is treated as numeric only if every character is a digit, so "12345" passes and
          // "a1b2" does not.
          boolean allDigits = true;
          for (int k = 0; k < muid.length(); k++) {
            char ch = muid.charAt(k);
            if (ch < '0' || ch > '9') {
              allDigits = false;
            }
          }

          MediaData mediaData;
          // Only numeric ids whose media entry exists and has field id -1 are linked; all other
          // ids go straight to upload.
          if (allDigits && (mediaData = wma().mediaManager.getData(muid)) != null && mediaData.getFormFieldId() == -1) {
            for (int r = 0; r < recordsToUpload.size(); r++) {
              UserFormRecord record = (UserFormRecord) recordsToUpload.elementAt(r);

              if (record instanceof FormDetailsDataObject) {
                FormDetailsDataObject fdo = (FormDetailsDataObject) record;
                // For each form record, the form is rebuilt with its values. The first
                // MediaProducerComponent holding this id gets it linked: the media gets the
                // component's field id and is saved without new binary data, the component's muid
                // becomes the media file name, and the record is written back to the store.
                Form form = wma().getFormManager().createFormFromId(fdo.getFormId());
                form.populateDataMinimumForCopy(fdo.getComponentValuesLookup(), false);
                for (int n = 0; n < form.getComponentVector().size(); n++) {
                  Object obj = form.getComponentVector().elementAt(n);
                  if (obj instanceof MediaProducerComponent) {
                    MediaComponent component = (MediaProducerComponent) obj;
                    String componentMuid = component.getMuid();
                    if (componentMuid != null && componentMuid.compareTo(muid) == 0) {
                      mediaData.setFormFieldId(component.getIdInt());
                      wma().mediaManager.saveNoNewBinaryData(mediaData);
                      component.setMuid(mediaData.getFilename());
                      try {
                        wma().getFormDetailsDataAccess().open();
                      } catch (Exception ex) {

                      }
                      fdo.updateComponentValues(form);
                      wma().getFormDetailsDataAccess().save(fdo);
                      try {
                        wma().getFormDetailsDataAccess().close();
                      } catch (Exception ex) {

                      }
                      break;
                    }
                  }
                }
              } else if (record instanceof JobDataObject) {
                JobDataObject jdo = (JobDataObject) record;
                for (Enumeration e = jdo.getComponentValuesLookup().elements(); e.hasMoreElements(); ) {
                  Object obj = e.nextElement();
                  if (obj instanceof JobComponent) {
                    JobComponent component = (JobComponent) obj;
                    if (component.getValue().compareTo(muid) == 0) {
                      mediaData.setFormFieldId(component.getIdInt());
                      wma().mediaManager.saveNoNewBinaryData(mediaData);
                      component.setValue(mediaData.getFilename());
                      try {
                        wma().getJobDataAccess().open();
                      } catch (Exception ex) {

                      }
                      wma().jobDataAccess.save(jdo);
                      try {
                        wma().getJobDataAccess().close();
                      } catch (Exception ex) {

                      }
                      break;
                    }
                  }
                }
              }
            }
          }
        }

        // The ids list still holds the ids as they were collected; linking changed only the media
        // entries and the record values.
        boolean mediaUploaded = uploadMediaItems(mediaMuids, selectedBackgroundSoundMUID, extraAudioZipFileName, stopSendOnError);
        Application.log(1000, "UPLOAD returned from uploadMedia with " + mediaUploaded);
        if (mediaUploaded) {
          Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_UPLOAD"));
          uploadAction.setAccessToken(WorkMobile.getAccessToken());

          // Just before the request, the first record is flagged as upload-started. For a job with
          // skipFormSave set, the flag is kept in memory only and not saved.
          synchronized (wma().syncLock) {
            wma().formDetailsDataAccess.open();
            wma().jobDataAccess.open();

            if (records.elementAt(0) instanceof FormDetailsDataObject && !((FormDetailsDataObject) records.elementAt(0)).isSubform()) {
              FormDetailsDataObject fddo = (FormDetailsDataObject) records.elementAt(0);
              fddo.setUploadStarted(true);
              wma().formDetailsDataAccess.save(fddo);
              singleRecordId = fddo.getId();
            } else if (records.elementAt(0) instanceof JobDataObject && !((JobDataObject) records.elementAt(0)).isSubform()) {
              JobDataObject jddo = (JobDataObject) records.elementAt(0);
              singleRecordId = jddo.getId();
              jddo.setUploadStarted(true);
              if (!skipFormSave) {
                wma().jobDataAccess.save(jddo);
              }
            } else {
              wma().formDetailsDataAccess.close();
              wma().jobDataAccess.close();
              return false;
            }
            try {
              wma().formDetailsDataAccess.close();
              wma().jobDataAccess.close();
            } catch (Exception e) {
              Application.log(1000, "We got an exception (1) - " + e.getMessage());
            }

          }

          try {
            synchronized (wma().syncLock) {
              wma().formDetailsDataAccess.open();
              wma().jobDataAccess.open();

              try {
                // After a successful request, every job in the action's record list is recorded
                // with SentDataManager by its job id.
                wma().mediaService.request(uploadAction);

                for (int i = 0; i < uploadAction.getUserFormRecordList().size(); i++) {
                  if (uploadAction.getUserFormRecordList().elementAt(i) instanceof JobDataObject) {
                    JobDataObject jdo = (JobDataObject) uploadAction.getUserFormRecordList().elementAt(i);
                    SentDataManager.getInstance().addToSentJobIds("" + jdo.getJobId());
                  }
                }
              } catch (Throwable exc2) {
                Application.log(1000, "UPLOAD In uploadDataChunked exception " + exc2.getMessage());
                et.exc = true;
              } finally {
                wma().formDetailsDataAccess.clearCache();
                wma().jobDataAccess.clearCache();
                wma().formDetailsDataAccess.close();
                wma().jobDataAccess.close();
              }
            }
          } catch (Throwable exc2) {
            // A failure with a message is shown to the user even during background state 2.
            if (exc2.getMessage() != null && exc2.getMessage().length() > 0) {
              Application.getDisplayManager().showInformation(exc2.getMessage());
            }
            Application.log(1000, "UPLOAD In uploadDataChunked exception 2 " + exc2.getMessage());
            et.exc = true;
          }
        } else {
          Application.log(1000, "UPLOAD In uploadDataChunked Failed due to uploadMesia failure");
          et.exc = true;
        }
      }

      // After success, the records move to status 8 or are purged. This changes folders, so it
      // runs on the UI thread.
      if (!et.exc) {


        Runnable r = new Runnable() {
          public void run() {

            // When a sent folder is supported, form records in status 2 and every job record are
            // taken out of their folder, saved with status 8 and filed again.
            if (WorkMobile.sentFolderSupported()) {
              try {
                wma().formDetailsDataAccess.open();
              } catch (Exception e) {

              }
              try {
                wma().jobDataAccess.open();
              } catch (Exception e) {

              }

              for (int i = 0; i < recordsToUpload.size(); i++) {
                UserFormRecord udo = (UserFormRecord) recordsToUpload.elementAt(i);


                if (udo instanceof FormDetailsDataObject) {
                  if (udo.getRecordStatus() == 2) {

                    FormDetailsDataObject fdo = (FormDetailsDataObject) udo;
                    try {
                      wma().removeSavedRecordFromFolder(fdo);
                      fdo.setRecordStatus(8);
                      wma().formDetailsDataAccess.save(fdo);
                      wma().addRecordToFolder(fdo);
                    } catch (Exception e) {

                    }
                  }
                } else if (udo instanceof JobDataObject) {

                  JobDataObject jdo = (JobDataObject) udo;
                  try {
                    wma().removeSavedRecordFromFolder(jdo);
                    jdo.setRecordStatus(8);
                    wma().jobDataAccess.save(jdo);
                    wma().addRecordToFolder(jdo);
                  } catch (Exception e) {

                  }
                }
              }

              try {
                wma().formDetailsDataAccess.close();
              } catch (Exception e) {

              }
              try {
                wma().jobDataAccess.close();
              } catch (Exception e) {

              }

            } else {
              // Otherwise the records are purged, but under the data-sent method only after
              // SentDataManager accepts them; if it refuses, they stay where they are.
              if (!wma().useDataSentMethod || SentDataManager.getInstance().addSentRecords(recordsToUpload)) {
                wma().purgeUserFormRecords(recordsToUpload.elements(), true);
              }
            }
          }
        };

        // On the UI thread the task runs directly; any other thread hands it to the UI queue and
        // waits until it finishes.
        if (Application.getDisplayManager().isUIThread()) {
          r.run();
        } else {
          Application.getDisplayManager().runUITaskBlocking(r);
        }
      }
    } catch (Exception exc) {
      Application.log(1000, "UPLOAD In uploadDataChunked Exception 3 " + exc.getMessage());
      et.exc = true;
    }
    // isUploading is cleared on every path that gets this far, whether the upload succeeded or
    // failed.
    isUploading = false;

    if (!et.exc) {
      if (!wma().useDataSentMethod) {
        for (int i = 0; i < formIdsInUpload.size(); i++) {
          Application.getDisplayManager().removeEntriesAndFilesForForm((String) formIdsInUpload.elementAt(i));
        }
      }
      // Uploaded media entries are purged only when there is no sent folder and no sent items;
      // otherwise they are kept.
      if (!WorkMobile.sentFolderSupported() && !WorkMobile.sentItemsPresent()) {


        for (int i = 0; i < uploadedMedia.size(); i++) {
          MediaData md = (MediaData) (uploadedMedia.elementAt(i));

          if (md.getUploaded()) {
            try {
              wma().mediaManager.purgeData(md.getMuid());
            } catch (Exception e) {

            }
          }
        }
      }
      if (et.exc == true) {
        Application.getDisplayManager().clearDialogue();
      }

      return true;
    }
    return false;
  }

  /**
   * The foreground form of the outbox upload: it starts syncing and asks the user to decide when
   * there is no network.
   */
  boolean uploadOutbox() {
    return uploadOutboxChecked(false);
  }

  /**
   * Position in the outbox for the current run and the number of failed records; both are reset at
   * the start of each run.
   */
  int uploadIndex = 0;
  int failureCount = 0;

  /**
   * Uploads the outbox one record at a time. The index stays the same after a success and moves on
   * after a failure. More than 39 failures, or an index past the outbox count, sets the failure
   * flag and shows an unable-to-upload message unless the state is 2. Afterwards syncing ends, a
   * failure notice is shown if any record failed, and files may be cleaned. The value returned is
   * the result of the last record tried only.
   */
  boolean uploadOutboxChecked(boolean checkConnection) {

    boolean networkAvailable = Application.getDisplayManager().isNetworkAvailable();
    boolean uploadOK = true;
    final ExceptionTrap et = new ExceptionTrap();
    // With checkConnection true (a background upload), no network returns false without a prompt.
    // Without a network and with checkConnection false, the user chooses whether to try anyway.
    if (!networkAvailable && !checkConnection) {

      // A local holder is used because the anonymous listener can only capture final locals, while
      // the result fields must change.
      class DialogComplete {
        public boolean completed = false;
        boolean confirmed = false;
      }
      final DialogComplete dialogComplete = new DialogComplete();
      final UserActionListener uListener = new UserActionListener() {
        public boolean isBusy() {
          return false;
        }

        public void userAction(final UserAction userAction, final UserActionSource userActionSource) {
          if (userAction == DisplayManager.CONFIRMATION_OK) {
            Application.getDisplayManager().clearDialogue();
            dialogComplete.confirmed = true;
            dialogComplete.completed = true;
          } else if (userAction == DisplayManager.CONFIRMATION_CANCEL) {
            Application.getDisplayManager().clearDialogue();
            dialogComplete.confirmed = false;
            dialogComplete.completed = true;
          }
        }
      };
      Application.getDisplayManager().showPrompt("You appear to have no network connection. Try anyway or quit upload for now?", "Try", "quit upload", uListener);
      // The calling thread waits here, checking once a second, until the user picks either button.
      while (dialogComplete.completed == false) {
        try {
          Thread.sleep(1000);
        } catch (Exception e) {

        }
      }

      if (!dialogComplete.confirmed) {

        return false;
      }
    } else if (!networkAvailable && checkConnection) {
      return false;
    }

    // The index starts at -1 and is raised before the first read, so the first record read is at
    // position 0.
    uploadIndex = -1;
    failureCount = 0;

    Application.log(1000, "UPLOAD Starting outbox upload");

    // A background run (checkConnection true) does not start syncing, so it leaves
    // backgroundUploadingState as it is.
    if (!checkConnection) {
      setIsSyncing(true);
    }
    uploadTakingPlace = true;
    wma().uploadCancelled = false;

    try {

      NonSyncNotifier.getInstance().pullQueueFromPersistence();
      NonSyncNotifier.getInstance().processMessageQueue();
    } catch (Exception e) {

    }

    boolean uploadSuspended = false;


    if (!wma().uploadCancelled) {


      if (backgroundUploadSupported) {
        if (backgroundUploadingNow) {
          if (backgroundUploadingState == 2) {
            Thread.yield();
          }
        }
      }
      uploadIndex++;

      Vector records = getOutboxRecordsFrom(uploadIndex);
      Application.log(1000, "UPLOAD Starting got record form outbox " + uploadIndex);

      wma().assignMissingDocumentIds(records);


      if (backgroundUploadSupported) {
        if (backgroundUploadingNow) {
          if (backgroundUploadingState == 2) {
            Thread.yield();
          }
        }
      }

      final int outbox_size = wma().getOutboxFolder().size();

      synchronized (wma().syncLock) {
        wma().deprecatedNoop();
      }
      // count is raised before each call, so the progress index passed is 1, 2, 3 and so on.
      int count = 1;
      while ((records.size() != 0)
          && !et.exc
          && !wma().uploadCancelled) {


        WorkMobile.attemptGarbageCollection();

        if (backgroundUploadSupported) {
          if (backgroundUploadingNow) {
            if (backgroundUploadingState == 2) {
              Thread.yield();
            }
          }
        }
        Application.log(1000, "UPLOAD Calling uploadDataChunked");
        count++;
        uploadOK = uploadDataChunked(records, false, true, count - 1, outbox_size, false);

        Application.log(1000, "UPLOAD Returned from uploadDataChunked with " + uploadOK);

        WorkMobile.attemptGarbageCollection();

        // After a success the same index is read again; the entry now there is whatever the outbox
        // holds at that position once the uploaded record was moved or purged.
        if (uploadOK) {
          for (int i = 0; i < uploadedMedia.size(); i++) {
            MediaData md = (MediaData) (uploadedMedia.elementAt(i));
            try {
              wma().mediaManager.saveNoNewBinaryData(md);
            } catch (Exception e) {

            }
          }
          records.removeAllElements();
          WorkMobile.attemptGarbageCollection();
          records = getOutboxRecordsFrom(uploadIndex);
          wma().assignMissingDocumentIds(records);
          if (backgroundUploadSupported) {
            if (backgroundUploadingNow) {
              if (backgroundUploadingState == 2) {
                // During background state 2, the main menu or the open outbox list is redrawn
                // after each uploaded record.
                if (Application.getDisplayManager().getScreen() != null && Application.getDisplayManager().getScreen() instanceof MainMenuScreen) {
                  wma().showMainMenu();
                } else if (Application.getDisplayManager().getScreen() != null && Application.getDisplayManager().getScreen() instanceof ItemListScreen && outboxOpened) {
                  wma().showOutboxScreen();
                }
                Thread.yield();
              }
            }
          }
        } else {

          Application.log(1000, "UPLOAD returned error from uploadDataChunked");
          failureCount++;
          // Outbox [A, B] with both failing: A fails and the index goes to 1 to fetch B; B fails
          // and the index goes to 2, which gives an empty list and ends the loop. Giving up
          // happens only after 40 failures or once the index passes the bound.
          if (failureCount < 40) {
            if (uploadIndex <= getAllOutboxRecords().size()) {
              records.removeAllElements();
              WorkMobile.attemptGarbageCollection();
              uploadIndex++;
              Application.log(1000, "UPLOAD About to try and get another record after a fail " + uploadIndex);
              records = getOutboxRecordsFrom(uploadIndex);
              Application.log(1000, "UPLOAD Got more record(s) from outbox " + records.size());
              wma().assignMissingDocumentIds(records);
              continue;
            }
          }
          Application.log(1000, "UPLOAD Giving Up");
          et.exc = true;
          Application.getDisplayManager().clearBusyDialogue();

          if (backgroundUploadingState != 2) {
            Application.getDisplayManager().showInformation(Application.getText("COMMON_UPLOAD_UNABLE"));
          }
          // Marks the run as given up, so form audio data is not cleaned afterwards.
          uploadSuspended = true;
        }
      }
    }
    // Ending the sync here also clears uploadTakingPlace and can schedule the background upload,
    // even after a background run.
    setIsSyncing(false);
    // The failure notice is shown whenever any record failed, including during background runs.
    if (failureCount > 0) {
      Application.getDisplayManager().showInformation("Failed to upload an item from outbox");
    }
    if (!wma().useDataSentMethod) {


      // Cleaning is skipped after giving up or during background state 2. Files are deleted only
      // when the last record uploaded, so if A failed and then B succeeded, files are still
      // deleted.
      if (!uploadSuspended && backgroundUploadingState != 2) {
        synchronized (wma().syncLock) {
          boolean allFoldersEmpty = true;
          if ((!wma().getDraftsFolder().isEmpty() || !wma().getOutboxFolder().isEmpty())) {
            allFoldersEmpty = false;
          }
          Application.getDisplayManager().cleanFormAudioData(allFoldersEmpty);
        }
      }
      if (uploadOK) {
        Application.getDisplayManager().deleteFiles();
      }
    }
    uploadTakingPlace = false;
    return uploadOK;
  }

  public void setHaveChangedFormDefinitions(final boolean b) {
  }

  /**
   * Uploads each media id and returns false if any access or IO failure was recorded. It first
   * scans for items of media type 6; if there are any on a connection that is not fast, it shows a
   * notice and returns false before uploading. The background-sound marker uploads the audio zip,
   * old-format signatures are skipped, and other items upload unless already uploaded. Missing
   * media is only logged, a store failure also purges the entry, and any other throwable becomes
   * an ApplicationException.
   */
  public boolean uploadMediaItems(Vector mediaMuids, String backgroundSoundMUID, String zipFileName, boolean stopSendOnError) {



    Application.log(800, "Entered uploadMediaItems");


    boolean foundVideoItem = false;

    try {
      Enumeration mediaMuidsAfter = mediaMuids.elements();
      while (mediaMuidsAfter.hasMoreElements()) {
        String muid = (String) mediaMuidsAfter.nextElement();
        MediaData md = wma().mediaManager.getData(muid);
        if (md.getMediaType() == 6) {
          foundVideoItem = true;
        }
      }

      if (foundVideoItem) {
        Application.log(800, "uploadMediaItems - video found");
        if (!Application.getHost().isFastConnection()) {
          Application.getDisplayManager().showInformation(Application.getText("APP_SLOW_CONNECTION"));
          return false;
        }
      }
    } catch (Exception e) {
      // Errors in the pre-scan are only logged, and uploading carries on.
      Application.log(800, "uploadMediaItems : - video", e);
    }

    Exception exceptionToThrow = null;
    oldSchoolSignatureFound = false;
    // The image number advances for every item, sound and video included, but not for skipped
    // signatures. For [image, video, image] the messages are image 1, "Uploading Video 1", then
    // image 3.
    int imageCounter = 1;
    int videoCounter = 0;
    Enumeration mediaMuidsEnum = mediaMuids.elements();
    while (mediaMuidsEnum.hasMoreElements()) {
      String muid = (String) mediaMuidsEnum.nextElement();
      try {

        if (muid.compareTo(BackgroundSoundModel.BACKGROUND_SOUND_MODEL_DATA) == 0) {
          Application.log(1000, "BG Audio detected ");
          if (backgroundSoundMUID != null) {
            Application.log(1000, "BG Audio 2");


            if (WorkMobile.isCn1IOS) {
              try {
                // On iOS only the part after the last '/' is kept, so "a/b/c.zip" becomes "c.zip".
                if (zipFileName.lastIndexOf('/') != -1) {
                  zipFileName = zipFileName.substring(zipFileName.lastIndexOf('/') + 1);
                }
              } catch (Exception e) {
                Application.log(800, "BG Audio exe getting filename");
              }
            }



            MediaData md = new MediaData(zipFileName);

            md.setMediaType(8);
            md.setMimeType("application/zip");

            md.setFilename(zipFileName);
            // The sound id must be numeric. Otherwise parseInt throws, which reaches the general
            // catch and aborts the upload.
            md.setFormFieldId(Integer.parseInt(backgroundSoundMUID));
            md.setRevisionNumber(0);

            md.setData(null);


            if (backgroundUploadingState != 2) {


              Application.getDisplayManager().updateCurrentBusyMessage(Application.getText("APP_SYNC_PROGRESS_UPLOAD_AUDIO"));
            }
            Application.log(1000, "BG AUDIO ABOUT TO upload it");
            wma().mediaService.uploadMedia(md, null);
          }
        } else {


          // Ids containing a comma, a colon and a semicolon are skipped. The continue also skips
          // the image counter and the stop check.
          if (muid.indexOf(",") != -1 && muid.indexOf(":") != -1 && muid.indexOf(";") != -1) {
            oldSchoolSignatureFound = true;
            Application.log(800, "uploadMediaItems - siganture appears to be a pre jpg type");
            continue;
          }

          MediaData md = wma().mediaManager.getData(muid);
          DisplayManager dm = Application.getDisplayManager();
          boolean isVideo = false;
          if (md.getMediaType() == 6) {
            isVideo = true;
            videoCounter++;
          }
          String busyMessageText = null;
          if (backgroundUploadingState != 2) {


            if (isVideo) {
              busyMessageText = "Uploading Video " + videoCounter;
            } else {
              busyMessageText = TextHelper.formatMessage(Application.getText("APP_SYNC_PROGRESS_UPLOAD_MEDIA"), new String[]{Integer.toString(imageCounter)});
            }
            dm.updateCurrentBusyMessage(busyMessageText);
          }
          // Items already marked as uploaded are sent again while the main menu is in the sent
          // folder.
          if (!md.getUploaded() || MainMenuScreen.inSentFolder()) {
            Application.log(800, "uploadMediaItems - calling media service to upload : " + md.getMuid());
            Application.log(800, "uploadMediaItems - Size of data to upload is" + md.getData().length);

            if (busyMessageText == null) {
              wma().mediaService.uploadMedia(md, null);
            } else {

              // The lambda can only capture effectively final locals, so the mutable progress
              // state lives in this small holder.
              class AtomicValues {
                boolean busyShown;
                int lastPercent;
              }

              final AtomicValues atomicValues = new AtomicValues();
              final String progressMessage = busyMessageText;
              // Progress updates are shown only when the rounded percent changes: 512 of 2048
              // bytes shows " (25%)". Once all bytes are written, " (Processing)" appears and
              // later calls are ignored. A total of 0 with 0 bytes written goes straight to
              // processing. Locale.UK keeps the number format fixed.
              wma().mediaService.uploadMedia(md, (bytesWritten, totalBytes) -> {
                if (atomicValues.busyShown) {
                  return;
                }
                String updatedMessage;
                if (bytesWritten == totalBytes) {
                  atomicValues.busyShown = true;
                  updatedMessage = progressMessage + " (Processing)";
                } else {
                  final double progress = (double) bytesWritten / (double) totalBytes;
                  int progressPercent = (int) Math.round(progress * 100);
                  if (atomicValues.lastPercent == progressPercent) {
                    return;
                  }
                  atomicValues.lastPercent = progressPercent;
                  updatedMessage = String.format(Locale.UK, "%s (%s%%)", progressMessage, progressPercent);
                }
                dm.updateCurrentBusyMessage(updatedMessage);
              });
            }
            Application.log(800, "uploadMediaItems - calling media service have uploaded : " + md.getMuid());

            // The uploaded mark is saved so that later runs skip the item unless the sent folder
            // is open.
            md.setUploaded(true);
            wma().mediaManager.saveData(md);
            uploadedMedia.addElement(md);
          } else {
            Application.log(800, "uploadMediaItems Media item " + md.getMuid() + " is marked as already uploaded");
            uploadedMedia.addElement(md);
          }
        }
      } catch (NoSuchElementException ex) {
        // A missing media entry is logged but does not count as a failure, so the record can still
        // be sent.
        Application.log(900, "Outbox item references missing MediaData, MUID=\"" + muid + "\". This may be due to previous sync failure.", ex);
      } catch (DataAccessException ex) {
        Application.log(900, "Unable to access MediaData referenced by Outbox item, MUID=\"" + muid + "\".", ex);

        // Only the first failure is kept; the entry that could not be read is then purged.
        if (exceptionToThrow == null) {
          exceptionToThrow = ex;
        }

        try {
          Application.log(800, "uploadMediaItems - we could not access item " + muid + " on the device to upload it");
          wma().mediaManager.purgeData(muid);
        } catch (DataAccessException ex2) {
          Application.log(900, "There was a problem purging media data, MUID=\"" + muid + "\".", ex);
        }
      } catch (IOException ex) {
        Application.log(900, "Failed to upload MediaData, MUID=\"" + muid + "\".", ex);

        if (exceptionToThrow == null) {
          exceptionToThrow = ex;
        }
      } catch (Throwable thr) {
        // Any other throwable ends the whole method at once; the caller's catch turns it into a
        // failed upload.
        Application.log(900, "GENERAL EXCEPTION UPLOADING MEDIA=\"" + muid + "GENERAL EXCEPTION UPLOADING MEDIA=\"" + muid, thr);

        throw new ApplicationException("GENERAL EXCEPTION UPLOADING MEDIA=\"" + muid + "\".", thr);
      }
      // With stopSendOnError, the loop stops at the first recorded failure instead of trying the
      // remaining items.
      if (stopSendOnError && exceptionToThrow != null) {
        break;
      }
      imageCounter++;
    }
    if (exceptionToThrow != null) {
      return false;
    }
    return true;
  }

  /**
   * The application is looked up only once and cached in workMobile for later calls.
   */
  public WorkMobile wma() {
    if (workMobile == null) {
      workMobile = WorkMobile.getApplication();
    }
    return workMobile;
  }

  /**
   * A mutable failure flag shared by the nested blocks of an upload, because a local boolean
   * cannot be changed from inside the anonymous classes and lambdas.
   */
  class ExceptionTrap {
    public boolean exc;
    public String exceptionMessage;
  }


}
