/*
 * Models a photo field. It keeps the captured image through a MediaComponentHelper and gives the
 * form only a logical "has photo" value. It also rewrites JPEG bytes so they carry Exif data. The
 * image changes through setMediaData, updateMediaData, deleteMediaData or setMuid, each of which,
 * directly or through updateMediaData, notes whether media was assigned, updates the helper and
 * calls mediaDataChanged to notify listeners on the UI thread. Peers passed to setNativePeer are
 * subscribed as listeners automatically. hasExif caches an APP1 segment that the restore methods
 * write back, while addLocationExifToImageStream patches location, orientation and date bytes
 * using the static byte helpers.
 */
package uk.co.dralaza.mobile.components;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.components.events.DataEntryMediaDataListener;
import uk.co.dralaza.mobile.components.events.MediaDataListener;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.dataaccess.Guid;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.ui.components.PhotoPeer;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Logical;

public final class PhotoModel extends DataComponentModel implements
        MutableMediaComponent, MediaProducerComponent, ComponentWithButton, ComponentWithHiddenProperty,
        DataEntryMediaDataListener, JsVisibleComponent {

  /**
   * Holds the current MediaData and muid and does the storing, verifying and saving. Most methods
   * below read their state from here.
   */
  private final MediaComponentHelper mcHelper = new MediaComponentHelper(this);
  /**
   * Listeners told of every media change. Duplicates are refused by addMediaDataListener, and the
   * list is walked on the UI thread by mediaDataChanged.
   */
  private final Vector mediaDataListeners = new Vector();
  //the list of button text listeners
  private final Vector buttonTextListeners = new Vector();
  /**
   * Read from the definition's "Gallery" and "Annotate" booleans in the constructor. They stay
   * false when the lookup throws or when the model is built during a sync.
   */
  private boolean gallerySupported = false;
  private boolean annotateSupported = false;
  public static final int ID = 12;
  /**
   * Shared by all instances and advanced only through the synchronized getNextCounter, so photoId
   * values are 1, 2, 3 and so on within one process.
   */
  private static int idCounter;

  /**
   * These static flags and the active peer are shared by every PhotoModel instance, not held per
   * photo.
   */
  public static boolean nativeCameraActive = false;
  public static PhotoPeer currentActivePhoto;

  /**
   * Set only when the model is built outside a sync. Models created while
   * WMSyncManager.isSyncing() is true keep it null, and it is passed to the helper in
   * updateMediaData.
   */
  private String photoId;

  //Exif Fields
  private static final int RATIONALLATITUDE = 6 * 32;
  /**
   * These offsets index the byte array patched in addLocationExifToImageStream. The latitude and
   * longitude slots take the 24 bytes from ConvertToRationalTriplet, and the two date slots take
   * exifDate.length() bytes.
   */
  private static final int RATIONALLONGITUDE = 6 * 36;
  private static final int LATITUDEREF = 4 * 37;
  private static final int LONGITUDEREF = 4 * 43;
  private static final int ORIENTATION = 40;
  private static final int EXIFDATETIMELOCATION = 98;
  private static final int EXIFORGDATETIMELOCATION = 118;

  //Camera launch
  public static boolean cameraLaunched = false;

  public static final int DEFAULT_RESIZE_WIDTH_HONEYCOMB = 1280;
  public static final int DEFAULT_RESIZE_HEIGHT_HONEYCOMB = 960;
  public static final int SWITCH_TO_NATIVE_CAMERA = 1969;
  public static final int LAUNCH_GALLERY = 1970;

  /**
   * Cached copy of the first 0xFF 0xE1 segment found by parseExif. Bytes 0 and 1 hold its
   * big-endian length and the payload follows; once set, hasExif does not parse again.
   */
  byte exifData[];

  /**
   * Constructor that initialises the model.
   *
   * @param definition The component definition for this model
   */
  public PhotoModel(final ComponentDefinition definition) {
    super(definition);
    // Marks the component kind for the base class as 12.
    TYPE_ID = ID;

    if (!WMSyncManager.isSyncing()) {
      // Each non-sync instance gets a fresh process-wide number as its photo id.
      photoId = String.valueOf(getNextCounter());
      try {
        this.gallerySupported = definition.getBoolean("Gallery");
      } catch (Exception e) {

      }
      try {
        this.annotateSupported = definition.getBoolean("Annotate");
      } catch (Exception e) {

      }

      // Starts the field as Logical(false) with no media, so a new photo control reads as empty.
      clearValue();
    }

  }

  private static synchronized int getNextCounter() {
    idCounter = (idCounter + 1);
    return idCounter;
  }

  public static void clearCameraLaunchedFlag() {
    cameraLaunched = false;
  }

  /**
   * {@inheritDoc}
   */
  protected void setData(final String data) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void clearValue() {
    final Logical nullValue = new Logical(false);
    storeData(nullValue);
    // Guards the case where clearValue runs before this class's field initialisers, for example
    // from the superclass constructor, when mcHelper is still null.
    if (mcHelper != null) {
      mcHelper.clearData();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setMediaData(final MediaData mediaData) {
    // Taken before the helper changes so mediaDataChanged can tell whether assignment flipped.
    final boolean wasAssigned = isMediaDataAssigned();

    // Store the data.
    mcHelper.setMediaData(mediaData);

    mediaDataChanged(mediaData, wasAssigned);
  }

  /**
   * Scans byte by byte for 0xFF followed by 0xE1 and stops at end of stream (-1) if none is found.
   * The stream is consumed up to the segment. The next two bytes give a big-endian length that
   * counts themselves: 0x01, 0x00 gives 256, so 254 payload bytes go to index 2 onward.
   */
  private void parseExif(InputStream is) throws IOException {
    int i = 0;

    boolean found = false;
    while (!found && i >= 0) {
      i = is.read();
      if (i == 0xFF && i >= 0) {
        i = is.read();
        if (i == 0xE1 && i >= 0) {
          found = true;
        }
      }
    }

    if (found) {
      int len1 = is.read();
      int len2 = is.read();

      int totalLen = (len1 << 8) | len2;

      exifData = new byte[totalLen];

      is.read(exifData, 2, (totalLen - 2));
      exifData[0] = (byte) len1;
      exifData[1] = (byte) len2;
    }

  }

  public void updateMediaData(byte[] data) {
    updateMediaData(data, null);
  }

  public void deleteMediaData() {

    // Order matters here: the helper first gets null bytes, then the field value is forced to
    // false, then stored media is deleted and the reference dropped, and observers are notified
    // last.
    updateMediaData(null, null);
    applyData(new Logical(false), new ObservableComponent.ValueChangedArgs(this));
    mcHelper.deleteMediaData();
    mcHelper.setMediaData(null);

    notifyObservers(new ObservableComponent.ValueChangedArgs(this));

  }

  public void updateMediaData(byte[] data, String muid) {
    final boolean hadMediaData = isMediaDataAssigned();
    // The field's logical value comes from whether the media manager now holds data for the
    // resulting muid, not from whether data was non-null.
    mcHelper.updateMediaData(data, photoId, muid);
    applyData(
            new Logical(WorkMobile.getApplication().getMediaManager().hasData(
                    getMuid())), new ObservableComponent.ValueChangedArgs(this));

    mediaDataChanged(mcHelper.getMediaData(), hadMediaData);
  }

  public boolean verifyMediaData() throws DataAccessException {

    // Verifies only when a non-empty muid exists. Any DataAccessException from the helper
    // propagates; otherwise the result is true.
    if (getMuid() != null && getMuid().length() > 0) {
      mcHelper.verifyMediaData();
    }

    return true;

  }

  private void mediaDataChanged(final MediaData mediaData, final boolean hadMediaData) {

    // Media listeners are always notified, on the UI thread.
    Application.getDisplayManager().runUITask(new Runnable() {
      public void run() {
        for (final Enumeration e = mediaDataListeners.elements(); e.hasMoreElements(); ) {
          final MediaDataListener mediaListener = (MediaDataListener) e.nextElement();
          mediaListener.onMediaDataChanged(mediaData);
        }
      }
    });

    // Button text listeners hear only when assignment flips, for example empty to captured. The
    // text is computed now, on the calling thread, and handed to the UI task.
    if (isMediaDataAssigned() != hadMediaData) {
      final String buttonText = getButtonText();

      Application.getDisplayManager().runUITask(new Runnable() {
        public void run() {
          for (final Enumeration e = buttonTextListeners.elements(); e.hasMoreElements(); ) {
            final ButtonTextListener listener = (ButtonTextListener) e.nextElement();
            listener.onButtonTextChanged(buttonText);
          }
        }
      });
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean isMediaDataAssigned() {
    return mcHelper.isDataAssigned();
  }

  /**
   * {@inheritDoc}
   */
  public String getButtonText() {
    // Chooses the label key from whether getMediaData() is non-null, not from
    // isMediaDataAssigned().
    final String buttonTextKey = (getMediaData() != null) ? "COMMON_PHOTO_CAPTURED" : "COMMON_PHOTO_CAPTURE";
    final String buttonText = Application.getText(buttonTextKey);

    return buttonText;
  }

  /**
   * {@inheritDoc}
   */
  public void onButtonTriggered() {
    throw new IllegalStateException("Not yet implemented for Photo controls.");
  }

  /**
   * {@inheritDoc}
   */
  public MediaData getMediaData() {
    return mcHelper.getMediaData();
  }

  /**
   * {@inheritDoc}
   */
  public String getData() {
    return null;
  }

  public boolean isAnnotateAvailable() {
    return this.annotateSupported;
  }

  public boolean isGalleryAvailable() {
    return this.gallerySupported;
  }

  public void copyPhoto() {
    // Re-stores the current bytes with a null muid through updateMediaData, which also re-applies
    // the logical value and notifies listeners.
    if (isMediaDataAssigned()) {
      Application.log(1000, "COPY - Copying a Photo");
      updateMediaData(getMediaData().getData(), null);
      Application.log(1000, "COPY - Photo Copied");
    }
  }

  /**
   * The data and muid arguments are not read. Media data must already be assigned, because oldmd
   * is used without a check. It gets a new muid built from the user name and is saved directly.
   */
  public void updateMediaDataForCopy(byte[] data, String muid) {
    final MediaData oldmd = mcHelper.getMediaData();

    String tuid = Strings.replaceAll(WorkMobile.getApplication().getUsername(), " ", "_");

    //Keep only underscores, digits and ASCII letters from the username
    String safeTuid = "";

    char c;
    // For example, "Jo Smith-2" becomes "Jo_Smith-2" after the space replacement and then
    // "Jo_Smith2" here.
    for (int i = 0; i < tuid.length(); i++) {
      c = tuid.charAt(i);
      if (c == '_' || Character.isDigit(c)
              || (c >= 'a' && c <= 'z')
              || (c >= 'A' && c <= 'Z')) {
        safeTuid = safeTuid + c;
      }
    }

    // The name is the cleaned user name, a media timestamp, a new Guid, and this component's id,
    // joined with underscores and ending in ".jpg".
    oldmd.setMuid(safeTuid + DateTime.getMediaFileTimeStamp() + "_" + new Guid() + "_" + getId() + ".jpg");

    mcHelper.saveMediaDataDirect();

  }

  public byte[] getExif(InputStream is) {
    return exifData;
  }

  /**
   * Parses at most once per model: a cached exifData skips the stream. The result is true only
   * when the cache holds more than one byte. A null stream is not read and only reports the cached
   * state.
   */
  public boolean hasExif(InputStream is) throws IOException {
    if (is != null) {
      if (exifData == null) {
        parseExif(is);
      }
    }

    return (exifData == null) ? false : (exifData.length > 1) ? true : false;
  }

  private byte[] getOutputTemplate() {
    return new byte[]{};
  }

  /**
   * Requires exifData filled by hasExif. It copies the first two input bytes, writes the cached
   * segment with its length bytes, then streams the rest in 1024-byte chunks. The input is closed
   * but the output is left open and returned.
   */
  public OutputStream restoreExifToImageStream(InputStream is, OutputStream os) throws IOException {
    Application.log(800, "Rewriting Exif to stream....");
    byte[] frmc = new byte[2];
    is.read(frmc);
    os.write(frmc);
    os.write(new byte[]{});
    os.write(exifData);
    byte[] rb = new byte[1024];

    int r = 0;
    while ((r = is.read(rb)) != -1) {
      os.write(rb, 0, r);
    }

    Application.log(800, "Restoring Exf Data done....");
    is.close();
    return os;

  }

  /**
   * Same byte sequence as restoreExifToImageStream, but the remainder is copied by the display
   * manager's copyBytes instead of a local loop.
   */
  public OutputStream restoreExifToImageStreams(InputStream is, OutputStream os) throws IOException {
    Application.log(800, "Rewriting Exif to stream....");
    byte[] frmc = new byte[2];
    is.read(frmc);
    os.write(frmc);
    os.write(new byte[]{});
    os.write(exifData);

    Application.getDisplayManager().copyBytes(is, os);

    Application.log(800, "Restoring Exf Data done....");
    is.close();
    return os;

  }

  /**
   * Writes the JPEG header, a location and date Exif block and then the rest of the image.
   *
   * @param is                  - The Original Jpeg Image stream
   * @param lat                 - The latitude in decimal degrees
   * @param lon                 - The longitude in decimal degrees
   * @param isNormalOrientation - Whether the photo has normal orientation
   * @param os                  - The output stream for the newly stamped photo
   * @param exifDate            - The date of the photo
   * @throws IOException
   */
  public OutputStream addLocationExifToImageStream(
          InputStream is, double lat, double lon,
          Boolean isNormalOrientation, OutputStream os, String exifDate)
          throws IOException {

    //The byte order IS VERY IMPORTANT !
    Application.log(800, "About to decode lat/long....");
    // Sign picks the hemisphere letter, and the magnitude alone goes into the rationals, so -0.5
    // becomes 'S' with 0.5.
    byte lat1 = (lat < 0) ? ((byte) 'S') : ((byte) 'N');
    byte lon1 = (lon < 0) ? ((byte) 'W') : ((byte) 'E');
    Application.log(800, "lat/long done....");

    byte[] baos = getOutputTemplate();

    Application.log(800, "About turn lat/lon to rational....");
    byte[] lat2 = ConvertToRationalTriplet(Math.abs(lat));
    byte[] lon2 = ConvertToRationalTriplet(Math.abs(lon));

    Application.log(800, "About read and write jpeg header....");
    byte[] frmc = new byte[2];
    // Passes the first two bytes of the source image straight through before the patched block.
    is.read(frmc);
    os.write(frmc);

    Application.log(800, "About to set orientation byte....");
    // Writes 1 when orientation is normal and 6 otherwise, as one byte at offset 40.
    byte[] orientation = {(isNormalOrientation.booleanValue() ? (byte) 1 : (byte) 6)};
    baos = copyBytes(orientation, baos, 40, 40 + 1);

    Application.log(800, "About to set lat....");

    byte[] refLat = {lat1};
    baos = copyBytes(refLat, baos, LATITUDEREF, LATITUDEREF + 1);
    byte[] refLon = {lon1};
    baos = copyBytes(refLon, baos, LONGITUDEREF, LONGITUDEREF + 1);

    Application.log(800, "About to set lon....");

    // copyBytes reverses what ConvertToRationalTriplet returned, so the slot ends up as degrees,
    // 1, minutes, 1, seconds, 100, each a 4-byte little-endian value.
    baos = copyBytes(lat2, baos, RATIONALLATITUDE, RATIONALLATITUDE + lat2.length);
    baos = copyBytes(lon2, baos, RATIONALLONGITUDE, RATIONALLONGITUDE + lon2.length);

    // Reversed here because copyBytes reverses again, which leaves the date text in its normal
    // order. The span uses exifDate.length(), which equals the UTF-8 byte count only for
    // single-byte characters.
    byte[] dateTimeBytes = reverseBytes(exifDate.getBytes("UTF-8"));
    baos = copyBytes(dateTimeBytes, baos, EXIFDATETIMELOCATION, EXIFDATETIMELOCATION + exifDate.length());
    baos = copyBytes(dateTimeBytes, baos, EXIFORGDATETIMELOCATION, EXIFORGDATETIMELOCATION + exifDate.length());

    Application.log(800, "About to copy remainder of file....");

    // The patched block is written byte by byte, then the rest of the input is copied. The input
    // stream is not closed here.
    for (byte b : baos) {
      os.write(b);
    }

    byte[] rb = new byte[1024];

    int r = 0;
    while ((r = is.read(rb)) != -1) {
      os.write(rb, 0, r);
    }

    Application.log(800, "Exif Data done....");
    return os;
  }

  /**
   * Converts a latitude or longitude from decimal degrees to a rational triplet of 24 bytes,
   * where the first rational is the integral degrees, the second is the integral minutes, and the third is
   * the seconds to the 2nd decimal point. Each rational is a 4 byte numerator followed by a 4 byte denominator.
   *
   * @param value The latitude or longitude value in decimal degrees.
   * @return The components of the fixed degrees, minutes, and seconds.
   */
  public static byte[] ConvertToRationalTriplet(double value) {
    final int degrees = (int) Math.floor(value);
    // Example: 1.2575 gives degrees 1 and minutes 0.2575 × 60 = 15.45, so 15. Seconds become 0.45
    // × 60 = 27, stored as 2700 over 100. Floating rounding can move the last digit.
    final double minutesAsDouble = ((double) degrees - value) * -60.0d;
    final int minutes = (int) Math.floor(minutesAsDouble);
    final double secondsAsDouble = (minutesAsDouble - (double) minutes) * 60.0d;
    final int seconds = (int) Math.round(Math.abs(secondsAsDouble) * 100); // store to the 2nd decimal point

    final byte[] components;
    components = new byte[24];

    final byte[] degreesBytes = intToBytes(degrees);
    final byte[] minutesBytes = intToBytes(minutes);
    final byte[] secondsBytes = intToBytes(seconds);
    final byte[] denomBytes = intToBytes(100);

    final byte[] unit1 = intToBytes(1);

    // Each copyBytes call reverses a big-endian int into its slot, making it little-endian. The
    // final reverseBytes flips the whole array, so the caller gets 100, seconds, 1, minutes, 1,
    // degrees, each big-endian.
    byte[] subject = copyBytes(degreesBytes, components, 0, 4);
    subject = copyBytes(unit1, subject, 4, 8);
    subject = copyBytes(minutesBytes, subject, 8, 12);
    subject = copyBytes(unit1, subject, 12, 16);
    subject = copyBytes(secondsBytes, subject, 16, 20);
    return reverseBytes(copyBytes(denomBytes, subject, 20, 24));
  }


  /**
   * {@inheritDoc}
   */
  public final Class getReturnedDataType() {
    return Logical.class;
  }


  /**
   * {@inheritDoc}
   */
  public final String getReturnedDataTypeString() {
    return "logical";
  }

  /**
   * Fills dest[from, to) with source read from its last byte backwards and returns dest itself.
   * For example, {1,2,3,4} into 0 to 4 gives {4,3,2,1}. The span must not exceed source.length.
   */
  private static byte[] copyBytes(byte[] source, byte[] dest, int from, int to) {

    int scount = source.length - 1;
    for (int dcount = from; dcount < to; dcount++) {
      dest[dcount] = source[scount];
      scount--;
    }
    return dest;
  }

  /**
   * {@inheritDoc}
   */
  public DataType getObservableData() {
    // The observable value is true exactly when media data is present.
    if (getMediaData() == null) {
      return new Logical(false);
    }

    return new Logical(true);
  }

  /**
   * {@inheritDoc}
   */
  public final String getDefaultMuid() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public void setMuid(final String muid) {

    // Records the prior state first, switches the helper to the new muid, then notifies listeners
    // before any re-save below.
    final boolean hadMediaData = isMediaDataAssigned();
    mcHelper.setMuid(muid);
    mediaDataChanged(mcHelper.getMediaData(), hadMediaData);

    // Media with form field id -1 is linked to this component's id and persisted straight away.
    if (mcHelper != null && mcHelper.getMediaData() != null && mcHelper.getMediaData().getFormFieldId() == -1) {
      mcHelper.getMediaData().setFormFieldId(getIdInt());
      mcHelper.saveMediaDataDirect();
    }

    if (muid != null && muid.length() > 0) {
      //Only a purely numeric muid without a .jpg extension is parsed as an id
      boolean create = false;
      int id = 0;
      try {
        // Both platform branches apply the same test. Only a muid with no ".jpg" and made only of
        // ASCII digits is parsed as an id. "42" qualifies, "42.jpg" does not, and a digit string
        // too long for an int throws inside the try and is only logged.
        if (WorkMobile.isCn1IOS) {
          if (muid.indexOf(".jpg") == -1) {
            boolean allDigits = true;

            for (int i = 0; i < muid.length(); i++) {
              char c = muid.charAt(i);
              if (!(c >= '0' && c <= '9')) {
                allDigits = false;
                break;
              }
            }

            if (allDigits) {
              id = Integer.parseInt(muid);
              create = true;
            }
          }
        } else {
          if (muid.indexOf(".jpg") == -1) {
            boolean allDigits = true;

            for (int i = 0; i < muid.length(); i++) {
              char c = muid.charAt(i);
              if (!(c >= '0' && c <= '9')) {
                allDigits = false;
                break;
              }
            }

            if (allDigits) {
              id = Integer.parseInt(muid);
              create = true;
            }
          }
        }

      } catch (Exception e) {
        Application.log(900, "", e);
      }
      // An id of 0 is ignored. For a positive id, the current bytes are stored again under a
      // freshly generated ".jpg" muid, built as in updateMediaDataForCopy, and saved.
      if (create && id > 0) {
        if (mcHelper != null && mcHelper.getMediaData() != null) {

          final byte[] mediaDataToSave = mcHelper.getMediaData().getData();
          final String tuid = Strings.replaceAll(WorkMobile.getApplication().getUsername(), " ", "_");

          //Keep only underscores, digits and ASCII letters from the username
          String safeTuid = "";

          char c;
          for (int i = 0; i < tuid.length(); i++) {
            c = tuid.charAt(i);
            if (c == '_' || Character.isDigit(c)
                    || (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')) {
              safeTuid = safeTuid + c;
            }
          }

          updateMediaData(mediaDataToSave, safeTuid + DateTime.getMediaFileTimeStamp() + "_" + new Guid() + "_" + getId() + ".jpg");
          mcHelper.saveMediaDataDirect();
        }
      }
    }

    // A verification failure is not thrown. The user is shown a warning and the muid is logged
    // with the exception.
    if (getMuid() != null && getMuid().length() > 0) {
      try {
        mcHelper.verifyMediaData();
      } catch (Exception e) {
        Application.getDisplayManager().showInformation("IMPORTANT - There appears to have been a problem saving this photo!!!!");
        Application.log(1000, "Failed to verify media : " + getMuid(), e);
      }
    }

  }

  /**
   * {@inheritDoc}
   */
  public String getMuid() {
    return mcHelper.getMuid();
  }

  public boolean trySetValue(final String logicalValue) {
    return false;
  }

  public String getJsValue() {

    // Returns the image bytes as Base64 for script access, or null when there is no media data or
    // its data is null.
    final MediaData md = mcHelper.getMediaData();
    byte[] imageData = null;
    if (md != null && (imageData = md.getData()) != null) {
      return Application.encodeBase64(imageData);
    }

    return null;
  }

  /**
   * Simple method to create a byte array of length four
   * out of an int.
   *
   * @param number the int to convert
   * @return byte aray with four bytes of int
   */
  static byte[] intToBytes(int number) {
    // Big-endian: 100 becomes {0, 0, 0, 100}, and 1 becomes {0, 0, 0, 1}.
    byte[] bytes = new byte[4];
    bytes[0] = (byte) (number >>> 24);
    bytes[1] = (byte) (number >>> 16);
    bytes[2] = (byte) (number >>> 8);
    bytes[3] = (byte) (number >>> 0);
    return bytes;
  }

  /**
   * reverses or mirrors a byte array
   *
   * @param bytes
   * @return
   */
  static byte[] reverseBytes(byte[] bytes) {
    // Swaps in place from both ends and returns the same array, so the caller's array is changed.
    // Null input returns null.
    if (bytes == null) {
      return null;
    }
    byte b;
    for (int i = bytes.length - 1, j = 0; i > j; i--, j++) {
      b = bytes[i];
      bytes[i] = bytes[j];
      bytes[j] = b;
    }
    return bytes;
  }

  public void onUserDataEntered(final MediaData mediaData) {
    // User-entered media is applied only by its muid, through the full setMuid path including
    // re-save and verification.
    setMuid(mediaData.getMuid());
  }

  /**
   * {@inheritDoc}
   */
  public void addMediaDataListener(final MediaDataListener listener) {
    // Adding a listener that is already present has no effect, so a peer registered twice is
    // notified once.
    if (!mediaDataListeners.contains(listener)) {
      mediaDataListeners.addElement(listener);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeMediaDataListener(final MediaDataListener listener) {
    mediaDataListeners.removeElement(listener);
  }

  /**
   * {@inheritDoc}
   */
  public void addButtonTextListener(final ButtonTextListener listener) {
    if (!buttonTextListeners.contains(listener)) {
      buttonTextListeners.addElement(listener);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeButtonTextListener(final ButtonTextListener listener) {
    buttonTextListeners.removeElement(listener);
  }

  /**
   * Overriden to add any MediaDataListener or ButtonTextListener peer to
   * the subscribers of this model.
   */
  public void setNativePeer(final ComponentPeer peer) {
    // The base class handles the peer first, and then the peer is subscribed to whichever of the
    // two listener kinds it implements.
    super.setNativePeer(peer);

    if (peer instanceof MediaDataListener) {
      // This peer must find out when new media data is available.
      addMediaDataListener((MediaDataListener) peer);
    }

    if (peer instanceof ButtonTextListener) {
      // This peer must find out when new button text is available.
      addButtonTextListener((ButtonTextListener) peer);
    }
  }
}
