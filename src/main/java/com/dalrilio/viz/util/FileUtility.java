/*
 * Static helpers for path strings and streams. They split a location into a file name or a folder
 * under the app's files directory, unpack a zip archive to disk, read an InputStream into bytes or
 * text, and write a string to a file. No state is shared, so the methods can be called in any
 * order.
 */
package com.dalrilio.viz.util;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtility
{
    protected static final String TAG = "FileUtility";
    
 // pull file name out of a full path (location)
    public static String getFileName(String location)
    {
        // For example "a/b/c.png" gives "c.png"; a string with no slash is returned whole.
        String fileName = location;
        int lastSeparator = location.lastIndexOf("/");
        if ( lastSeparator >= 0 )
            fileName = location.substring(lastSeparator + 1);
        
        return fileName;
    }
   
    
    // returns the path extracted from a full path (location)
    public static String getFilePath(String location, Activity myActivity)
    {
        String path = location;
        Boolean isDocs = false;
        Boolean isCache = false;
        
        if (path.startsWith("docs://"))
        {
            path = path.substring("docs://".length());
            isDocs = true;
        }
        else if (path.startsWith("cache://"))
        {
            path = path.substring("cache://".length());
            isCache = true;
        }
        
        int lastSeparator = path.lastIndexOf("/");
        
        if (lastSeparator >= 0)
        {
            path = path.substring(0, lastSeparator);
        }
        else if (path.contains("."))
        {
            path = "";  // no folders, therefore path is ""
        }
        
        // Calculate the folder
        if (isCache)
        {
            path = "cache/" + path;
        }
        
        if (isDocs)
        {
            path = "docs/" + path;
        }
        
        // With no prefix and no folder the path is "", giving filesDir + "/"; the slash check
        // below then adds nothing.
        path = myActivity.getFilesDir().toString() + "/" + path;

        // make sure to add slash
        if (!path.endsWith("/"))
        {
            path = path + "/";
        }
        
        return path;
    }
    
    // unzip a file to the path specified by the location
    public static boolean unzip(String zipFile, String location)
    {
        // Entry names are appended straight to location, so location must end with a separator for
        // files to land inside it.
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try 
        {
            FileInputStream fin = new FileInputStream(zipFile);
            zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            File path = new File(location);
            path.mkdirs();
            // The canonical base lets the check below catch names such as "../x" that resolve
            // outside the folder.
            String basePath = path.getCanonicalPath();
            
            while ((ze = zin.getNextEntry()) != null) 
            {
                File fs = new File(location + ze.getName());

                // skip entries that would be written outside the target folder
                if (!fs.getCanonicalPath().startsWith(basePath + File.separator))
                {
                    continue;
                }

                // make parent directory
                File parentDir = new File(fs.getParent());
                // Parents are created for every entry, so a file is written even when its
                // directory entry comes later or is absent.
                parentDir.mkdirs();

                if(ze.isDirectory())
                {
                    File f = new File(location + ze.getName());
                    if(!f.isDirectory())
                    {
                        f.mkdirs();
                    }
                } 
                else 
                {
                    fout = new FileOutputStream(location + ze.getName());
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = zin.read(buffer)) > 0) {
                        fout.write(buffer, 0, length);
                    }
                    
                    zin.closeEntry();
                    fout.flush();
                    fout.close();
                }
              } 
              zin.close();
          } 
          catch(Exception e) 
          { 
              // Any failure logs, closes both streams and returns false; files already extracted
              // stay on disk.
              Log.d(TAG, "UNZIP Exception", e);  
              try
              {
                  if (fout != null) fout.close();
                  if (zin != null) zin.close();
              }
              catch (IOException ioe)
              {
              }
              return false;
          }
        
        return true;
    }
    
    /**
     * Grows the array by bufferIncrement each time the current chunk fills. Trace with
     * bufferIncrement 4 and a 6-byte stream: 4 bytes fill the chunk and the array grows to 8, 2
     * more arrive, then end of stream stops the loop. The 8-byte array is returned with its last 2
     * bytes zero, so its length is always a multiple of bufferIncrement and is not the data
     * length.
     */
    public static byte[] readToByteArray(InputStream is, int bufferIncrement) throws IOException
    {
        int nbytesRead;
        int nbytesReadPass;
        
        int offset = 0;
        nbytesReadPass = 0;
        byte[] buffer = new byte[bufferIncrement];

        while ((nbytesRead = is.read(buffer, offset, bufferIncrement - nbytesReadPass)) > 0)
        {
            offset += nbytesRead;
            nbytesReadPass += nbytesRead;
            if (nbytesReadPass == bufferIncrement)
            {
                byte newBuffer[] = new byte[offset + bufferIncrement];
                System.arraycopy(buffer, 0, newBuffer, 0, offset);
                buffer = newBuffer;
                nbytesReadPass = 0;
            }
        }

        return buffer;
    }
    
    
    /**
     * Stops once bufferSize bytes are read: the next read asks for 0 bytes and returns 0. A
     * shorter stream leaves trailing zeros, and a longer one is left partly unread.
     */
    public static byte[] readToFixedByteArray(InputStream is, int bufferSize) throws IOException
    {
        int nbytesRead;
        int nbytesReadPass;
        
        int offset = 0;
        nbytesReadPass = 0;
        byte[] buffer = new byte[bufferSize];

        while ((nbytesRead = is.read(buffer, offset, bufferSize - nbytesReadPass)) > 0)
        {
            offset += nbytesRead;
            nbytesReadPass += nbytesRead;
        }

        return buffer;
    }
    
    public static String readToString(InputStream is) throws IOException
    {
        int bt;
        // Decodes UTF-8 one char at a time; closing the reader at the end also closes is.
        InputStreamReader sr = new InputStreamReader(is, "UTF-8");
        StringBuilder sb = new StringBuilder();
        while ((bt = sr.read()) != -1) 
        { 
            sb.append((char)bt); 
        } 
        sr.close();
        
        return sb.toString();
    }

    /**
     * Line breaks are dropped, so "a\nb" becomes "ab". Bytes decode with the platform default
     * charset, and available() only sizes the builder's starting capacity.
     */
    public static String readString(InputStream inputStream) throws IOException 
    {
        StringBuilder sb = new StringBuilder(inputStream.available());
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        
        try 
        {
            while ((line=r.readLine()) != null)
            {
                sb.append(line);
            }
        } 
        catch (IOException e) 
        {
            Log.e(TAG, "ERROR - IOException reading file to string in NetworkServiceResponse.readString().", e);
            throw e;
        }
        finally 
        {
            if (r != null)
            {
                try {
                    // Closing the reader also closes inputStream, on success and on failure.
                    r.close();
                } catch (IOException e) {
                    Log.e(TAG, "ERROR - IOException closing response input stream in NetworkServiceResponse.readString().", e);
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * length only sets the starting capacity and does not limit the text. Each line gets '\n', and
     * trim then removes the last newline along with leading and trailing whitespace. The stream is
     * not closed.
     */
    public static String readToFixedSizeString(InputStream is, int length) throws IOException
    {
        StringBuffer buffer = new StringBuffer(length);
        BufferedReader in = new BufferedReader( new InputStreamReader(is));
        
        String line;
        while ((line = in.readLine()) != null)
        {
            buffer.append(line);
            buffer.append('\n');
        }
        
        return buffer.toString().trim();
    }

    public static boolean isRelative(String name)
    {
        // The empty string counts as relative and, in isAbsolute, as not absolute, so the two
        // methods are exact opposites.
        return name.length() == 0 || name.charAt(0) != '/';
    }

    public static boolean isAbsolute(String name)
    {
        return name.length() != 0 && name.charAt(0) == '/';
    }
    
    public static void writeStringToFile(String fileName, String data) throws FileNotFoundException, IOException
    {
        // An existing file is overwritten; getBytes uses the platform default charset.
        BufferedOutputStream file = new BufferedOutputStream(new FileOutputStream(fileName));
        try 
        {
            byte[] bytes = data.getBytes();
            file.write(bytes);
        }
        finally
        {
            if (file != null)
                file.close();
        }
    }

    
}
