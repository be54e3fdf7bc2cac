package uk.co.dralaza.mobile.ui;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.utils.Strings;

/**
 * Represents a piece of media information.
 */
public final class MediaData {

    /**
     * The media type for unknown media.
     */
    public static final int MEDIA_TYPE_UNKNOWN = 0;

    /**
     * The media type for an image.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * The media type for a photograph (as captured using the camera, etc.).
     */
    public static final int MEDIA_TYPE_PHOTO = 2;

    /**
     * The media type for a piece of XML data that specifies some data to be used within a datasource.
     */
    public static final int MEDIA_TYPE_XML_DATA_SOURCE = 3;

    /**
     * The media type for a generic attachment file.
     */
    public static final int MEDIA_TYPE_ATTACHMENT = 4;
    
    /**
     * The media type for formatted text.
     */
    public static final int MEDIA_TYPE_XML_FORMATTED_TEXT = 5;

    /**
     * The media type for video.
     */
    public static final int MEDIA_TYPE_VIDEO = 6;

    /**
     * The media type for audio
     */
    public static final int MEDIA_TYPE_AUDIO = 7;

    /**
     * The media type for zip
     */
    public static final int MEDIA_TYPE_ZIP = 8;
    
    /**
     * The mime type for JPEG data.
     */
    public static final String MIME_TYPE_JPEG = "image/jpeg";
    
    /**
     * The mime type for XML data.
     */
    public static final String MIME_TYPE_XML = "text/xml";
    
    /**
     * The mime type for Video
     */
    public static final String MIME_TYPE_VIDEO = "video/mp4";

    /**
     * The mime type for Audio
     */
    public static final String MIME_TYPE_AUDIO = "audio/mp4";

    /**
     * The mime type for Zip
     */
    public static final String MIME_TYPE_ZIP = "application/zip";
    
    /** The ID of the form field that this media is related to. */
    private int formFieldId = -1;
    
    /**
     * Holds either raw media bytes or, for video, audio and zip items, the text "folder::file".
     * The extract methods parse that text back into separate folder and file names.
     */
    private byte[] data;
    private String filename;
    private int mediaType;
    private String mimeType;
    private String muid;

    /** The revision number of the media. */
    private int revisionNumber;
    
    /** The video file name of this media data. */
    private String videoFileName = null;
    
    /** The video file folder of this media data. */
    private String videoFolderName = null;

    /** The audio file name of this media data. */
    private String audioFileName = null;
    
    /** The audio file folder of this media data. */
    private String audioFolderName = null;
    
    /** The attachment file name of this media data. */
    private String attachmentFileName = null;
    
    /** The attachment file folder of this media data. */
    private String attachmentFolderName = null;

    /** Specify if media data has been uploaded. */
    private boolean uploaded;
    
    /**
     * The MUID is mandatory, so a null MUID makes construction throw. Every other field keeps its
     * default: media type 0 (MEDIA_TYPE_UNKNOWN), form field ID -1, revision 0 and not uploaded.
     */
    public MediaData(String muid) {
        super();
        setMuid(muid);
    }
    
    /**
     * Attempt to extract and remember the attachment file folder and name within the ext location.
     */    
    private void extractAttachmentInfoFromData() {
        // If the media type is zip and the data object is not null then extract the attachment file name.
        if (getMediaType() == MEDIA_TYPE_ZIP && this.data != null) {
            // Decoded with the platform default charset, which matches the getBytes() calls in the
            // setters that write this text.
            String dataString = new String(this.data);
            
            // If the text can be seperated by '::' then it is valid so extract the media data.
            if (dataString.indexOf("::") > 1) {
                attachmentFolderName = dataString.substring(0, dataString.indexOf("::"));
                // The first "::" splits the text, so a file name that itself contains "::" is kept
                // whole.
                attachmentFileName = dataString.substring(dataString.indexOf("::")+2);
            } else {
                // Data that does not parse gives a localised prompt as the file name and an empty
                // folder. Because the name is now non-null, the getters will not parse again.
                attachmentFileName = Application.getText("APP_CHOOSE_FILE");
                attachmentFolderName = "";
            }
        }        
    }
    
