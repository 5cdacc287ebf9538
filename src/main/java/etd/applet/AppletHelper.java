package etd.applet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sheff.rjd.utils.Base64;

public class AppletHelper {
	
    private static Log logger = LogFactory.getLog(AppletHelper.class);

    /**
     * The header ends with a newline, and HEADER_LENGTH counts it, so stripping the header also
     * removes the line break.
     */
    private static final String GZIP_HEADER = "application/vnd.xfdl;content-encoding=\"base64-gzip\"\n";
    private static final String ENCODING = "UTF-8";
    
    private static final int HEADER_LENGTH = GZIP_HEADER.length();
    private static final byte[] GZIP_BYTES = GZIP_HEADER.getBytes(StandardCharsets.UTF_8);
    
    
    /**
     * Проверка на заголовок в документе
     * @param form
     * @return
     */
    public static boolean isGZip(String form) {
        logger.debug("Checking form format...");
        // The String variant finds the header anywhere in the form. The byte variant only matches
        // it at offset 0.
        if (form.contains(GZIP_HEADER)) {
            logger.debug("Form in BASE64 GZIP");
            return true;
        } else {
            logger.debug("From in XML");
            return false;
        }
    }
    
    /**
     * Check the document header
     * @param form
     * @return
     */
    public static boolean isGZip(byte[] form) {
        logger.debug("Checking form format...");
        // An array shorter than the header cannot start with it. Checking first also keeps
        // arraycopy in bounds.
        if (form.length < HEADER_LENGTH) {
            logger.debug("From in XML");
            return false;
        }
        byte[] temp = new byte[HEADER_LENGTH];
        System.arraycopy(form, 0, temp, 0, HEADER_LENGTH);
        if (Arrays.equals(temp, GZIP_BYTES)) {
            logger.debug("Form in BASE64 GZIP");
            return true;
        } else {
            logger.debug("From in XML");
            return false;
        }
    }
    
    /**
     * Удаление заголовка 
     * @param form
     * @return
     */
    private static byte[] deleteGZipHeader(byte[] form) {
       logger.debug("Delete GZip header...");
       // Drops the first HEADER_LENGTH bytes without checking that they are the header. Shorter
       // input throws NegativeArraySizeException.
       byte[] bytes = new byte[form.length-HEADER_LENGTH];
       System.arraycopy(form, HEADER_LENGTH, bytes, 0, bytes.length);
       logger.debug("Done");
       return bytes;
    }
    
    /**
     * Delete header from document
     * @param form
     * @return
     */
    public static String deleteGZipHeader(String form) {
       logger.debug("Delete GZip header...");
       // Cuts by length only and does not check that the header is present. Shorter strings throw
       // StringIndexOutOfBoundsException.
       String result = form.substring(HEADER_LENGTH, form.length());
       logger.debug("Done");
       return result;
    }
    
    /**
     * Decode from BASE64 GZip
     * @param form
     * @return
     * @throws UnsupportedEncodingException
     */
    private static byte[] decodeGzip(byte[] form) throws UnsupportedEncodingException{
       logger.debug("Decode from BASE64 ZGip...");
       // The bytes are read as UTF-8 text before Base64 decoding.
       byte[] decoded = Base64.decode(new String(form, ENCODING), 2);
       logger.debug("Done");
       return decoded; 
    }
    
    /**
     * Decode from BASE64 GZip
     * @param form
     * @return
     * @throws UnsupportedEncodingException 
     */
    private static String decodeGzip(String form) throws UnsupportedEncodingException{
       logger.debug("Decode from BASE64 ZGip...");
       byte[] decoded = Base64.decode(form, 2);
       logger.debug("Done");
       return new String(decoded, ENCODING); 
    }
    
    /**
     * Decode archived form
     * @param form
     * @return
     * @throws UnsupportedEncodingException
     */
    public static byte[] decodeFromArchive(byte[] form) throws UnsupportedEncodingException {
        // The header is stripped before decoding, so the input must begin with it.
        return decodeGzip(deleteGZipHeader(form));
    }
    
    /**
     * Decode archived form
     * @param form
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String decodeFromArchive(String form) throws UnsupportedEncodingException {
        return decodeGzip(deleteGZipHeader(form));
    }
    
    /**
     * Добавление заголовка 
     * @param form
     * @return
     */
    public static byte[] addGZipHeader(byte[] form) {
       logger.debug("Adding BASE64 GZip header...");
       // The result is the header followed by the form. For example, a 100-byte body gives 100 +
       // HEADER_LENGTH bytes.
       byte[] bytes = new byte[form.length+HEADER_LENGTH];
       System.arraycopy(GZIP_BYTES, 0, bytes, 0, HEADER_LENGTH);
       System.arraycopy(form, 0, bytes, HEADER_LENGTH, form.length);
       logger.debug("Done");
       return bytes;
    }
    
    
    /**
     * Add header to document
     * @param form
     * @return
     */
    public static String addGZipHeader(String form) {
       logger.debug("Adding BASE64 GZip header...");
       // There is no check for an existing header. Calling this on an already headed form yields
       // two headers, which checkError then reduces.
       String result = new StringBuilder(GZIP_HEADER).append(form).toString();
       logger.debug("Done");
       return result;
    }
    
