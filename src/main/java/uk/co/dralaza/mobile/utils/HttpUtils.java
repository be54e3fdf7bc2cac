/*
 * Writes multipart/form-data bodies by hand to an OutputStream. writeField emits one
 * boundary-delimited text part, and writeMediaData emits four such fields (start, length, mediaid,
 * FormFieldId) followed by a file part and the closing boundary. Every line goes through writeln,
 * which appends CR+LF and encodes as UTF-8. Because writeMediaTail writes the final "--boundary--"
 * marker, a media upload must be the last part written.
 */
package uk.co.dralaza.mobile.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * HTTP utilities.
 */
public final class HttpUtils
{
   private static final int BUFFER_SIZE = 4096;

   public static void writeBoundary(OutputStream outStrm, String boundary) throws IOException
   {
      writeln(outStrm, "--" + boundary);
   }

   public static void writeField(OutputStream outStrm, String name, int value, String boundary) throws IOException
   {
      writeField(outStrm, name, new Integer(value), boundary);
   }

   /**
    * Each part is the boundary line, a content-disposition header, an empty line, then
    * value.toString(); a null value throws NullPointerException.
    */
   public static void writeField(OutputStream outStrm, String name, Object value, String boundary) throws IOException
   {
      writeln(outStrm, "--" + boundary);
      writeln(outStrm, "content-disposition: form-data; name=\"" + name + '"');
      writeln(outStrm);
      writeln(outStrm, value.toString());
   }

   public static void writeMediaData (OutputStream outStrm, String mediaId, String fieldId, String contentType, InputStream inStrm, long offset, long size, String boundary)
      throws IOException
   {
      writeMediaHeader (outStrm, mediaId, fieldId, contentType, offset, size, boundary);

      // write the entire contents of the input stream
      // to the output stream in blocks.
      byte[] buffer = new byte[BUFFER_SIZE];
      int count;

      // Copies until read returns -1; the input stream is not closed here.
      while ((count = inStrm.read(buffer)) >= 0) {
          outStrm.write(buffer, 0, count);
      }

      writeMediaTail (outStrm, boundary);
   }

   public static void writeMediaData (OutputStream outStrm, String mediaId, String fieldId, String contentType, byte[] data, int offset, int length, String boundary)
      throws IOException
   {
      writeMediaHeader (outStrm, mediaId, fieldId, contentType, offset, length, boundary);
      outStrm.write(data, offset, length);
      writeMediaTail (outStrm, boundary);
   }

   private static void writeMediaHeader (OutputStream outStrm, String mediaId, String fieldId, String contentType, long offset, long size, String boundary)
      throws IOException
   {
     // Only the text after the last '/' is kept, so "photos/big/img.jpg" becomes "img.jpg", and
     // that name is used for both the mediaid field and the filename.
     if (mediaId.indexOf ("/") != -1) {
         // strip off the path (if any)
         mediaId = mediaId.substring (mediaId.lastIndexOf ("/") + 1);
     }

     // offset and size are long, so these calls reach the Object overload with a boxed Long rather
     // than the int overload.
     writeField (outStrm, "start", offset, boundary);
     writeField (outStrm, "length", size, boundary);
     writeField (outStrm, "mediaid", mediaId, boundary);
     writeField (outStrm, "FormFieldId", fieldId, boundary);
     writeBoundary (outStrm, boundary);
     writeln (outStrm, "content-disposition: form-data; name=\"filedata\"; filename=\"" + mediaId + '"');
     writeln (outStrm, "content-type: " + contentType);
     writeln (outStrm);
   }

   private static void writeMediaTail (OutputStream outStrm, String boundary)
      throws IOException
   {
      writeln (outStrm);
      writeln (outStrm, "--" + boundary + "--");
   }

   public static void writeln(OutputStream outStrm) throws IOException
   {
      writeln(outStrm, "");
   }

   public static void writeln(OutputStream outStrm, String string) throws IOException
   {
      // HTTP header lines are terminated by CR+LF pairs.
      outStrm.write ((string + "\r\n").getBytes("UTF-8"));
   }
}