    /**
     * Attempt to extract and remember the audio file folder and name within the ext location.
     */    
    private void extractAudioInfoFromData() {
        // If the media type is audio and the data object is not null then extract the audio file name.
        if (getMediaType() == MEDIA_TYPE_AUDIO && this.data != null) {
            String dataString = new String(this.data);
            
            // If the text can be seperated by '::' then it is valid so extract the media data.
            if (dataString.indexOf("::") > 1) {
                // Audio has no fallback. If the data does not parse, both names stay null and
                // every getter call parses again.
                audioFolderName = dataString.substring(0, dataString.indexOf("::"));
                audioFileName = dataString.substring(dataString.indexOf("::")+2);
            }
        }        
    }

    /**
     * Attempt to extract and remember the video file folder and name within the ext location.
     */    
    private void extractVideoInfoFromData() {
        // If the media type is video or audio and the data object is not null then extract the video file name.
        if ((getMediaType() == MEDIA_TYPE_VIDEO || getMediaType() == MEDIA_TYPE_AUDIO) && this.data != null) {
            // Audio items are parsed into the video fields too, so for audio getVideoFileName
            // returns the same name as getAudioFileName.
            String dataString = new String(this.data);
            
            // If the text can be seperated by '::' then it is valid so extract the media data.
            if (dataString.indexOf("::") > 1) {
                videoFolderName = dataString.substring(0, dataString.indexOf("::"));
                videoFileName = dataString.substring(dataString.indexOf("::")+2);
            }
        }        
    }

    /**
     * Removes the data from this <code>MediaData</code> object.
     */
    public void clearData() {
        this.data = null;
    }
    
    /**
     * Copies all of the properties from another <code>MediaData</code> into this one.
     * Note that the MUID must already be the same on each <code>MediaData</code> object
     * or a <code>java.lang.IllegalArgumentException</code> will be thrown.
     * 
     * @param otherMediaData the <code>MediaData</code> object to copy properties from.
     */
    public void copyFrom(MediaData otherMediaData) {
        // muid is never null here because setMuid rejects null. A null otherMediaData fails on the
        // field access.
        if (!muid.equals(otherMediaData.muid)) {
            throw new IllegalArgumentException("MUIDs must match!");
        }
        
        this.mediaType = otherMediaData.mediaType;
        this.mimeType = otherMediaData.mimeType;
        this.filename = otherMediaData.filename;
        this.revisionNumber = otherMediaData.revisionNumber;
        this.formFieldId = otherMediaData.formFieldId;
        // The array reference is shared, not copied, so both objects see later changes to its
        // contents. The derived video, audio and attachment names are reset so the getters derive
        // them again from the copied data.
        this.data = otherMediaData.data;
        this.uploaded = otherMediaData.uploaded;
        this.videoFileName = null;
        this.videoFolderName = null;
        this.audioFileName = null;
        this.audioFolderName = null;
        this.attachmentFileName = null;
        this.attachmentFolderName = null;
    }

    /**
     * Delete the attachment file
     * and sets the attachment file to <code>null</code>.
     * This must be also called when the <code>MediaData</code> is purged.
     */
    public void deleteAttachmentFile() {
        // Delete the attachment file.
        Application.getHost().deleteVideoFile(getAttachmentFolderName(), getAttachmentFileName());
        
        // Null the attachment file and folder names
        attachmentFolderName = null;
        attachmentFileName = null;          
        // Clearing data stops a later getter from deriving the deleted file's path again.
        this.data = null;
    }
    