    /**
     * Encode to BASE64 GZip
     * @param form
     * @return
     * @throws UnsupportedEncodingException
     */
     public static byte[] encodeGZip(byte[] form) throws UnsupportedEncodingException{
        logger.debug("Encoding to  BASE64 GZip format...");
        String encoded = Base64.encodeBytes(form, 2);
        logger.debug("Done");
        return encoded.getBytes(ENCODING); 
     }
    
    
    /**
     * @param form
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String encodeGZip(String form) throws UnsupportedEncodingException{
       logger.debug("Encoding to  BASE64 GZip format...");
       String encoded = Base64.encodeBytes(form.getBytes(ENCODING), 2);
       logger.debug("Done");
       return encoded; 
    }
   
    /**
     * Encode to archive format
     * @param form
     * @return
     * @throws UnsupportedEncodingException
     */
    public static byte[] encodeToArchive(byte[] form) throws UnsupportedEncodingException {
        // The form is encoded first and the header prefixed afterwards, so the header stays plain
        // text. decodeFromArchive reverses this order.
        return addGZipHeader(encodeGZip(form));
    }
    
    /**
     * Encode to archive format
     * @param form
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String encodeToArchive(String form) throws UnsupportedEncodingException {
        return addGZipHeader(encodeGZip(form));
    }
    
    
    
    
    /**
     * Loading File
     * @param name file name
     * @return
     * @throws IOException
     */
    public static byte[] loadFile(String name) throws IOException {
        logger.debug("Loading file : " + name);     
        // Open and read errors are logged and thrown.
        InputStream in = null;
        byte[] data = null;
        try {
            in = new FileInputStream(name);
            int av = in.available();
            data = new byte[av];
            int ld = in.read(data);
            logger.debug("Loaded bytes : " + ld + " from " + av);   
        }catch (IOException e) {
            logger.error(exceptionToString(e));
            throw e;
        } finally {
            if(in!=null) in.close();
        }
        return data;
    }
    
    
    /**
     * Binary save
     * @param data
     * @param name
     * @throws IOException 
     */
    public static void saveFile(byte[] data, String name) throws IOException {
        // A path that cannot be opened for writing is logged and thrown. Write and close errors
        // propagate as IOException.
        OutputStream out = null;
        try {
            File file = new File(name);  
            out = new FileOutputStream(file);     
            out.write(data);
        } catch (FileNotFoundException e) {
            logger.error(exceptionToString(e)); 
            throw e;
        } finally {
           if(out!=null) out.close();
        }  
    }
    
    
    /**
     * Returns the stack trace of the exception as a string
     */
    public static String exceptionToString(Exception e){
        StringWriter outError = new StringWriter();
        PrintWriter errorWriter = new PrintWriter(outError);
        e.printStackTrace(errorWriter);
        return outError.toString();
    }

    public static void logMemory(String text) {
        Runtime s_runtime = Runtime.getRuntime();
        // Used memory is total minus free. For example, 64 MB total with 20 MB free logs 44 MB,
        // expressed in bytes.
        long used_memory = s_runtime.totalMemory() - s_runtime.freeMemory();
        logger.debug(text + " memory in use : " + used_memory);
    }
    
    public static boolean isContainHeader(String data){
        return data.contains(GZIP_HEADER);
    }
    
    public static boolean isContainTwoHeader(String data){
        // Equal positions mean at most one header: both are -1 when it is absent, or the same
        // index when it occurs once. Different positions mean two or more.
        int pos1 = data.indexOf(GZIP_HEADER);
        int pos2 = data.lastIndexOf(GZIP_HEADER);
        if(pos1!=pos2) return true;
        return false;
    }
    
    
    /**
     * Adds a header when there is none. With two or more headers, it removes the first
     * HEADER_LENGTH characters, which assumes one header sits at the start. Each call removes only
     * one header.
     */
    public static String checkError(String data){
      logger.debug("Checking error..");
      System.out.println("1");
      if(!isContainHeader(data)){
          System.out.println("2");
          logger.debug("Hasn't header. Checking error");
          return addGZipHeader(data);
      }else{
          if(isContainTwoHeader(data)){
              System.out.println("3");
              logger.debug("Has 2 headers. Checking error");
              return deleteGZipHeader(data);
          }
      }
      return data;
    }
}
