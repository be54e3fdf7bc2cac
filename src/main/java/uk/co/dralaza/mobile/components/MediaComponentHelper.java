/*
 * Builds and tracks media records for a form's media component: images arrive as byte arrays,
 * while audio, video and attachments arrive as file names. Each update method generates a new muid
 * string, fills a MediaData, saves it through the application's MediaManager and passes the muid
 * back to the owning component. Each instance caches one MediaData and its muid, which
 * getMediaData loads lazily and setMuid invalidates. Static lists, shared by all instances,
 * remember the audio, video and attachment entries created for the current form. The
 * deleteCurrentForm* methods later purge those entries and delete their files, and the clear*
 * methods forget them.
 */
package uk.co.dralaza.mobile.components;

import java.util.NoSuchElementException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.dataaccess.Guid;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.MediaManager;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

public final class MediaComponentHelper {
   /**
    * Byte signatures that matches() compares at fixed offsets: the first and last at offset 0, the
    * two five-byte ones at offset 6.
    */
   private static final byte[] PNG_SIGNATURE = new byte[] { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A };
   private static final byte[] JFIF_SIGNATURE = new byte[] { (byte) 0x4A, (byte) 0x46, (byte) 0x49, (byte) 0x46, (byte) 0x00 };
   private static final byte[] EXIF_SIGNATURE = new byte[] { (byte) 0x45, (byte) 0x78, (byte) 0x69, (byte) 0x66, (byte) 0x00 };
   private static final byte[] JPEG_COMMON_SIGNATURE = new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF };

   /**
    * Cached record for muid; null means not yet loaded or deliberately dropped, so getMediaData
    * may fetch it again.
    */
   private MediaData mediaData;
   /**
    * Record key; null, "" and "0" all count as no data for isDataAssigned and getMediaData.
    */
   private String muid;
   /**
    * Only stored and returned here; nothing in this class reads it.
    */
   private String defaultMuid;

   /**
    * Component that receives every new muid via setMuid and supplies the form field id for each
    * record.
    */
   private final MediaComponent owner;

   /**
    * Static, so these lists span all helper instances until a clear or delete method empties them.
    */
   private static Vector oldPhotoFilenames = new Vector();
   private static Vector currentFormVideoFilenames = new Vector();
   private static Vector currentFormAudioFilenames = new Vector();
   private static Vector currentFormAttachmentFilenames = new Vector();

   public MediaComponentHelper(MediaComponent owner) {
      this.owner = owner;
   }

   /**
    * Returns "png" only when the PNG signature matches at offset 0; every other input, including
    * short or unrecognised data, yields "jpg".
    */
   protected final static String detectImageExtension(byte[] data) {
      String result = "jpg";
      if (matches(data, 0, PNG_SIGNATURE)) {
         result = "png";
      } else if (matches(data, 6, JFIF_SIGNATURE) || (matches(data, 6, EXIF_SIGNATURE))) {
         result = "jpg";
      } else if (matches(data, 0, JPEG_COMMON_SIGNATURE)) {
         result = "jpg";
      }
      return result;
   }

   /**
    * Same checks as detectImageExtension, but unmatched data falls through to a generic type
    * instead of a JPEG default.
    */
   protected static String detectMimeType(byte[] data) {
      String result = "image/jpeg";
      if (matches(data, 0, PNG_SIGNATURE)) {
         result = "image/png";
      } else if (matches(data, 6, JFIF_SIGNATURE) || (matches(data, 6, EXIF_SIGNATURE))) {
         // JPEG: keep the default
      } else if (matches(data, 0, JPEG_COMMON_SIGNATURE)) {
         // JPEG: keep the default
      } else {
         // Reached when no signature matched; updateMediaData later turns this into "image/jpeg".
         result = "application/octet-stream";
      }
      return result;
   }

   /**
    * Forgets the tracked attachments without purging records or deleting files, so they survive
    * the form.
    */
   public static void clearCurrentFormAttachmentList() {
      currentFormAttachmentFilenames.removeAllElements();
   }

   public static void clearCurrentFormAudioList() {
      currentFormAudioFilenames.removeAllElements();
   }

   public static void clearCurrentFormVideosList() {
      if (currentFormVideoFilenames != null) {
         currentFormVideoFilenames.removeAllElements();
      }
   }

   /**
    * Purges each tracked attachment's record by muid and deletes its file through the host's
    * deleteVideoFile, which the audio and video variants also use.
    */
   public static void deleteCurrentFormAttachment() {
      MediaManager mediaManager = WorkMobile.getApplication().getMediaManager();
      FormAudioVideoEntry fav;
      for (int i = 0; i < currentFormAttachmentFilenames.size(); i++) {
         // Any failure on one entry is swallowed so the remaining entries are still processed.
         try {
            fav = (FormAudioVideoEntry) currentFormAttachmentFilenames.elementAt(i);
            fav = (FormAudioVideoEntry) currentFormAttachmentFilenames.elementAt(i);
            mediaManager.purgeData(fav.muid);
            Application.getHost().deleteVideoFile(fav.folderName, fav.fileName);
         } catch (Exception ex) {

         }
      }
      // Emptied after the loop, including entries whose purge or delete failed.
      currentFormAttachmentFilenames.removeAllElements();
   }

   /**
    * Same purge-then-delete pass as deleteCurrentFormAttachment, applied to the recorded audio
    * entries.
    */
   public static void deleteCurrentFormAudio() {
      MediaManager mediaManager = WorkMobile.getApplication().getMediaManager();
      FormAudioVideoEntry fav;
      for (int i = 0; i < currentFormAudioFilenames.size(); i++) {
         try {
            fav = (FormAudioVideoEntry) currentFormAudioFilenames.elementAt(i);
            fav = (FormAudioVideoEntry) currentFormAudioFilenames.elementAt(i);
            mediaManager.purgeData(fav.muid);
            Application.getHost().deleteVideoFile(fav.folderName, fav.fileName);
         } catch (Exception ex) {

         }
      }
      currentFormAudioFilenames.removeAllElements();
   }

   /**
    * Same purge-then-delete pass, applied to the recorded video entries.
    */
   public static void deleteCurrentFormVideos() {
      MediaManager mediaManager = WorkMobile.getApplication().getMediaManager();
      FormAudioVideoEntry fav;
      for (int i = 0; i < currentFormVideoFilenames.size(); i++) {
         try {
            fav = (FormAudioVideoEntry) currentFormVideoFilenames.elementAt(i);
            fav = (FormAudioVideoEntry) currentFormVideoFilenames.elementAt(i);
            mediaManager.purgeData(fav.muid);
            Application.getHost().deleteVideoFile(fav.folderName, fav.fileName);
         } catch (Exception ex) {

         }
      }
      currentFormVideoFilenames.removeAllElements();
   }

   /**
    * Empties the list of old-photo entries filled by updateMediaData; no record or file is purged
    * here.
    */
   public static void deleteOldPhotos(boolean deleteAllExceptCurrentFormPhotos) {
      oldPhotoFilenames.removeAllElements();
   }

   /**
    * Bounds are checked before any byte is read, so data too short for the signature gives false.
    * Example: length 10, start 6, signature length 5 needs 11 bytes, so the result is false.
    */
   private static boolean matches(byte[] data, int start, byte[] signature) {
      boolean result = ((start + signature.length) <= data.length);
      for (int i = 0; result && i < signature.length; i++) {
         result = (data[start + i] == signature[i]);
      }
      return result;
   }

   /**
    * Leaves muid null, so isDataAssigned is false and getMediaData loads nothing.
    */
   public void clearData() {
      mediaData = null;
      muid = null;
   }

   /**
    * Same as clearData, but stores "0", which the checks here also treat as no data.
    */
   public void clearMediaData() {
      mediaData = null;
      muid = "0";
   }

   /**
    * Loads the record first if needed; only when one exists is the muid set to "", which also
    * drops the cache via setMuid.
    */
   public void deleteMediaData() {
      if (mediaData == null) {
         getMediaData();
      }
      if (mediaData != null) {
         setMuid("");
      }
   }

   public String getDefaultMuid() {
      return defaultMuid;
   }

   /**
    * Returns the cached record, or loads it by muid when the muid is usable; a missing record
    * yields null.
    */
   public MediaData getMediaData() {
      if (mediaData != null) {
         if (mediaData.equals("") || (mediaData.equals(""))) {
            return null;
         }
      }
      if (mediaData == null) {
         if (muid != null && !muid.equals("0") && !muid.equals("")) {
            try {
               MediaManager mediaManager = WorkMobile.getApplication().getMediaManager();
               mediaData = mediaManager.getData(muid);
            } catch (NoSuchElementException ex) {
               Application.log(900, "Tried to load non-existent data for muid \"" + muid + "\".", ex);
            } catch (DataAccessException ex2) {
               Application.log(900, "Failed to load media data for muid \"" + muid + "\".", ex2);
               // Storage failures are logged and rethrown unchecked, unlike the missing-record
               // case.
               throw new ApplicationException(ex2.getMessage());
            }
         }
      }

      return this.mediaData;
   }

   public String getMuid() {
      return this.muid;
   }

   /**
    * True only for a non-empty muid other than "0".
    */
   public boolean isDataAssigned() {
      return (muid != null && muid.length() > 0 && !getMuid().equals("0"));
   }

   /**
    * Saves whatever is cached, even if never loaded; a save failure is only logged.
    */
   public void saveMediaDataDirect() {
      MediaManager mediaManager = WorkMobile.getApplication().getMediaManager();

      try {
         mediaManager.saveData(mediaData);
      } catch (DataAccessException ex2) {
         Application.log(900, "Failed to save media data for MediaComponent.", ex2);
      }
   }

   public void setDefaultMuid(String defaultMuid) {
      this.defaultMuid = defaultMuid;
   }

   public void setMediaData(MediaData mediaData) {
      this.mediaData = mediaData;
   }

   /**
    * Dropping the cache forces the next getMediaData to load the record for the new muid.
    */
   public void setMuid(String muid) {
      this.muid = muid;
      this.mediaData = null;
   }

   /**
    * Skipped entirely when clipRecorded is true, so the owner's muid is not touched. A null
    * filename keeps the current record and re-sends its muid.
    */
   public void updateAudioMediaData(String filename, String folderName, String formKey, boolean clipRecorded) {

      if (clipRecorded) {
         return;
      }

      MediaManager mediaManager = WorkMobile.getApplication().getMediaManager();

      if (filename != null) {
         if (mediaData != null) {
            mediaData = null;
         }

         // Create the new "record".
         String generatedMuid = DateTime.getMediaFileTimeStamp() + "_" + new Guid() + "_" + formKey + "audio.m4a";
         int index = filename.lastIndexOf('.');

         // Take over the extension of the recorded file
         String extension = "";
         if (index != -1) {
            extension = filename.substring(index + 1);
            // Drops the last three characters ("m4a") and appends the file's extension. Example:
            // "rec.aac" gives a muid ending "audio.aac"; a name without a dot keeps "audio.m4a".
            generatedMuid = generatedMuid.substring(0, generatedMuid.length() - 3) + extension;
         }

         mediaData = new MediaData(generatedMuid);
         mediaData.setFormFieldId(owner.getIdInt());
         mediaData.setMediaType(7);
         mediaData.setFilename(filename);
         mediaData.setRevisionNumber(0);
         mediaData.setAudioFileName(filename, folderName);
         // The MIME type stays "audio/mp4" whatever extension the muid received.
         mediaData.setMimeType("audio/mp4");

         // Remember the entry so the file can be deleted later on
         FormAudioVideoEntry fav = new FormAudioVideoEntry();
         fav.muid = mediaData.getMuid();
         fav.formFieldKey = formKey;
         fav.fileName = mediaData.getAudioFileName();
         fav.folderName = mediaData.getAudioFolderName();

         int j = 0;
         for (j = 0; j < currentFormAudioFilenames.size(); j++) {
            if (((FormAudioVideoEntry) currentFormAudioFilenames.elementAt(j)).formFieldKey.compareTo(formKey) == 0) {
               break;
            }
         }
         // Added even when the search above found the same form key, so one key can have several
         // entries.
         currentFormAudioFilenames.addElement(fav);

         // A failed save is logged, yet the owner still receives the new muid below.
         try {
            mediaManager.saveData(mediaData);
         } catch (DataAccessException ex) {
            Application.log(900, "Failed to save media data for MediaComponent.", ex);
         }
      }
      // With a null filename and no cached record, the owner's muid becomes null.
      owner.setMuid(mediaData != null ? mediaData.getMuid() : null);
   }

   /**
    * Attachment counterpart of updateAudioMediaData: media type 8, the muid embeds "_FILE_" and
    * the whole file name, and the MIME type is always "application/zip".
    */
   public void updateFileMediaData(String filename, String folderName, String formKey, boolean fileRecorded) {


      if (fileRecorded) {
         return;
      }

      MediaManager mediaManager = WorkMobile.getApplication().getMediaManager();

      if (filename != null) {
         if (mediaData != null) {
            mediaData = null;
         }

         // Create the new "record".
         String generatedMuid = DateTime.getMediaFileTimeStamp() + "_" + new Guid() + "_FILE_" + formKey + filename;
         mediaData = new MediaData(generatedMuid);
         mediaData.setFormFieldId(owner.getIdInt());
         mediaData.setMediaType(8);
         mediaData.setFilename(filename);
         mediaData.setRevisionNumber(0);
         mediaData.setAttachmentFileName(filename, folderName);
         mediaData.setMimeType("application/zip");

         // Remember the entry so the file can be deleted later on
         FormAudioVideoEntry fav = new FormAudioVideoEntry();
         fav.muid = mediaData.getMuid();
         fav.formFieldKey = formKey;
         fav.fileName = mediaData.getAttachmentFileName();
         fav.folderName = mediaData.getAttachmentFolderName();

         int j = 0;
         for (j = 0; j < currentFormAttachmentFilenames.size(); j++) {
            if (((FormAudioVideoEntry) currentFormAttachmentFilenames.elementAt(j)).formFieldKey.compareTo(formKey) == 0) {
               break;
            }
         }
         currentFormAttachmentFilenames.addElement(fav);

         try {
            mediaManager.saveData(mediaData);
         } catch (DataAccessException ex) {
            Application.log(900, "Failed to save media data for MediaComponent (attachment).", ex);
         }
      }
      owner.setMuid(mediaData != null ? mediaData.getMuid() : null);
   }

   /**
    * Passes no image path, so no old-photo entry is recorded and the file name falls back to the
    * muid unless it contains ".jpg".
    */
   public void updateMediaData(byte[] data, String name) {
      updateMediaData(data, name, null);
   }

   /**
    * Requires a MutableMediaComponent owner. When an image path comes with a cached record, that
    * record is noted and dropped. With null data, the cached record, if any, is kept and its muid
    * is re-sent.
    */
   public void updateMediaData(byte[] data, String formKey, String imageFullPath) {
      if (!(owner instanceof MutableMediaComponent)) {
         throw new IllegalStateException("Only valid for MutableMediaComponents!");
      }

      MediaManager mediaManager = WorkMobile.getApplication().getMediaManager();

      // The note stores the form key as its muid field and is added to the static old-photo list.
      if (mediaData != null && imageFullPath != null) {
         // Record the previous photo under the form key

         OldPhotoEntry oldPhoto = new OldPhotoEntry();
         mediaData.getMuid();
         oldPhoto.muid = formKey;

         int i = 0;
         for (i = 0; i < oldPhotoFilenames.size(); i++) {
            OldPhotoEntry existing = (OldPhotoEntry) oldPhotoFilenames.elementAt(i);
            if (formKey != null && existing.muid.compareTo(formKey) == 0) {
               break;
            }
         }

         oldPhotoFilenames.addElement(oldPhoto);
         mediaData = null;
      }

      if (data != null) {

         String generatedMuid = "";
         // Spaces become underscores before filtering, so "Jo Smith-2" becomes "Jo_Smith-2" and
         // then "Jo_Smith2".
         String username = Strings.replaceAll(WorkMobile.getApplication().getUsername(), " ", "_");

         // Limit the user name prefix to 20 characters, suffixed with timestamp + Guid + form key + extension
         int size = Math.min(20, username.length());
         String name = "";
         char ch;
         for (int i = 0; i < size; i++) {
            ch = username.charAt(i);
            // Keeps underscores, digits and ASCII letters; Character.isDigit also accepts
            // non-ASCII digits.
            if (ch == '_' || Character.isDigit(ch) || (ch >= 97 && ch <= 122) || (ch >= 65 && ch <= 90)) {
               name += ch;
            }
         }

         // Create the new "record".
         generatedMuid = name + DateTime.getMediaFileTimeStamp() + "_" + new Guid() + "_" + formKey + "." + detectImageExtension(data);

         mediaData = new MediaData(generatedMuid);
         mediaData.setFormFieldId(owner.getIdInt());
         mediaData.setMediaType(2);
         // Any muid containing ".jpg" is its own file name; a PNG muid uses imageFullPath when
         // given.
         if (generatedMuid != null && generatedMuid.indexOf(".jpg") != -1) {
            mediaData.setFilename(generatedMuid);
         } else {
            mediaData.setFilename(imageFullPath != null ? imageFullPath : (generatedMuid));
         }
         mediaData.setRevisionNumber(0);
         mediaData.setData(data);
         mediaData.setMimeType(detectMimeType(data));

         // Unrecognised data is still stored as a JPEG image
         if (mediaData.getMimeType().indexOf("octet-stream") != -1) {
            mediaData.setMimeType("image/jpeg");
         }

         try {
            mediaManager.saveData(mediaData);
         } catch (DataAccessException ex) {
            Application.log(900, "Failed to save media data for MediaComponent.", ex);
         }
      }
      owner.setMuid(mediaData != null ? mediaData.getMuid() : null);
   }

   /**
    * Video counterpart of updateAudioMediaData: media type 6, "video/mp4" as the MIME type, and
    * the muid always ends "video.mp4", whatever the file's extension.
    */
   public void updateVideoMediaData(String filename, String folderName, String formKey, boolean videoRecorded) {
      if (videoRecorded) {
         return;
      }

      MediaManager mediaManager = WorkMobile.getApplication().getMediaManager();

      if (filename != null) {
         if (mediaData != null) {
            mediaData = null;
         }


         // Create the new "record".
         String generatedMuid = DateTime.getMediaFileTimeStamp() + "_" + new Guid() + "_" + formKey + "video.mp4";
         mediaData = new MediaData(generatedMuid);
         mediaData.setFormFieldId(owner.getIdInt());
         mediaData.setMediaType(6);
         mediaData.setFilename(filename);
         mediaData.setRevisionNumber(0);
         mediaData.setVideoFileName(filename, folderName);
         mediaData.setMimeType("video/mp4");

         // Remember the entry so the file can be deleted later on
         FormAudioVideoEntry fav = new FormAudioVideoEntry();
         fav.muid = mediaData.getMuid();
         fav.formFieldKey = formKey;
         fav.fileName = mediaData.getVideoFileName();
         fav.folderName = mediaData.getVideoFolderName();

         int j = 0;
         for (j = 0; j < currentFormVideoFilenames.size(); j++) {
            if (((FormAudioVideoEntry) currentFormVideoFilenames.elementAt(j)).formFieldKey.compareTo(formKey) == 0) {
               break;
            }
         }
         currentFormVideoFilenames.addElement(fav);

         try {
            mediaManager.saveData(mediaData);
         } catch (DataAccessException ex) {
            Application.log(900, "Failed to save media data for MediaComponent.", ex);
         }
      }
      owner.setMuid(mediaData != null ? mediaData.getMuid() : null);
   }

   /**
    * Reloads straight from muid, bypassing the cache and the null/""/"0" guard of getMediaData;
    * storage exceptions reach the caller.
    */
   public boolean verifyMediaData() throws DataAccessException {
      MediaManager mediaManager = WorkMobile.getApplication().getMediaManager();

      // The cache is replaced even when the lookup returns null.
      mediaData = mediaManager.getData(muid);
      if (mediaData != null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Entry kept in oldPhotoFilenames; it holds only the form key.
    */
   class OldPhotoEntry {

      String muid;
   }

   /**
    * Entry kept in the static audio, video and attachment lists; its muid drives the record purge,
    * and its folder and file name drive the file delete.
    */
   class FormAudioVideoEntry {

      String muid;
      String fileName;
      String folderName;
      String formFieldKey;
   }
}