    /**
     * Delete the audio file
     * and sets the audio file to <code>null</code>.
     * This must be also called when the <code>MediaData</code> is purged.
     */
    public void deleteAudioFile() {
        // Delete the audio file.
        Application.getHost().deleteVideoFile(getAudioFolderName(), getAudioFileName());
        
        // If the audio file is MP3, also delete the matching WAV file.
        if (audioFileName.indexOf(".mp3") != -1) {
            // For example, "clip.mp3" becomes "clip.wav". Every ".mp3" in the name is replaced.
            String audioFileName2 = Strings.replaceAll(audioFileName, ".mp3", ".wav");
            Application.getHost().deleteVideoFile(audioFolderName, audioFileName2);
        }
        
        // Null the audio file and folder names
        audioFolderName = null;
        audioFileName = null;          
        // Clearing data stops a later getter from deriving the deleted file's path again.
        this.data = null;
    }
    
    /**
     * Delete the video file
     * and sets the video file to <code>null</code>.
     * This must be also called when the <code>MediaData</code> is purged.
     */
    public void deleteVideoFile() {
        // Delete the video file.
        Application.getHost().deleteVideoFile(getVideoFolderName(), getVideoFileName());
        
        // Null the video file and folder names
        videoFolderName = null;
        videoFileName = null;          
        // Clearing data stops a later getter from deriving the deleted file's path again.
        this.data = null;
    }


    /**
     * Returns the attachment file name for the given media data.
     * Only returned data for media type = MEDIA_TYPE_ZIP
     * 
     * @return the path of the attachment file name, or <code>null</code>
     *         if the given media type isn't MEDIA_TYPE_ZIP.
     */
    public String getAttachmentFileName() {
        // Derived lazily from data. A null file name is the signal to parse, so the name and
        // folder are filled together.
        if (attachmentFileName == null) {
            extractAttachmentInfoFromData();
        }
        
        return attachmentFileName;
    }
    
    /**
     * Returns the attachment folder name for the given media data.
     * Only returned data for media type = MEDIA_TYPE_ZIP
     * 
     * @return the folder of the attachment file name, or <code>null</code>
     *         if the given media type isn't MEDIA_TYPE_ZIP.
     */
    public String getAttachmentFolderName() {
        // Checks the file name, not the folder, so this getter and getAttachmentFileName agree
        // after one parse.
        if (attachmentFileName == null) {
            extractAttachmentInfoFromData();
        }
        
        return attachmentFolderName;
    }
    
    /**
     * Returns the audio file name for the given media data.
     * Only returned data for media type = MEDIA_TYPE_AUDIO
     * 
     * @return the name of the audio file name, or <code>null</code>
     *         if the given media type isn't MEDIA_TYPE_AUDIO.
     */
    public String getAudioFileName() {
        // Derived lazily from data. Stays null unless the media type is audio and the data
        // contains a valid separator.
        if (audioFileName == null) {
            extractAudioInfoFromData();
        }
        
        return audioFileName;
    }
    
    /**
     * Returns the audio folder name for the given media data.
     * Only returned data for media type = MEDIA_TYPE_AUDIO::(audiofolder name)
     * 
     * @return the path of the audio folder name, or <code>null</code>
     *         if the given media type isn't MEDIA_TYPE_AUDIO.
     */
    public String getAudioFolderName() {
        // Checks the file name, not the folder, so this getter and getAudioFileName agree after
        // one parse.
        if (audioFileName == null) {
            extractAudioInfoFromData();
        }
        
        return audioFolderName;
    }

    /**
     * Returns the raw data for a piece of media.
     * 
     * @return the raw data for the media.
     */
    public byte[] getData() {
        // If we don't have any data then return an empty array rather than null.
        return (this.data == null ? new byte[0] : this.data);
    }

    /**
     * Returns the extension of the filename if any.
     * 
     * @return the extension of the filename including the dot, or an empty string if there is none.
     */
    public String getExtension() {
        // Stays empty when there is no filename or no dot in it.
        String extension = "";
        if (this.filename != null) {
        	int extIndex = this.filename.lastIndexOf('.');
        	if (extIndex != -1 && extIndex < this.filename.length()) {
        		// Takes from the last dot onward. For example, "photo.final.jpg" gives ".jpg" and
        		// "name." gives ".".
        		extension = this.filename.substring(extIndex);
        	}
        }
        return extension;
    }

