package com.pridarix.up.utils;

import com.pridarix.framework.utils.JBLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers that report failure by return value or log only; they never throw.
 */
public class ZipUtils {

  private static final String logTag = "com.pridarix.up." + ZipUtils.class.getSimpleName();

  private static final int bufferSize = 2048;

  /**
   * Zips a list of files into the specified zip file.
   * 
   * @return true if the zip file was written, false on any error
   */
  public static boolean zipFiles(List<File> files, String zipPath) {

    BufferedInputStream origin = null;
    FileOutputStream dest = null;
    ZipOutputStream out = null;
    try {

      dest = new FileOutputStream(zipPath);
      out = new ZipOutputStream(new BufferedOutputStream(dest));

      byte data[] = new byte[bufferSize];

      // Loop over the list of files adding each to the zip
      for (int i = 0; i < files.size(); i++) {

        JBLog.verbose(logTag, "Adding: " + files.get(i));
        FileInputStream fi = new FileInputStream(files.get(i));
        origin = new BufferedInputStream(fi, bufferSize);
        // The entry name is the text after the last "/", so two files with the same name in
        // different folders collide. ZipOutputStream then throws a duplicate-entry ZipException
        // and this returns false.
        ZipEntry entry = new ZipEntry(files.get(i)
                                           .getAbsolutePath()
                                           .substring(files.get(i)
                                                           .getAbsolutePath()
                                                           .lastIndexOf("/") + 1));
        out.putNextEntry(entry);
        int count;

        // Copy the file's bytes into the zip entry
        while ((count = origin.read(data, 0, bufferSize)) != -1) {

          out.write(data, 0, count);
        }

        origin.close();
      }

      out.close();

      // An empty list still writes a valid empty archive and returns true.
      return true;
    } catch (Exception e) {

      e.printStackTrace();
      return false;
    } finally {

      closeQuietly(origin);
      closeQuietly(out);
      closeQuietly(dest);
    }
  }

  /**
   * Unzip an InputStream to the specified directory.
   * 
   * @param instream
   *          the Inputstream to be unziped
   * @param destination
   *          directory (created if missing)
   */
  public static void unzip(InputStream instream, String destination) {

    // destination is joined to entry names by plain concatenation, so it must end with a
    // separator. For example, "/x/out/" + "a/b.txt" gives "/x/out/a/b.txt".
    ensureDirectory(destination);

    FileOutputStream fileoutputstream = null;
    try {

      ZipEntry entry;
      ZipInputStream zipinputstream = new ZipInputStream(instream);

      // Unzip here and write to destination
      while ((entry = zipinputstream.getNextEntry()) != null) {

        JBLog.verbose("Decompress", "Unzipping " + entry.getName());

        // Skip entries whose names would place them outside the destination
        if (!isInsideDirectory(destination, destination + entry.getName())) {
          continue;
        }

        if (entry.isDirectory()) {

          ensureDirectory(destination + entry.getName());
          continue;
        }

        byte buffer[] = new byte[bufferSize];


        String fullPath = destination + entry.getName();
        String path = fullPath.substring(0, fullPath.lastIndexOf("/"));

        ensureDirectory(path);

        // Get the file with the name provided in zipped structure, and write all its bytes
        fileoutputstream = new FileOutputStream(destination + entry.getName());

        int read;
        while ((read = zipinputstream.read(buffer)) != -1) {
          fileoutputstream.write(buffer, 0, read);
        }

        zipinputstream.closeEntry();
        fileoutputstream.close();

        JBLog.verbose(logTag, "Extracted file " + entry.getName() + " to " + destination);
      }

      // Also closes instream. Any failure is logged and swallowed, so callers cannot tell a
      // partial extract from a full one.
      zipinputstream.close();
    } catch (Exception e) {

      e.printStackTrace();
      return;
    } finally {

      closeQuietly(fileoutputstream);
    }

    JBLog.debug(logTag, "Successfully unzipped to " + destination);
  }

  private static boolean isInsideDirectory(String directory, String path) throws IOException {
    String base = new File(directory).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    // The separator suffix stops a sibling sharing the prefix, such as "/x/outside" against
    // "/x/out", from passing.
    return target.equals(base) || target.startsWith(base + File.separator);
  }

  private static void closeQuietly(Closeable closeable) {

    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void ensureDirectory(String path) {

    File dir = new File(path);
    if (!dir.isDirectory()) {

      // The mkdirs result is ignored; a failure shows up later when the file is opened.
      dir.mkdirs();
    }
  }
}
