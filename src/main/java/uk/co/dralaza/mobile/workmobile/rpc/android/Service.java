/*
 * Sends SOAP requests and moves media over HttpURLConnection. XML actions are wrapped by
 * SoapHelper and posted to the service URL. The text of the RequestResult element in the reply is
 * then parsed again and replayed to the Action as start, end and text events. Downloads post
 * multipart fields and build a MediaData from the response body and headers, while uploadMedia
 * picks a path by media type: it streams audio and video with progress, streams attachments and
 * sound files, or posts image bytes that may be resized with EXIF handling. The three endpoint
 * URLs are instance state set through the setters, and multipart bodies are built from
 * writeMediaHeader, the data and writeMediaFooter in that order, all with one shared boundary.
 */
package uk.co.dralaza.mobile.workmobile.rpc.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.audio.FormAudioManager;
import uk.co.dralaza.mobile.components.BackgroundSoundModel;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.utils.HttpUtils;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.camera.CameraImageResizer;
import uk.co.dralaza.mobile.workmobile.rpc.Action;
import uk.co.dralaza.mobile.workmobile.rpc.ActionException;
import uk.co.dralaza.mobile.workmobile.rpc.InvalidAccessTokenException;
import uk.co.dralaza.mobile.workmobile.rpc.LogonDetailsException;
import uk.co.dralaza.mobile.workmobile.rpc.MediaService;
import uk.co.dralaza.mobile.workmobile.rpc.SoapHelper;
import uk.co.dralaza.mobile.workmobile.ui.android.components.PhotoPeer;
import uk.co.dralaza.mobile.xml.Attributes;

public class Service implements uk.co.dralaza.mobile.workmobile.rpc.Service, MediaService {

    /**
     * SOAP endpoint used by postXml and request; set through setURL.
     */
    private String url;
    /**
     * Element whose text parseResponse returns as the body of a SOAP reply.
     */
    private static final String RESULT_NAME = "RequestResult";
    /**
     * Size of every read buffer and the chunk length used for streamed uploads.
     */
    private final static int BUFFER_SIZE = 1024;
    /**
     * Multipart boundary shared by every request body this class writes; the fields, part header
     * and footer of one body must all use the same value.
     */
    private static final String BOUNDARY = "serious-banana-acid";
    /**
     * Set by setMediaUploadURL; uploadMedia throws IllegalStateException while it is null, and
     * every upload helper posts to it.
     */
    private String mediaUploadUrl;
    /**
     * Set by setMediaDownloadURL; downloadMedia throws IllegalStateException while it is null.
     */
    private String mediaDownloadUrl;

    /**
     * Captured once per instance and matched, lowercased, against a vendor name to decide the
     * extra rotation and the fallback resizing in the image paths.
     */
    String deviceModel = Build.MODEL;
    String deviceManufacturer = Build.MANUFACTURER;