    /**
     * Returns the name of the file used to record this media as if the user had picked it from
     * an existing file on the file system.
     * 
     * @return the filename of the media; an empty string if none is set.
     */
    public String getFilename() {
        // Never null. A missing filename reads as an empty string.
        return this.filename == null ? "" : this.filename;
    }
    
    /**
     * Returns the ID of the form field that the given media item is linked to. If no form field ID has been set, this will be equal to <code>-1</code>.
     * 
     * @return the ID of the form field that the given media item is linked to.
     */
    public int getFormFieldId() {
        return this.formFieldId;
    }

    /**
     * Returns the type of this media (represented by one of the MEDIA_TYPE_xxx constants).
     * 
     * @return the type of this media.
     */
    public int getMediaType() {
        return this.mediaType;
    }

    /**
     * Returns the mime type of the media.
     * 
     * @return the mime type; will never be <code>null</code>.
     */
    public String getMimeType() {
        return (this.mimeType == null ? "" : this.mimeType);
    }
    
    /**
     * Returns a unique indentifier for a a piece of media.
     * 
     * @return a unique indentifier for a a piece of media.
     */
    public String getMuid() {
        return this.muid;
    }

    /**
     * Returns the revision number of the <code>MediaData</code> item.
     * 
     * @return the revision number of the <code>MediaData</code> item.
     */
    public int getRevisionNumber() {
        return this.revisionNumber;
    }

    /**
     * Returns whether this media item has been uploaded.
     * 
     * @return whether this media item has been uploaded.
     */
    public boolean getUploaded() {
        return uploaded;
    }

    /**
     * Returns the video file name for the given media data.
     * Only returned data for media type = MEDIA_TYPE_VIDEO
     * 
     * @return the name of the video file name, or <code>null</code>
     *         if the given media type isn't MEDIA_TYPE_VIDEO.
     */
    public String getVideoFileName() {
        // Also fills in for audio items, since extractVideoInfoFromData accepts MEDIA_TYPE_AUDIO.
        if(videoFileName == null) {
            extractVideoInfoFromData();
        }
        
        return videoFileName;
    }
    
    /**
     * Returns the video folder name for the given media data.
     * Only returned data for media type = MEDIA_TYPE_VIDEO::(videofolder name)
     * 
     * @return the path of the video folder name, or <code>null</code>
     *         if the given media type isn't MEDIA_TYPE_VIDEO.
     */
    public String getVideoFolderName() {
        if(videoFileName == null) {
            extractVideoInfoFromData();
        }
        
        return videoFolderName;
    }

    /**
     * Returns whether this data item represents user captured upstream data
     * rather than downstream data sent to the device by the server.
     * @return whether this data item represents user captured upstream data
     *    rather than downstream data sent to the device by the server.
     */
    public boolean isUserCapturedData() {
        // Only these three types are eligible for removal in
        // MediaManager.purgeUnneededProducedMediaItems.
        return (this.mediaType == MEDIA_TYPE_PHOTO ||  // Photos are always user-captured
        		this.mediaType == MEDIA_TYPE_VIDEO ||
        		this.mediaType == MEDIA_TYPE_AUDIO
        	   );
    }

    /**
     * Sets the attachment file name for the given media data.
     * Also changes the media type to MEDIA_TYPE_ZIP, sets the MIME type to MIME_TYPE_ZIP, and sets
     * the data bytes to "folder::file".
     * 
     * @param attachmentfilepath
     * The path of the attachment file to be selected and stored.
     * @param mediadatapath
     * The path of the media data recording folder.
     */
    public void setAttachmentFileName(String attachmentfilepath, String mediadatapath) {
        attachmentFileName = attachmentfilepath;
        attachmentFolderName = mediadatapath;
        mimeType = MediaData.MIME_TYPE_ZIP;
        mediaType = MEDIA_TYPE_ZIP;
        
        // Writes the same "folder::file" format that extractAttachmentInfoFromData parses. A null
        // argument becomes the text "null" through string concatenation.
        data = new String(mediadatapath + "::" + attachmentfilepath).getBytes();
    }
    
