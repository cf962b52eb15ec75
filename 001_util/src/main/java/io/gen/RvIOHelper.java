/*
 * Reads a whole file, or a byte range of one, into an array, optionally inflating it with
 * CompressionUtils.decompress, and also builds suggested export file names. The file readers log
 * I/O problems at debug level instead of throwing: a file that cannot be opened yields null, and a
 * failed inflation replaces the result with null. The String-based getBytes variants chain
 * downward, with the decompressing one calling the plain file reader, which drains the stream
 * through getBytes(InputStream).
 */
package io.gen;

import io.project.IRvProject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.logging.Rvlog;

public class RvIOHelper {

    public static byte[] binaryFile2byteBuffer(final String completeFN, boolean bIsCompressed) {
        final File fichier = new File(completeFN);
        InputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(fichier));
        } catch (FileNotFoundException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        if (fis == null) {
            return null;
        }
        byte[] bytes = null;
        try {
            // The buffer is sized by available(), the count the buffered file stream reports as
            // readable without blocking.
            bytes = new byte[fis.available()];
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            // A single read call fills the buffer; its returned count is ignored, so the array
            // keeps the length chosen above.
            fis.read(bytes);
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // When compressed, the raw bytes are swapped for their inflated form, or for null if
        // inflation throws, so callers see null for both a missing and an undecodable file.
        if (bIsCompressed) {
            byte[] bytesCompressed = null;
            try {
                bytesCompressed = CompressionUtils.decompress(bytes);
            } catch (Exception e) {
                Rvlog.logger.debug("Couldn't uncompress file " + completeFN + " (this file will not be taken into consideration)");
                bytesCompressed = null;
            }
            bytes = bytesCompressed;
        }
        // Reached on every path once the stream is open; the early null return above has nothing
        // to close.
        try {
            fis.close();
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return bytes;
    }

    /**
     * Reads partially a binary file and returns a byte buffer
     *
     * @param completeFN
     * @param start      Position to start reading the file
     * @param length     number of bytes to read
     * @return
     */
    public static byte[] binaryFile2byteBuffer(final String completeFN, final long start, final int length,
            boolean bIsCompressed) {
        final File fichier = new File(completeFN);
        InputStream fis = null;

        try {
            fis = new BufferedInputStream(new FileInputStream(fichier));
        } catch (FileNotFoundException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        if (fis == null) {
            return null;
        }

        byte[] bytes = null;
        // The array always has length bytes and starts zeroed, so a range running past end of file
        // keeps zeros at its tail: a 100-byte file read with start 90 and length 20 gives 10 file
        // bytes then 10 zeros.
        bytes = new byte[length];
        try {
            // Skipping first makes start an offset from the file's first byte.
            fis.skip(start);
            fis.read(bytes);
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Only the extracted slice is inflated, so it must hold a complete compressed stream for
        // this to return data instead of null.
        if (bIsCompressed) {
            byte[] bytesCompressed = null;
            try {
                bytesCompressed = CompressionUtils.decompress(bytes);
            } catch (Exception e) {
                Rvlog.logger.debug("Couldn't uncompress file " + completeFN + " (this file will not be taken into consideration)");
                bytesCompressed = null;
            }
            bytes = bytesCompressed;
        }
        try {
            fis.close();
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return bytes;
    }

    /**
     * Reads file, decompress inside and return a buffer of bytes.
     *
     * @param file
     * @param bIsCompressed
     * @return
     */
    public static byte[] binaryFile2byteBuffer(File file, boolean bIsCompressed) {
        // Follows the same steps as the name-based whole-file overload, but takes the File
        // directly and logs it by getName().
        InputStream fis = null;
        {
            try {
                fis = new BufferedInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
        if (fis == null) {
            return null;
        }
        byte[] bytes = null;
        try {
            bytes = new byte[fis.available()];
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        {
            try {
                fis.read(bytes);
            } catch (IOException e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
        if (bIsCompressed) {
            byte[] bytesCompressed = null;
            try {
                bytesCompressed = CompressionUtils.decompress(bytes);
            } catch (Exception e) {
                Rvlog.logger.debug("Couldn't uncompress file " + file.getName() + " (this file will not be taken into consideration)");
                bytesCompressed = null;
            }
            bytes = bytesCompressed;
        }

        {
            try {
                fis.close();
            } catch (IOException e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
        return bytes;
    }

    public static byte[] getBytes(InputStream is) throws IOException {

        int len;
        int size = 1024;
        byte[] buf;

        // A ByteArrayInputStream reports its exact remaining count through available(), so one
        // read of that size takes the rest; any other stream is drained in 1024-byte chunks until
        // read returns -1. The stream is never closed here.
        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            len = is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            while ((len = is.read(buf, 0, size)) != -1)
                bos.write(buf, 0, len);
            buf = bos.toByteArray();
        }
        return buf;
    }

    /**
     * returns binary file as Byte buffer
     *
     * @param binaryFileName
     * @return
     * @throws IOException
     */
    @SuppressWarnings("unused")
    public static byte[] getBytes(String binaryFileName) throws IOException {
        final File fichier = new File(binaryFileName);
        InputStream fis = null;
        {
            try {
                fis = new BufferedInputStream(new FileInputStream(fichier));
            } catch (FileNotFoundException e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
        if (fis == null) {
            return null;
        }
        // Read errors from getBytes(InputStream) propagate as IOException; null is returned only
        // when the file cannot be opened.
        byte[] bytes = getBytes(fis);
        {
            try {
                fis.close();
            } catch (IOException e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
        return bytes;
    }

    public static byte[] getBytes(String binaryFileName, boolean bIsCompressed) throws IOException {
        final byte[] bytes = getBytes(binaryFileName);
        // A null from getBytes means the file could not be opened and is passed straight through.
        if (bytes == null) {
            return null;
        }
        byte[] bytesCompressed;
        // Unlike the binaryFile2byteBuffer readers, a failed inflation logs the full exception,
        // but the result is still null.
        if (bIsCompressed) {
            bytesCompressed = null;
            try {
                bytesCompressed = CompressionUtils.decompress(bytes);
            } catch (Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
            return bytesCompressed;
        }
        return bytes;
    }

    /**
     * Return file name (without extension) of the file to be exported from a rendu3d project
     *
     * @param project : current rendu3Dproject
     * @param sName   : additional string added
     * @param addDate : if set to true, exported date is added to the name of the exported file
     * @return
     */
    public static String getSuggestedExportFileName(@Nullable IRvProject project, @NotNull String sName, boolean addDate) {
        // Starts empty so that, with no project and no date, the result is just the sanitized
        // sName with no leading separator.
        String fileName = "";
        if (project != null) {
            fileName += project.getName();
        }
        if (addDate) {
            //  append date
            String fdt = new SimpleDateFormat("yy-MM-dd_HH,mm").format(new Date());
            // The comma in the pattern is a literal separator, so 14:05 becomes 14h05.
            fdt = fdt.replace(",", "h");
            fileName += "_" + fdt;
        }
        // The underscore is added only when a project name or a date precedes sName.
        if (!fileName.isEmpty()) {
            fileName += "_";
        }
        fileName += RvUtilFile.sanitizeForName(sName).toString();

        // removeExtension runs on the fully joined string, not on sName alone.
        return RvUtilFile.removeExtension(fileName);
    }

}
