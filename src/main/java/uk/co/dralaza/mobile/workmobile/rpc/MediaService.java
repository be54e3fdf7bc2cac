/*
 * Extends Service with media download and upload, using separately set download and upload URLs.
 * Each download method takes an id, a revision and a width and height. Uploads report progress
 * through ProgressHandler. The constants give the header names, filename prefix and multipart
 * boundary that implementations use.
 */
package uk.co.dralaza.mobile.workmobile.rpc;

import java.io.IOException;

import uk.co.dralaza.mobile.ui.MediaData;

public interface MediaService extends Service {

    /**
     * Interface fields are implicitly public, static and final, so these are constants.
     */
    public static String HEADER_KEY_FILENAME = "content-disposition";
    public static String HEADER_KEY_MEDIA_TYPE = "ImageUseTypeEnum";
    public static String HEADER_KEY_MIME_TYPE = "Content-Type";
    public static String HEADER_KEY_REVISION = "CurrentRevision";
    public static String HEADER_VALUE_FILENAME_PREFIX = "attachment; filename=";
    public static String MULTI_PART_BOUNDARY = "serious-banana-acid";

    /**
     * Called during an upload with the bytes sent so far and the total to send.
     */
    public interface ProgressHandler {

        void onProgress(final long sent, final long total);
    }

    public abstract MediaData downloadBrandingMedia(final String id,
                                                    final String revision, final int width, final int height)
            throws IOException;

    public abstract MediaData downloadDocumentMedia(final String id,
                                                    final String revision, final int width, final int height)
            throws IOException;

    public abstract MediaData downloadMedia(final String id,
                                            final String revision, final int width, final int height)
            throws IOException;

    public abstract void setMediaDownloadURL(final String url);

    public abstract void setMediaUploadURL(final String url);

    public abstract void uploadMedia(final MediaData mediaData,
                                     final ProgressHandler progressHandler) throws IOException;

}