    /**
     * Encodes a bitmap as PNG, where the quality argument is ignored because PNG is lossless.
     * Returns null for a null bitmap or when compression throws.
     */
    public static byte[] convertBitmapToByteArray(Bitmap bitmap){
        byte[] data = null;
        if (bitmap ==null) return data;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 , baos);
            data = baos.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Posts the access token, the size and the id under the given field name as multipart fields,
     * then turns the response body and headers into a MediaData. The three public download methods
     * differ only in the field name that carries the id.
     */
    private MediaData downloadMedia(String token, String muid, int width, int height, String field) throws IOException {
        if (this.mediaDownloadUrl == null) {
            throw new IllegalStateException("kxml.Service: mediaDownloadUrl not set");
        }
        // The requested box is made square on its larger side, so 300 by 200 becomes 300 by 300.
        if (width > height)
            height = width;
        else
            width = height;
        HttpURLConnection con = (HttpURLConnection) new URL(mediaDownloadUrl).openConnection();
        try {
            con.setDoOutput(true);
            con.setRequestMethod("GET");
            con.setRequestProperty("content-type", "multipart/form-data; boundary=" + BOUNDARY);

            // The form fields must be fully written and the stream closed before getResponseCode
            // sends the request and waits for the status.
            OutputStream output = con.getOutputStream();
            try {
                HttpUtils.writeField(output, "AccessToken", token, BOUNDARY);
                HttpUtils.writeField(output, "Width", width, BOUNDARY);
                HttpUtils.writeField(output, "Height", width, BOUNDARY);
                HttpUtils.writeField(output, field, muid, BOUNDARY);
                HttpUtils.writeBoundary(output, BOUNDARY);
            } finally {
                output.close();
            }

            con.connect();

            int response = con.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException("downloadMedia: HTTP " + response);
            }

            // The body is read only after a 200 status; any other status throws before the data is
            // touched.
            byte[] data = readResponseData(con);
            MediaData mediaData = new MediaData(muid);
            mediaData.setData(data);
            mediaData.setMimeType(con.getHeaderField("Content-Type"));
            // Missing numeric headers fall back to 0.
            mediaData.setMediaType(con.getHeaderFieldInt("ImageUseTypeEnum", 0));
            String filename = con.getHeaderField("content-disposition");
            // The 21 characters of the prefix are dropped, so 'attachment; filename=a.png' gives
            // 'a.png'; other values are kept as they are, and the name is null when the header is
            // absent.
            if (filename != null && filename.startsWith("attachment; filename=")) {
                filename = filename.substring(21);
            }
            mediaData.setFilename(filename);
            mediaData.setRevisionNumber(con.getHeaderFieldInt("CurrentRevision", 0));

            return mediaData;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Copies every attribute of the parser's current start tag into a name-to-value map, by index.
     */
    private static Attributes getAttributes(XmlPullParser p) {
        Attributes a = new Attributes();
        int n = p.getAttributeCount();
        for (int i = 0; i < n; ++i) {
            a.putValue(p.getAttributeName(i), p.getAttributeValue(i));
        }
        return a;
    }

    /**
     * Posts a SOAP body and returns the text of its RequestResult element, with one-minute
     * timeouts. Every failure leaves through rethrow unchanged: a non-200 status, an I/O error, or
     * a reply with no result element. Checked IOExceptions therefore reach callers even though the
     * method declares none.
     */
    private String getResponse(byte[] request, String url)  {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

            byte[] resp;
            try {
                int readTimeout = 60*1000;
                int connectionTimeout = 60 * 1000;

                con.setConnectTimeout(readTimeout);
                con.setReadTimeout(connectionTimeout);

                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                con.setRequestProperty("SoapAction", "\"http://www.esay-solutions.co.uk/BuffaloLiteGateway/Request\"");

                OutputStream out = con.getOutputStream();
                try {
                    out.write(request);
                } finally {
                    out.close();
                }

                con.connect();

                int resp_code = con.getResponseCode();
                Application.log(1000, "SERVICE Response return code : " + resp_code);

                if (resp_code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("android.Service: HTTP " + resp_code);
                }
                // The whole body is buffered before disconnect, and parsing happens afterwards on
                // those bytes.
                resp = readResponseData(con);
            } finally {
                con.disconnect();
            }
            String result = parseResponse(resp);
            // A null result means the reply parsed but held no RequestResult element.
            if (result == null) {
                throw new ActionException("android.Service: cannot find response");
            }
            return result;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Pull-parses UTF-8 XML and returns the text of the RequestResult element. If several appear,
     * the last one wins, and null comes back when none is found. Parser and read errors are
     * wrapped as ActionException.
     */
    public static String parseResponse(byte[] responseDecoded) {
        InputStreamReader reader = new InputStreamReader(
                new ByteArrayInputStream(responseDecoded),
                StandardCharsets.UTF_8);
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(reader);
            String result = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser
                    .next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals(RESULT_NAME)) {
                    result = parser.nextText();
                }
            }
            return result;
        } catch (XmlPullParserException | IOException ex) {
            throw new ActionException(ex);
        }
    }

    /**
     * Reads the connection's input stream to its end in 1024-byte chunks and returns all the
     * bytes; the stream is closed on every path, including when a read throws.
     */
    private static byte[] readResponseData(HttpURLConnection con) throws IOException {
        InputStream in = con.getInputStream();
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[BUFFER_SIZE];
            while (true) {
                int count = in.read(chunk);
                if (count < 0) {
                    return data.toByteArray();
                }
                data.write(chunk, 0, count);
            }
        } finally {
            in.close();
        }
    }

    @Override
    public MediaData downloadBrandingMedia(String token, String muid, int width, int height) throws IOException {
        return downloadMedia(token, muid, width, height, "BrandingImageId");
    }

    @Override
    public MediaData downloadDocumentMedia(String token, String muid, int width, int height ) throws IOException {
        return downloadMedia(token, muid, width, height, "librarydocumentid");
    }

    @Override
    public MediaData downloadMedia(String token, String muid, int width, int height) throws IOException {
        return downloadMedia(token, muid, width, height, "ImageId");
    }

    @Override
    public String postXml(String xml) throws IOException {

        byte[] request = SoapHelper.wrapRequest(xml);
        String response = getResponse(request, this.url);
        if(response.indexOf("error") != -1){
            throw new IOException("postXML Error in reply :  " + response);
        }
        return response;

    }

    @Override
    public void request(Action action) {

        String xml = action.toXML();
        // The background sound data value is first blanked where it appears as a FieldValue
        // attribute, then removed wherever else it occurs, so the request XML is sent without it.
        xml = xml.replaceAll("FieldValue=\"" + BackgroundSoundModel.BACKGROUND_SOUND_MODEL_DATA +"\"", "FieldValue=\"\"").replaceAll(""+BackgroundSoundModel.BACKGROUND_SOUND_MODEL_DATA, "");

        byte[] request = SoapHelper.wrapRequest(xml);
        final String url = this.url;
        String response = getResponse(request, url);
        // The result text is itself an XML document; it is re-encoded as UTF-8 for a second
        // parser.
        ByteArrayInputStream is = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));

        try {
            XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
            p.setInput(is, "UTF-8");

            int event;
            while ((event = p.next()) != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        action.processStartElement(p.getName(), getAttributes(p));
                        break;
                    case XmlPullParser.END_TAG:
                        action.processEndElement(p.getName());
                        break;
                    case XmlPullParser.TEXT:
                        // Text is trimmed, so whitespace between tags reaches the action as an
                        // empty string.
                        action.processCharacters(p.getText().trim());
                        break;
                }
            }
        } catch (XmlPullParserException ex) {
            Application.log(1000, "SERVICE In xmlPullParserException " + ex.getMessage());

            Application.log(1000,"ERROR LOG Sending to url " + url);
            Application.log(1000,"ERROR LOG SERVER BEING SENT : " + xml);
            Application.log(1000,"ERROR LOG RESPONSE FROM SERVER IS " + response);

            throw new ActionException(ex);
        } catch (LogonDetailsException ex) {
            Application.log(1000, "SERVICE In Logon Exception " + ex.getMessage());
            throw new ApplicationException(ex.getMessage(), ex);
        } catch (InvalidAccessTokenException ex) {
            Application.log(1000, "SERVICE In AcessTokenException " + ex.getMessage());
            throw ex;
        } catch (Throwable ex) {
            Application.log(1000, "SERVICE In Gen Exception (service) " + ex.getMessage());

            Application.log(1000,"ERROR LOG Sending to url " + url);
            Application.log(1000,"ERROR LOG SERVER BEING SENT : " + xml);
            Application.log(1000,"ERROR LOG RESPONSE FROM SERVER IS " + response);

            throw new ApplicationException("An unidentified network error occured", ex);
        }
    }

    /**
     * Returns a rotated copy. createBitmap sizes the result to the rotated bounds, so turning a
     * 400 by 300 bitmap by 90 degrees gives 300 by 400.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.setRotate(angle, source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }


    /**
     * Resizes image bytes and turns a landscape result upright by rotating it 90 degrees. It then
     * gets bytes back by writing a quality-100 JPEG to the wmimages folder and reading that file.
     * If the file cannot be written, the input bytes come back unchanged.
     */
    private byte[] resizeCopyForm(byte[] data){
        byte[] b = data;
        Bitmap bitmap;
        bitmap  = CameraImageResizer.resizeImage(data, false);
        if (bitmap.getWidth() > bitmap.getHeight())
            bitmap = rotateImage ( bitmap, 90 ) ;

        FileOutputStream fout = null;
        try {
            // resizeImageWithExif uses the same resized.jpg path, so each call overwrites the
            // previous result.
            File file = new File( ApplicationWrapper.getAppInstance().getMainActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "wmimages");
            file.mkdirs();
            File file2 = new File(file, "resized.jpg");
            fout = new FileOutputStream(file2);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();

            int len = (int)file2.length();
            b = new byte[len];
            byte[] b2 = new byte[len];

            FileInputStream f_in3 = new FileInputStream(file2);
            try {
                // A single read may return fewer bytes than asked for; the rest is read into a
                // scratch buffer and copied after them. With len 5000 and a first read of 4096,
                // bytesLeft is 904 and the copy lands at offset 4096.
                int bytesRead = f_in3.read(b, 0, len);
                if (bytesRead < len) {
                    int bytesLeft = len - bytesRead;
                    while (bytesLeft > 0) {
                        int read3 = f_in3.read(b2, 0, bytesLeft);
                        System.arraycopy(b2, 0, b, len - bytesLeft, read3);
                        bytesLeft -= read3;
                    }
                }

            } catch (IOException e) {// nothing
            } finally {
                f_in3.close();
            }
        }catch (Exception e){

        }
        return b;
    }



    /**
     * Streams a file as one multipart upload: the header fields, the file bytes, then the closing
     * boundary. When del is set and the upload succeeds, the file is queued with the display
     * manager for later deletion rather than removed here.
     */
    private void uploadAttachmentFile(MediaData media, File file, boolean del) throws IOException {

        Application.log(900, "Entered UploadAttachmentFile");
        HttpURLConnection con = (HttpURLConnection) new URL(mediaUploadUrl).openConnection();
        try {
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setReadTimeout(2 * 60000);
            con.setConnectTimeout(2*60000);

            // Chunked streaming lets the body go out without a known total length and without
            // holding it all in memory.
            con.setChunkedStreamingMode(BUFFER_SIZE);
            con.setUseCaches(false);

            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestMethod("POST");
            con.setRequestProperty("content-type", "multipart/form-data; boundary=" + BOUNDARY);


            OutputStream output = con.getOutputStream();

            long fileTam =  file.length() == 0 ? 0 :  file.length();


            Application.log(900, "Looking to upload a file of length " + fileTam);

            String fileName = media.getMuid();
            // Start is always 0 here, and the declared length is the file's full size.
            writeMediaHeader(output, fileName, String.valueOf(media.getFormFieldId()), media.getMimeType(), 0, fileTam, BOUNDARY);
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
            int bufferSize = BUFFER_SIZE;
            byte[] buffer = new byte[bufferSize];

            int bytesRead = 0;
            Application.log(900, "About to build stream");
            do{
                bytesRead = fileInputStream.read(buffer);
                if (bytesRead > 0) {
                    output.write(buffer, 0, bytesRead);
                }
            }while(bytesRead == bufferSize);

            } finally {
                fileInputStream.close();
            }

            Application.log(900, "Stream Built");

            writeMediaFooter(output, BOUNDARY);

            // Rough transfer time at 350 KiB per second: a 1 MiB file gives 8388608 / 358400 = 23
            // seconds in integer division.
            int ratebps = 350 * 1024;
            long timeElapsed = fileTam*8 / ratebps;

            Application.log(900, "About to connect");

            con.connect();

            Application.log(900, "Connected");

            // getResponseCode completes the request and blocks until the server's status arrives,
            // within the two-minute read timeout.
            int response = con.getResponseCode();
            Application.log(900, "Got response from server " + response);
            if (response != HttpURLConnection.HTTP_OK) {
                Application.log(900, "Throwing because of non 200 resp code : " + response);
                throw new IOException("uploadMedia: HTTP " + response);
            }

            Application.log(900, "Bg Upload successful");
            output.close();

            if (del){
                if (file.exists())
                    Application.getDisplayManager().addFileToDelete(file.getAbsolutePath());
            }

        }catch(IOException e){
            Application.log(900, "Bg IO Upload Exe " + e.getMessage());
            throw new IOException("uploadMedia (Video/audio): Error " + e.getMessage());
        }
        catch (Exception e) {
            Application.log(900, "Bg Upload Exe " + e.getMessage());
            throw e;
        } catch (OutOfMemoryError ome){
            Application.log(900, "Bg Upload Out of memory error");
            throw new ApplicationException("OutOfMemoryError when trying to upload bg audio");

        }
        finally {

            con.disconnect();
        }
    }

    /**
     * Streams an audio or video file as a multipart upload, reporting progress after each buffer.
     * On a 200 reply a video also gets a thumbnail uploaded, then the source file is deleted
     * unless the sent folder is supported. Other statuses drain the error body and throw, and
     * every IOException is rewrapped with its cause kept.
     */
    private void uploadAudioVideoFile(MediaData media, File file
            , boolean isVideo, MediaService.ProgressHandler handler) throws IOException{
        HttpURLConnection con = (HttpURLConnection) new URL(mediaUploadUrl).openConnection();

        try {
            long fileTam = file.length();

            con.setDoOutput(true);

            con.setChunkedStreamingMode(BUFFER_SIZE);
            con.setReadTimeout(2*60000);

            con.setRequestMethod("POST");
            con.setRequestProperty("content-type", "multipart/form-data; boundary=" + BOUNDARY);

            OutputStream output = con.getOutputStream();

            String fileName = media.getMuid();

            writeMediaHeader(output, fileName, String.valueOf(media.getFormFieldId()), media.getMimeType(), 0, fileTam, BOUNDARY);
            int read = 0;
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
            int bufferSize = BUFFER_SIZE;
            byte[] buffer = new byte[bufferSize];
            long total = 0;
            while((read = fileInputStream.read(buffer))>0){
                output.write(buffer, 0, read);
                if (handler != null){
                    total += read;
                    // The handler gets the running byte count and the full file length, for
                    // example 2048 of 10000 after two full buffers.
                    handler.onProgress(total, fileTam);

                }

            }
            } finally {
            try {
                fileInputStream.close();
            } catch (Throwable e) {
            }
            }

            writeMediaFooter(output, BOUNDARY);

            con.connect();

            int response = con.getResponseCode();

            output.close();

            if (response == HttpURLConnection.HTTP_OK){

                if (isVideo){
                    // The thumbnail must be taken before the deletion below. uploadVideoThumbnail
                    // deletes the file itself under the same condition, so the exists check here
                    // then finds it already gone.
                    uploadVideoThumbnail(file, media);
                }

                if (file.exists() != false && !WorkMobile.sentFolderSupported())
                    file.delete();


            } else {

                // A negative or unknown content length gives an empty buffer, and the error stream
                // is read at most once into it.
                byte data2[] = new byte[Math.max(con.getContentLength(), 0)];

                InputStream in = con.getErrorStream();
                try {
                    if (in != null) in.read(data2);
                }
                finally {
                    if ( in != null){
                        try {
                            in.close();
                        } catch (Throwable e2) {
                            //handle exception
                        }
                    }
                }
                throw new IOException("uploadMedia: HTTP " + response);

            }


        } catch(IOException e){
            throw new IOException("uploadMedia (Video/audio): Error " + e.getMessage(), e);
        }
        finally {

            con.disconnect();

        }
    }

    /**
     * Grabs the frame closest to 3 seconds into the video, since the time is in microseconds. It
     * scales the frame to a fixed 200-pixel shorter side and posts it as a PNG named from the
     * media id, with video.mp4 replaced by image.png. Exceptions are swallowed, and the source
     * file is deleted afterwards unless the sent folder is supported.
     */
    private void uploadVideoThumbnail(File copyFile, MediaData media) {
        Bitmap vidframe = null;
        try{

            MediaMetadataRetriever m = new MediaMetadataRetriever();
            try {

            m.setDataSource(copyFile.getAbsolutePath());

            vidframe = m.getFrameAtTime(3000000, MediaMetadataRetriever.OPTION_CLOSEST);
            } finally {
                m.release();
            }

            if(vidframe.getWidth() > 0 && vidframe.getHeight() > 0){

                int width = 0;
                int height = 0;
                int natWidth = vidframe.getWidth();
                int natHeight = vidframe.getHeight();

                // Scaling uses an integer factor from the shorter side: for 1280 by 720, f is 720
                // / 200 = 3, so the thumbnail becomes 426 by 200.
                if (natWidth < natHeight){
                    int f = natWidth / 200;
                    height = natHeight / f;
                    width = 200;
                } else if (natWidth > natHeight){
                    int f = natHeight / 200;
                    width = natWidth/f;
                    height = 200;
                } else {
                    width = 200;
                    height = 200;
                }

                vidframe = Bitmap.createScaledBitmap(vidframe, width, height, true);

                if (vidframe.getWidth() > 0){
                    HttpURLConnection con_video = null;
                    try {
                        con_video = (HttpURLConnection) new URL(mediaUploadUrl).openConnection();
                        con_video.setDoOutput(true);
                        con_video.setReadTimeout(20000);
                        con_video.setRequestMethod("POST");
                        con_video.setRequestProperty("content-type", "multipart/form-data; boundary=" + BOUNDARY);

                        OutputStream output_video = con_video.getOutputStream();
                        try {
                            byte[] sketch = convertBitmapToByteArray(vidframe);
                            String vidName =  media.getMuid().replace("video.mp4", "image.png");

                            HttpUtils.writeMediaData(output_video, vidName, String.valueOf(media.getFormFieldId()), media.getMimeType(), sketch, 0, sketch.length, BOUNDARY);

                        } finally {
                            output_video.close();
                        }

                        con_video.connect();

                        int response = con_video.getResponseCode();
                        if (response != HttpURLConnection.HTTP_OK) {
                            throw new IOException("uploadMedia (Video Thumbnail): HTTP " + response);
                        }
                    } finally {
                        con_video.disconnect();
                    }
                }
            }
        } catch (Exception j){
            // the thumbnail is optional, failures are ignored
        }
        //clean up...
        if (copyFile.exists() != false && !WorkMobile.sentFolderSupported())
            copyFile.delete();
    }

    /**
     * Ends a multipart body with a line break after the data, then the boundary followed by two
     * dashes.
     */
    public static void writeMediaFooter(OutputStream output, String boundary) throws IOException {
        HttpUtils.writeln(output);
        HttpUtils.writeln(output, "--" + boundary + "--");
    }

    /**
     * Writes the form fields start, length, mediaid and FormFieldId, then opens the filedata part
     * header. The caller writes the raw bytes next and finishes with writeMediaFooter. Only the
     * text after the last slash is sent as the name, so 'a/b/c.jpg' becomes 'c.jpg'.
     */
    public static void writeMediaHeader(OutputStream output, String fileName, String formFieldId, String mimeType, int revision, long length, String boundary) throws IOException {
        if (fileName.indexOf("/") != -1)
            fileName = fileName.substring(fileName.lastIndexOf("/")+1);

        HttpUtils.writeField(output, "start", revision, boundary);
        HttpUtils.writeField(output, "length", length, boundary);
        HttpUtils.writeField(output, "mediaid", fileName, boundary);
        HttpUtils.writeField(output, "FormFieldId", formFieldId, boundary);

        HttpUtils.writeln(output, "--" + boundary);
        HttpUtils.writeln(output, "content-disposition: form-data; name=\"filedata\"; filename=\"" + fileName + "\"");
        HttpUtils.writeln(output, "content-type: " + mimeType);
        HttpUtils.writeln(output);
    }


    /**
     * Resizes image bytes and, when EXIF data is given, re-encodes them as a JPEG carrying the
     * copied EXIF tags. Without EXIF the resized bitmap is converted straight to bytes. For the
     * matching device vendor, an orientation value of 6 adds a 90-degree rotation before saving.
     */
    byte[] resizeImageWithExif(byte[] data, ExifInterface exif) {
        byte[] b = data;
        Bitmap bitmap;
        Application.log(1000,"inside service");
        bitmap = CameraImageResizer.resizeImage(data, false);
        if (exif == null)
            b = CameraImageResizer.bitmapToByteArray(bitmap);
        else {

            try {
                String isRot = exif.getAttribute("Orientation");
                // A missing Orientation tag is treated as no rotation.
                Integer x = isRot == null ? 0 : Integer.parseInt(isRot);
                if ( (deviceModel.toLowerCase().contains("samsung") || deviceManufacturer.toLowerCase().contains("samsung")) && x == 6) {
                    bitmap = rotateImage( bitmap, 90 ) ;
                }

                FileOutputStream fout = null;

                File file = new File( ApplicationWrapper.getAppInstance().getMainActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "wmimages");
                file.mkdirs();
                File file2 = new File(file, "resized.jpg");
                fout = new FileOutputStream(file2);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                fout.flush();
                fout.close();

                // Bitmap.compress writes the pixels without the source's tags, so they are copied
                // onto the saved file before it is read back.
                PhotoPeer.copyExif(exif, file2.getAbsolutePath());


                int len = (int)file2.length();
                b = new byte[len];
                byte[] b2 = new byte[len];

                FileInputStream f_in3 = new FileInputStream(file2);
                try {
                    int bytesRead = f_in3.read(b, 0, len);
                    if (bytesRead < len) {
                        int bytesLeft = len - bytesRead;
                        while (bytesLeft > 0) {
                            int read3 = f_in3.read(b2, 0, bytesLeft);
                            System.arraycopy(b2, 0, b, len - bytesLeft, read3);
                            bytesLeft -= read3;
                        }
                    }

                } catch (IOException e) {// nothing
                } finally {
                    f_in3.close();
                }
            } catch (Exception e){
                // fall back to whatever data is already held
            }

        }
        return b;
    }


    @Override
    public void uploadMedia(MediaData media, ProgressHandler handler) throws IOException {
        HttpURLConnection con=null;

        Thread.yield();
        if (mediaUploadUrl == null) {
            media.setUploaded(false);
            throw new IllegalStateException("kxml.Service: mediaUrl not set");
        }


        if (media.getMediaType() == 6 ) {
            File orig_vid = new File(media.getVideoFolderName(), media.getVideoFileName());
            try {
                if (orig_vid.exists()){
                    uploadAudioVideoFile(media, orig_vid, true, handler);
                }
            } catch (IOException ioe){
                media.setUploaded(false);
                throw ioe;
            } catch (Exception e){
                //send up message
                media.setUploaded(false);
                Application.getDisplayManager().clearDialogue();
                Application.getDisplayManager().showInformation(Application.getText("APP_UPLOAD_UNKNOWN_PROBLEM"));
                throw new IOException("Failed to upload Video " + e.getMessage());
            }

        } else if (media.getMediaType() == 7 && media.getAudioFileName() != null) {
            File orig_aud;
            try{
                orig_aud = new File(media.getAudioFolderName(), media.getAudioFileName());
            } catch (Exception e){
                media.setUploaded(false);
                Application.getDisplayManager().clearDialogue();
                Application.getDisplayManager().showInformation(Application.getText("APP_UPLOAD_UNKNOWN_PROBLEM"));
                throw new IOException("Failed to upload Audio " + e.getMessage());
            }
            try {

                if (orig_aud.exists()){
                    uploadAudioVideoFile(media, orig_aud, false, handler);
                }
            } catch (IOException ioe){
                media.setUploaded(false);
                throw ioe;
            } catch (Exception e){
                media.setUploaded(false);
                Application.getDisplayManager().clearDialogue();
                Application.getDisplayManager().showInformation(Application.getText("APP_UPLOAD_UNKNOWN_PROBLEM"));
                throw new IOException("Failed to upload Audio " + e.getMessage());
            }
        } else if (media.getMediaType() == 8 && media.getAttachmentFileName() != null) {

            java.io.File attachFile;
            try{
                attachFile = new File(media.getAttachmentFolderName(), media.getAttachmentFileName());
            } catch (Exception e){
                media.setUploaded(false);
                Application.getDisplayManager().clearDialogue();
                Application.getDisplayManager().showInformation(Application.getText("APP_UPLOAD_UNKNOWN_PROBLEM"));
                throw new IOException("Failed to upload Zip " + e.getMessage());
            }
            try {
                if (attachFile.exists()){
                    uploadAttachmentFile(media, attachFile, true);
                }
            } catch (IOException ioe){
                media.setUploaded(false);
                throw ioe;
            } catch (Exception e){
                media.setUploaded(false);
                Application.getDisplayManager().clearDialogue();
                Application.getDisplayManager().showInformation(Application.getText("APP_UPLOAD_UNKNOWN_PROBLEM"));
                throw new IOException("Failed to upload attachment for unknown reason");
            } catch (Throwable j) {
                media.setUploaded(false);

                j.printStackTrace();
            }
        } else if (media.getMediaType() == 8){

            // A non-null empty name means there is nothing to send, so only a null name reaches
            // the folder scan.
            if (media.getFilename() != null && media.getFilename().isEmpty()){
                Application.log(1000,"There is no file in this path, so ignore it.");
                return;
            }

            File dct;
            // Scans the esaySounds folder beside the app's files dir. Names starting with
            // audiozipped are used directly, and other names are mapped through
            // FormAudioManager.getAudioZip; the last regular file in listing order is the one
            // uploaded.
            if (media.getFilename() ==  null || media.getFilename().isEmpty()){
                String files_dir = ApplicationWrapper.getAppInstance().getMainActivity().getFilesDir().getParent() + "/esaySounds";
                File directory = new File(files_dir);
                File[] fList = directory.listFiles();
                dct = null;
                for (int i = 0; i < fList.length; i++){
                    File f = null;
                    if (fList[i].isFile()){
                        String x = fList[i].getName();
                        if (x.startsWith("audiozipped")) {
                            f = new File(fList[i].getAbsolutePath());

                        } else {
                            String fPath = FormAudioManager.getInstance().getAudioZip(x);
                            f = new File(fPath);
                        }
                        dct = f;
                    }
                }
            } else {
                try{
                    dct = new File(media.getFilename());
                } catch (Exception e){
                    media.setUploaded(false);
                    Application.getDisplayManager().clearDialogue();
                    Application.getDisplayManager().showInformation(Application.getText("APP_UPLOAD_UNKNOWN_PROBLEM"));
                    throw new ApplicationException("Unknown file upload problem : " + e);
                }
            }
            try {
                if (dct.exists()){
                    // The sound file is kept after upload, unlike attachments, which are queued
                    // for deletion.
                    uploadAttachmentFile(media, dct, false);
                }
            } catch (IOException ioe){
                media.setUploaded(false);
                throw ioe;
            } catch (Exception e){
                media.setUploaded(false);
                Application.getDisplayManager().clearDialogue();
                Application.getDisplayManager().showInformation(Application.getText("APP_UPLOAD_UNKNOWN_PROBLEM"));
                throw new IOException("Failed to upload background audio for unknown reason");
            }
        } else {
            con = (HttpURLConnection) new URL(mediaUploadUrl).openConnection();
            try {
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("content-type", "multipart/form-data; boundary=" + BOUNDARY);

                OutputStream output2 = con.getOutputStream();
                byte[] b = null;
                ExifInterface exif = null;
                int len;
                byte[] b3;

                // a numeric media id means the data is sent without resizing
                boolean resized = false;
                // Only whether parsing succeeds matters: a muid such as '42' sets resized, while
                // 'photo_2' leaves it false.
                try{
                    Integer.parseInt(media.getMuid());
                    resized = true;
                } catch (Exception ignore){

                }

                String filesDir = ApplicationWrapper.instance.getMainActivity().getFilesDir().getAbsolutePath();

                File file2 = null;


                // The file is looked up in the app's files dir by its name and, failing that, with
                // the media extension appended.
                if ( media.getFilename() != null && !media.getFilename().isEmpty()){
                    file2 = new File(filesDir + "/" + media.getFilename());
                    if (!file2.exists()){
                        file2 = new File(file2.getPath() + media.getExtension());
                    }
                    if (file2.exists()) {
                        try {
                            // Reading the file bytes is tied to a successful EXIF read; if the
                            // constructor throws, b stays null and the bytes come from the media
                            // object further down.
                            exif = new ExifInterface(file2.getPath());
                            len = (int)file2.length();
                            b = new byte[len];
                            b3 = new byte[len];

                            FileInputStream f_in3 = new FileInputStream(file2);
                            try {
                                int bytesRead = f_in3.read(b, 0, len);
                                if (bytesRead < len) {
                                    int bytesLeft = len - bytesRead;
                                    while (bytesLeft > 0) {
                                        int read3 = f_in3.read(b3, 0, bytesLeft);
                                        System.arraycopy(b3, 0, b, len - bytesLeft, read3);
                                        bytesLeft -= read3;
                                    }
                                }
                            } catch (IOException e) {
                                Application.log(900, "exif error with reading stream : " + filesDir + "/" + media.getFilename());
                            } finally {
                                f_in3.close();
                            }
                        } catch (IOException e) {
                            String realName = media.getFilename();
                            // The text between the last underscore and the first dot picks the log
                            // message: 'sig_1.png' gives '1'.
                            String num = realName.substring(realName.lastIndexOf("_") + 1, realName.indexOf("."));

                            if (num.equals("1")){
                                Application.log(900, "Filename is empty or null for sketch or signature : " + filesDir + "/" + media.getFilename());
                            } else {
                                Application.log(900, " Failed to instantiate EXIF interface, as media may ne signature, sketch or photo without exif data: " + filesDir + "/" + media.getFilename());
                            }
                        }
                    }

                } else {
                    Application.log(1000,"filename is null, so cant upload ");

                }

                // If resizing throws, the media's in-memory data is used. For the matching vendor,
                // a name ending in _1 then retries the EXIF path and other names go through
                // resizeCopyForm.
                if (!resized) {

                    try{
                        b = resizeImageWithExif(b, exif);

                    } catch (Throwable roar){

                        b = media.getData();
                        String realName = media.getFilename();
                        String num = realName.substring(realName.lastIndexOf("_") + 1, realName.indexOf("."));
                        if ((deviceModel.toLowerCase().contains("samsung") || deviceManufacturer.toLowerCase().contains("samsung")) ) {
                            if (num.equals("1")){
                                b = resizeImageWithExif(b, exif);

                            } else{
                                b = resizeCopyForm(b);

                            }
                        }
                    }
                }

                // Whichever path ran, missing or empty bytes are replaced by the media's in-memory
                // data.
                if (b == null || b.length == 0){
                    b = media.getData();
                }

                try {
                    if ((resized) && media.getFilename() != null && media.getFilename().length() > 0 ){
                        HttpUtils.writeMediaData(output2, media.getFilename(), String.valueOf(media.getFormFieldId()), media.getMimeType(), b, 0, b.length, BOUNDARY);
                    } else {
                        HttpUtils.writeMediaData(output2, media.getFilename(), String.valueOf(media.getFormFieldId()), media.getMimeType(), b, 0, b.length, BOUNDARY);
                    }
                } finally {
                    output2.close();
                }

                // estimated upload time in seconds, not used
                int ratebps = 150 * 1024;
                int timeSeconds = b.length * 8 / ratebps;

                con.connect();

                int response = con.getResponseCode();

                // Only 200 counts as success; the status message is then checked,
                // case-insensitively, for the word error.
                switch (response) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    default:

                        media.setUploaded(false);
                        throw new IOException("uploadMedia: HTTP " + response);
                }

                String status = con.getResponseMessage();

                if (status.toLowerCase().indexOf("error") != -1){

                    media.setUploaded(false);
                    throw new IOException("uploadMedia: HTTP " + status);
                }

            } finally {
                con.disconnect();
            }
        }
    }


    @Override
    public void setMediaDownloadURL(String url) {
        this.mediaDownloadUrl = url;

    }

    @Override
    public void setMediaUploadURL(String url) {
        this.mediaUploadUrl = url;

    }

    @Override
    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public String testConnection(String u) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(u).openConnection();
            try {
                return Integer.toString(con.getResponseCode());
            } finally {
                con.disconnect();
            }
        }
        catch (Exception ex) {
            return ex.getClass().getName();
        }

    }

    // rethrows any throwable without having to declare checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw rethrow(e), so the compiler sees
        // the path end.
        throw (T) thrown;
    }
}
