/*
 * Holds a folder of saved form records and job records, each indexed by id in its own table and
 * all kept together in one list that the UI addresses by position. The add method replaces any
 * record with the same id and kind, then places it in the list using the optional comparator, or
 * at the end when there is none. The selection methods take vectors of Integer positions into that
 * list. deleteSelection resolves those positions to records first, then purges the forms with
 * their media, then the autosaved jobs, and finally the subform records. Every removal updates
 * both the table and the list so the two stay in step.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.PhotoModel;
import uk.co.dralaza.mobile.components.VideoModel;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.utils.Collections;

public final class FormRecordFolder
{
  /**
   * Form records keyed by Integer id. They are kept apart from jobs, so a form and a job may share
   * an id.
   */
  private Hashtable formRecordLookup = new Hashtable();
  private Hashtable jobRecordLookup = new Hashtable();
  /**
   * All records from both tables in display order; positions in this list are the indexes used by
   * the selection methods and getByIndex.
   */
  private Vector recordsSorted = new Vector();
  private final WorkMobile wmInstance;
  /**
   * May be null, in which case records keep insertion order and isOrdered returns false.
   */
  private final Collections.Comparator orderComparator;

  public FormRecordFolder(WorkMobile wmInstance,
                          Collections.Comparator orderComparator)
  {
    super();
    this.wmInstance = wmInstance;
    this.orderComparator = orderComparator;
  }

  /**
   * Stores a form or a job, replacing any earlier record of the same kind and id; any other record
   * type is rejected with IllegalArgumentException.
   */
  public void add(UserFormRecord record)
  {
    Hashtable lookup;
    Integer recordIDInteger = new Integer(record.getId());

    if (record instanceof FormDetailsDataObject) {
      // The old record with this id is dropped from the list before its lookup entry is
      // overwritten; otherwise it would linger in the list where no id lookup could reach it.
      recordsSorted.removeElement(formRecordLookup.get(recordIDInteger));
      lookup = formRecordLookup;
    } else if (record instanceof JobDataObject) {
      recordsSorted.removeElement(jobRecordLookup.get(recordIDInteger));
      lookup = jobRecordLookup;
    } else {
      throw new IllegalArgumentException("Only supports forms and jobs");
    }

    lookup.put(recordIDInteger, record);

    // The default position is the end, used when there is no comparator, when the list is empty,
    // or when the new record sorts after all others.
    int insertAt = recordsSorted.size();

    if (orderComparator != null && recordsSorted.size() > 0) {
      int index = 0;

      // Insert before the first record that does not sort before the new one.
      for (Enumeration e = recordsSorted.elements(); e.hasMoreElements();
           index++) {
        UserFormRecord current = (UserFormRecord) e.nextElement();
        // On a tie the new record goes before existing equal ones. Example: keys [1, 3] and a new
        // key 2: the compare with 1 is positive and with 3 is not, so insertAt is 1, giving [1, 2,
        // 3].
        if (orderComparator.compare(record, current) <= 0) {
          insertAt = index;
          break;
        }
      }
    }

    recordsSorted.insertElementAt(record, insertAt);
  }

  /**
   * Checks if the specified indexes of records include any form which is
   * set to upload automatically.
   *
   * @param indexes the indexes to check in the vector of records
   * @param includeAutosave whether autosaved records are considered
   *
   * @return true if any of the record indexes are auto upload forms
   */
  public boolean checkSelectionIncludesAutoUploadForm(Vector indexes,
    boolean includeAutosave)
  {
    for (Enumeration e = indexes.elements(); e.hasMoreElements();) {
      int index = ((Integer) e.nextElement()).intValue();
      UserFormRecord record = (UserFormRecord) recordsSorted.elementAt(index);

      // Returns on the first match. Autosaved forms are skipped unless includeAutosave is set, and
      // jobs never match.
      if (record instanceof FormDetailsDataObject
          && (includeAutosave || !record.isAutosave())
          && wmInstance.getFormManager().isFormAutoUpload(record.getFormId())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks if the specified indexes of records include any jobs.
   *
   * @param indexes the indexes to check in the vector of records
   * @param includeAutosave whether autosaved records are considered
   *
   * @return true if any of the record indexes are jobs
   */
  public boolean checkSelectionIncludesJob(Vector indexes,
    boolean includeAutosave)
  {
    for (Enumeration e = indexes.elements(); e.hasMoreElements();) {
      int index = ((Integer) e.nextElement()).intValue();
      UserFormRecord record = (UserFormRecord) recordsSorted.elementAt(index);

      if (record instanceof JobDataObject
          && (includeAutosave || !record.isAutosave())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks if the specified indexes of records include a logon form.
   *
   * @return true if any of the record indexes are logon forms
   */
  public boolean checkSelectionIncludesLogonForm(Vector indexes,
    boolean includeAutosave)
  {
    for (Enumeration e = indexes.elements(); e.hasMoreElements();) {
      int index = ((Integer) e.nextElement()).intValue();
      UserFormRecord record = (UserFormRecord) recordsSorted.elementAt(index);

      // The cast is reached only after the instanceof test has passed.
      if (record instanceof FormDetailsDataObject
          && (includeAutosave || !record.isAutosave())
          && ((FormDetailsDataObject) record).isLogonForm()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Empties both tables and the list together so that no lookup entry outlives its list entry.
   */
  public void clear()
  {
    formRecordLookup.clear();
    jobRecordLookup.clear();
    recordsSorted.removeAllElements();
  }

  public boolean containsFormWithId(int id)
  {
    // The int id is boxed to an Integer key, matching the keys stored by add.
    return formRecordLookup.containsKey(id);
  }

  public boolean containsJobWithId(int id)
  {
    return jobRecordLookup.containsKey(id);
  }

  /**
   * Delete the details which correspond to the folder items specified by the
   * supplied set of indexes into the container's array of children.
   *
   * @param indexes the indexes to delete
   *
   * @exception ApplicationException
   */
  public void deleteSelection(Vector indexes)
  {
    // First separate out jobs from forms
    Vector formsToDelete = new Vector();
    Vector jobsToDelete = new Vector();

    // Positions are turned into records before anything is removed, so the removals below cannot
    // shift positions that are still to be read.
    for (Enumeration e = indexes.elements(); e.hasMoreElements();) {
      int index = ((Integer) e.nextElement()).intValue();
      Object obj = recordsSorted.elementAt(index);

      if (obj instanceof JobDataObject) {
        JobDataObject job = (JobDataObject) obj;

        // Only autosaved jobs are deleted; other jobs are logged and left in the folder.
        if (job.isAutosave()) {
          jobsToDelete.addElement(obj);
        } else {
          Application.log(1000, "Can't delete job at " + index,
                          null);
        }
      } else {
        // Anything that is not a job is treated as a form here.
        formsToDelete.addElement(obj);
      }
    }

    if (formsToDelete.size() > 0) {
      int k = 0;

      // Delete forms.
      FormDetailsDataAccess form_da = (FormDetailsDataAccess) FormDetailsDataAccess
                                      .get();

      // Only open and close can reach the DataAccessException handler, because the inner handlers
      // catch every Exception from the loop. That handler rethrows as ApplicationException, which
      // skips the job and subform steps below.
      try {
        form_da.open();

        try {
          for (Enumeration e = formsToDelete.elements(); e.hasMoreElements();) {
            // Each form runs in its own try, so a failure on one form is logged and the loop moves
            // on to the next.
            try {
              Application.getDisplayManager().showBusy("Deleting form : "
                  + (++k));

              UserFormRecord form_details = (UserFormRecord) e.nextElement();

              // deleting media files referenced by the form's components
              Form form = WorkMobile.getApplication().getFormManager().getForm(
                form_details.getFormId());

              WorkMobile.getApplication().prepareSpecificFormRecord(form,
                  form_details);

              for (Enumeration components = form.components();
                  components.hasMoreElements();) {
                ComponentModel cs = (ComponentModel) components.nextElement();

                // A video component has its file deleted and its media entry purged only when a
                // file name is set; the continue then skips the photo check.
                if (cs != null && cs instanceof VideoModel) {
                  VideoModel videoM = (VideoModel) cs;
                  // result unused; called before reading the media data
                  videoM.getData();
                  MediaData mediaData = videoM.getMediaData();
                  if (mediaData != null) {
                    if (mediaData.getVideoFileName() != null
                        && mediaData.getVideoFileName().length() > 0) {
                      mediaData.deleteVideoFile();
                      try {
                        WorkMobile.getApplication().getMediaManager().purgeData(
                          mediaData.getMuid());
                      } catch (Exception videoExe) {
                        // failure to purge the media entry is ignored
                      }
                    }
                  }
                  continue;
                }
                // Null components are skipped here; the instanceof test above is already false for
                // null.
                if (cs == null) {
                  continue;
                }

                if (cs instanceof PhotoModel) {
                  PhotoModel photo = (PhotoModel) cs;
                  try {
                    WorkMobile.getApplication().getMediaManager().purgeData(
                      photo.getMuid());
                  } catch (Exception photoExe) {
                    // failure to purge the media entry is ignored
                  }
                }
              }

              if (form_details.getFormBackgroundSoundId() != null
                  && form_details.getFormBackgroundSoundId().length() > 0) {
                Application.getDisplayManager()
                    .removeEntriesAndFilesForForm(form_details
                                                  .getFormBackgroundSoundId());
              }

              // deleting offline records
              this.formRecordLookup.remove(new Integer(form_details.getId()));
              this.recordsSorted.removeElement(form_details);

              // The record has already left the lookup and the list, so a failed storage purge is
              // only logged and the record stays out of the folder.
              try {
                form_da.purge(form_details.getId());
              } catch (Exception purgeExe) {
                Application.log(1000,
                                "deleteSelection exe :"
                                + purgeExe.getMessage());
              }

              // Pauses 100 ms after each form, but only when isCn1IOS is set.
              if (WorkMobile.isCn1IOS) {
                Thread.sleep(100);
              }
            } catch (Exception exe) {
              Application.log(1000, "exe2 " + exe.getMessage());
            }
          }
        } catch (Exception exe) {
          Application.log(1000, "exe3 " + exe.getMessage());
        } finally {
          form_da.close();
        }

      } catch (DataAccessException e) {
        Application.log(1000, "Failed to delete folder item(s).",
                        e);
        throw new ApplicationException(Application
                                       .getText("APP_ERROR_DELETE_DETAILS"), e);
      }
    }

    // Unlike forms, jobs have no per-item handler, so an exception ends the loop. A
    // DataAccessException is rethrown as ApplicationException after the close in finally.
    if (jobsToDelete.size() > 0) {
      int k = 0;

      // Delete jobs.
      JobDataAccess form_da = (JobDataAccess) JobDataAccess.get();

      try {
        form_da.open();

        try {
          for (Enumeration e = jobsToDelete.elements(); e.hasMoreElements();) {
            Application.getDisplayManager().showBusy("Deleting job : "
                + (++k));

            UserFormRecord form_details = (UserFormRecord) e.nextElement();
            this.jobRecordLookup.remove(new Integer(form_details.getId()));
            this.recordsSorted.removeElement(form_details);
            form_da.purge(form_details.getId());
          }
        } finally {
          form_da.close();
        }
      } catch (DataAccessException e) {
        Application.log(1000, "Failed to delete folder item(s).",
                        e);
        throw new ApplicationException(Application
                                       .getText("APP_ERROR_DELETE_DETAILS"), e);
      }
    }

    // Delete any subforms associated with any forms.
    SubFormManager subFormMgr = wmInstance.getSubFormManager();

    // Runs for every record classed as a form above, including ones whose own deletion failed.
    // Each failure is logged without stopping the others.
    for (Enumeration e= formsToDelete.elements(); e.hasMoreElements();) {
      try {
        UserFormRecord userForm = (UserFormRecord)e.nextElement();

        subFormMgr.purgeRecords(userForm.getSubformsData()
                                .getAllSubformRecordIds());
      } catch (Exception exe) {
        Application.log(1000,
                        "Failed to delete a subform");
      }
    }
  }

  /**
   * Returns a lazy view over the list that yields only records whose isDirty is true. It reads one
   * record ahead so that hasMoreElements can answer without consuming anything.
   */
  public Enumeration dirtyRecords()
  {
    return new Enumeration() {
      Enumeration enumeration = recordsSorted.elements();
      // Field initializers run in order, so enumeration is already set when this first look-ahead
      // calls findNextDirty.
      UserFormRecord nextRecord = findNextDirty();

      UserFormRecord findNextDirty()
      {
        UserFormRecord rec;

        while (enumeration.hasMoreElements()) {
          rec = (UserFormRecord) enumeration.nextElement();
          if (rec.isDirty()) {
            return rec;
          }
        }

        // null marks the end, and hasMoreElements then returns false.
        return null;
      }

      public boolean hasMoreElements()
      {
        return nextRecord != null;
      }

      // Returns the buffered record and buffers the next one; once the view is exhausted it
      // returns null rather than throwing.
      public Object nextElement()
      {
        UserFormRecord rec = nextRecord;

        nextRecord = findNextDirty();
        return rec;
      }
    };
  }

  public UserFormRecord getByIndex(int index)
  {
    return (UserFormRecord) recordsSorted.elementAt(index);
  }

  public FormDetailsDataObject getFormById(int id)
  {
    return (FormDetailsDataObject) formRecordLookup.get(new Integer(id));
  }

  public JobDataObject getJobById(int id)
  {
    return (JobDataObject) jobRecordLookup.get(new Integer(id));
  }

  /**
   * Get a set of the muids which are referenced by any of the form records in
   * this folder. The muids are consolidated as the records are processed with
   * duplicates eliminated.
   *
   * @param acceptable passed on to each record
   * @param entryPrefix passed on to each record
   *
   * @return the consolidated set of muids
   */
  public HashSet getReferencedMUIDs(HashSet acceptable, String entryPrefix)
  {
    HashSet referenced = new HashSet();

    // Only form records are scanned, so jobs contribute no muids.
    for (Enumeration e = formRecordLookup.elements(); e.hasMoreElements();) {
      UserFormRecord rec = (UserFormRecord) e.nextElement();

      referenced.addAll(rec.getReferencedMUIDs(acceptable, entryPrefix));
    }

    return referenced;
  }

  public boolean hasWarning()
  {
    boolean warning = false;

    // The loop stops as soon as a job with priority 1 is found; forms never set the warning.
    for (Enumeration e = records(); !warning && e.hasMoreElements();) {
      Object obj = e.nextElement();

      if (obj instanceof JobDataObject) {
        JobDataObject job = (JobDataObject) obj;

        warning |= job.getJobPriority() == 1;
      }
    }

    return warning;
  }

  public boolean isEmpty()
  {
    return recordsSorted.size() == 0;
  }

  public boolean isOrdered()
  {
    return orderComparator != null;
  }

  /**
   * Returns the live list, not a copy, so changes made through it bypass both lookup tables.
   */
  public Vector recordVector()
  {
    return recordsSorted;
  }

  public Enumeration records()
  {
    return recordsSorted.elements();
  }

  /**
   * Removes the record only if its id is held in the table for its kind. The list loses the stored
   * object, which may be a different instance with the same id.
   */
  public boolean remove(UserFormRecord record)
  {
    Hashtable lookup;

    Integer recordIDInteger = new Integer(record.getId());
    if (record instanceof FormDetailsDataObject
        && formRecordLookup.containsKey(recordIDInteger)) {
      lookup = formRecordLookup;
    } else if (record instanceof JobDataObject
               && jobRecordLookup.containsKey(recordIDInteger)) {
      lookup = jobRecordLookup;
    } else {
      return false;
    }

    Object theDeadItem = lookup.remove(recordIDInteger);
    recordsSorted.removeElement(theDeadItem);
    return true;
  }

  public boolean removeFormById(int id)
  {
    Integer rId = new Integer(id);
    Object theDeadItem = formRecordLookup.remove(rId);
    // Returns whether the list held the record found under this id.
    return recordsSorted.removeElement(theDeadItem);
  }

  public boolean removeJobById(int id)
  {
    Integer rId = new Integer(id);
    Object theDeadItem = jobRecordLookup.remove(rId);
    return recordsSorted.removeElement(theDeadItem);
  }

  public int size()
  {
    return recordsSorted.size();
  }
}