    /**
     * Sets the audio file name for the given media data.
     * Also changes the media type to MEDIA_TYPE_AUDIO, sets the MIME type to MIME_TYPE_AUDIO, and sets
     * the data bytes to "folder::file".
     * 
     * @param audiofilepath
     * The path of the audio file to be recorded and stored.
     * @param mediadatapath
     * The path of the media data recording folder.
     */
    public void setAudioFileName(String audiofilepath, String mediadatapath) {
        audioFileName = audiofilepath;
        audioFolderName = mediadatapath;
        mimeType = MediaData.MIME_TYPE_AUDIO;
        mediaType = MEDIA_TYPE_AUDIO;
        
        // Writes the "folder::file" format that extractAudioInfoFromData and
        // extractVideoInfoFromData parse.
        data = new String(mediadatapath + "::" + audiofilepath).getBytes();
    }

    /**
     * Sets the raw data for a piece of media.
     * 
     * @param data the raw data for a piece of media.
     */
    public void setData(byte[] data) {
        // Stores the reference as given. Null is allowed, and getData then returns an empty array.
        // Names already derived are not reset.
        this.data = data;
    }

    /**
     * Sets the name of the file used to record this media as if the user had picked it from
     * an existing file on the file system.
     * 
     * @param filename the name of the file used to record this media as if the user had picked it from
     *                 an existing file on the file system.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * @param formFieldId the ID of the form field that the given media item is linked to.
     */
    public void setFormFieldId(int formFieldId) {
        this.formFieldId = formFieldId;
    }
    
    /**
     * Sets the type of this media.
     * <p>
     * <b>Note that this MUST be one of the MEDIA_TYPE_xxx constants.</b>
     * 
     * @param mediaType the type of this media.
     */
    public void setMediaType(int mediaType) {
        // Cached file and folder names are not reset when the type changes.
        this.mediaType = mediaType;
    }

    /**
     * Sets the mime type of the media data.
     * 
     * @param mimeType the mime type to set.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    
    /**
     * Sets the unique identifier for this media data.
     * <p>
     * Note: This cannot be <code>null</code>.
     * 
     * @param muid The unique identifier for this media data.
     */
    public void setMuid(String muid) {
        // Rejecting null here keeps copyFrom's muid.equals call from failing on this object.
        if (muid == null) {
            throw new IllegalArgumentException("MUID must not be null.");
        }
        this.muid = muid;
    }

    /**
     * Sets the revision number of the <code>MediaData</code> item .
     * 
     * @param revisionNumber the value to set.
     */
    public void setRevisionNumber(int revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    /**
     * @param uploaded the uploaded status of a media item.
     */
    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * Sets the video file name for the given media data.
     * Also changes the media type to MEDIA_TYPE_VIDEO, sets the MIME type to MIME_TYPE_VIDEO, and sets
     * the data bytes to "folder::file".
     * 
     * @param videofilepath
     * The path of the video file to be recorded and stored.
     * @param mediadatapath
     * The path of the media data recording folder.
     */
    public void setVideoFileName(String videofilepath, String mediadatapath) {
        this.videoFileName = videofilepath;
        this.videoFolderName = mediadatapath;
        this.mimeType = MediaData.MIME_TYPE_VIDEO;
        this.mediaType = MEDIA_TYPE_VIDEO;
        // Writes the "folder::file" format that extractVideoInfoFromData parses.
        this.data = new String(mediadatapath + "::" + videofilepath).getBytes();
    }
}
