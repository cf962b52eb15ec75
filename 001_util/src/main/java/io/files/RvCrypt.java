/*
 * Encrypts and decrypts bytes with AES under a key derived from a passphrase string, moving data
 * between files, streams and strings. Every path ends in the stream-to-stream doCrypto, which
 * derives the key with createKeySpec, pushes input through the cipher in 1024-byte chunks and
 * finishes with doFinal. Stream-returning variants buffer the whole result in memory and return a
 * ByteArrayInputStream, and the two decrypt-to-stream methods fall back to the built-in default
 * passphrase when given a null key. String-returning variants read the result back line by line
 * and log failures instead of throwing, returning whatever text was gathered. getCryptedFile maps
 * a locator file name to its encrypted counterpart name.
 */
package io.files;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import pov.RvLocator;

import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;

public class RvCrypt {

    /**
     * AES-128 key length; createKeySpec trims the SHA-1 digest down to this many bytes.
     */
    public static final int KEY_SIZE_IN_BYTES = 16;
    /**
     * Fallback passphrase used by the decrypt-to-stream methods when the caller passes a null key.
     */
    private static final String defaultk = "DEFAULT_KEY_PLACEHOLDER";
    private static final String defaultinitVector = "RandomInitVector";
    public static String getkey() {
        String key = defaultk;
        return key;
    }
    public static String getinitVector() {
        String key = defaultinitVector;
        return key;
    }
    /**
     * The transformation names no mode or padding, so Cipher.getInstance uses the provider's
     * defaults for them.
     */
    private static final String  ALGORITHM = "AES";  
    private static final String  TRANSFORMATION = "AES"; 

    /**
     * Derives a key spec from a long concatenated passphrase and prints it; failures are only
     * logged at debug level.
     */
    public static void main(String[] args) {
        //create a key
        String key = "Si on enlevait l'air du ciel, tous les oiseaux tomberaient par terre Et les avions aussi ";
        key += "En meme temps l'air tu peux pas le toucher. Ca nourrit l'homme sans qu'il ait faim.";
        key += "L'air c'est beau en meme temps tu peux pas le voir, L'air c'est un peu comme mon cerveau... ";
        try {
            SecretKeySpec secretKeySpec = createKeySpec(key);
            System.out.println("secretKeySpec= " + secretKeySpec.getEncoded().toString());
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        } 
    }

    /**
     * Hashes the UTF-8 bytes of the passphrase with SHA-1 and keeps the middle 16 bytes, so a
     * string of any length yields a key of valid AES-128 size and the same string always yields
     * the same key.
     */
    public static SecretKeySpec createKeySpec(String fromKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte[] key = sha.digest(fromKey.getBytes("UTF-8"));
        if (key.length >= KEY_SIZE_IN_BYTES) { //crop/trim
            // A SHA-1 digest is 20 bytes, so crop = (20 - 16) / 2 = 2 and the key is digest bytes
            // 2 through 17.
            int crop = (key.length - KEY_SIZE_IN_BYTES)/2;
            key = Arrays.copyOfRange(key, crop, crop + KEY_SIZE_IN_BYTES);
        }
        return new SecretKeySpec(key, ALGORITHM);
    }

    /**
     * Public wrappers only fix the cipher mode and route to the doCrypto overload matching the
     * argument types; none of them closes caller-supplied streams.
     */
    public static void encrypt(String key, InputStream is, OutputStream os) throws RvCryptoException {
        doCrypto(Cipher.ENCRYPT_MODE, key, is, os);
    } 
    public static void decrypt(String key, InputStream is, OutputStream os) throws RvCryptoException {
        doCrypto(Cipher.DECRYPT_MODE, key, is, os);
    }
    public static void encryptFile(String key, File inputFile, File outputFile) throws RvCryptoException {
        doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile);
    } 
    /**
     * The string is encoded as UTF-8 before encryption, so decrypting the file yields those UTF-8
     * bytes.
     */
    public static void encryptFile(String key, String inputContent, File outputFile) throws RvCryptoException {
        doCrypto(Cipher.ENCRYPT_MODE, key, inputContent, outputFile);
    } 
    public static void decryptFile(String key, File inputFile, File outputFile) throws RvCryptoException {
        doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile);
    } 
    /**
     * Decrypts the entire file into memory; the file is closed before the returned stream is read.
     */
    public static InputStream decryptFiletoStream(String key, File inputFile) throws RvCryptoException {
        final InputStream is;
        // A null key means the built-in default passphrase; encrypt and the plain decrypt methods
        // have no such fallback.
        if (key == null)
            key = getkey();
        is = doCryptoFileToStream(Cipher.DECRYPT_MODE, key, inputFile);
        return(is);
    } 

    public static InputStream decryptStreamtoStream(String key, InputStream inputStream) throws RvCryptoException {
        final InputStream is;
        if (key == null)
            key = getkey();
        try {
            is = doCrypto(Cipher.DECRYPT_MODE, key, inputStream);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException e) {
            throw new RvCryptoException("Error decrypting stream", e);
        }
        return(is);
    } 

    /**
     * Both files are closed even if the cipher fails; the output file is created or truncated
     * before any byte is processed.
     */
    private static void doCrypto(int cipherMode, String  key, File inputFile, File outputFile) throws RvCryptoException { 
        try (FileInputStream fis = new FileInputStream(inputFile); FileOutputStream fos = new FileOutputStream(outputFile)) {
            doCrypto(cipherMode, key, fis, fos);
        } catch (IOException e) {
            throw new RvCryptoException("Error encrypting/decrypting file", e);
        }
    } 

    private static void doCrypto(int cipherMode, String  key, String inputContent, File outputFile) throws RvCryptoException { 
        try (InputStream fis = new ByteArrayInputStream(inputContent.getBytes(StandardCharsets.UTF_8)); FileOutputStream fos = new FileOutputStream(outputFile)) {
            doCrypto(cipherMode, key, fis, fos);
        } catch (IOException e) {
            throw new RvCryptoException("Error encrypting/decrypting file", e);
        }
    } 

    /**
     * Creates a fresh cipher per call from the derived key and streams the input through it; the
     * caller owns and must close both streams.
     */
    private static void doCrypto(int cipherMode, String key, InputStream is, OutputStream os) throws RvCryptoException {
        try {
            Key secretKey = createKeySpec(key);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(cipherMode, secretKey); 
            byte[] inputBytes = new byte[1024];
            int bytesRead = 0;
            // The cipher holds back bytes that do not fill a whole 16-byte block until more input
            // or doFinal arrives, so update may return fewer bytes than were read.
            while ((bytesRead = is.read(inputBytes)) > 0) {
                byte[] outputBytes = cipher.update(inputBytes, 0, bytesRead);
                os.write(outputBytes);
            }
            // Must follow the loop: it emits the last buffered block, adding padding on encrypt
            // and removing it on decrypt when the provider's default mode uses padding.
            byte[] outputBytes = cipher.doFinal(); 
            os.write(outputBytes);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException ex) {
            // Every checked failure is wrapped in one RvCryptoException that carries the cause.
            throw new RvCryptoException("Error encrypting/decrypting stream", ex);
        }
    } 

    /**
     * Collects the whole result in a growable byte buffer (initial capacity 1024) and returns it
     * as an in-memory stream; the input stream is left open.
     */
    private static InputStream doCrypto(int cipherMode, String key, InputStream inputStream) throws RvCryptoException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        doCrypto(cipherMode, key, inputStream,os); 
        return new ByteArrayInputStream(os.toByteArray());
    } 

    /**
     * Logs any failure and returns null instead of throwing; RvCryptoException is an IOException,
     * so it is caught here too.
     */
    private static InputStream doCryptoNoThrow(int cipherMode, String key, InputStream inputStream) {
        try {
           return doCrypto(cipherMode, key, inputStream);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
           return null;
        }
    } 

    /**
     * The file is closed by try-with-resources only after its contents are copied into memory, so
     * the returned stream stays readable.
     */
    private static InputStream doCryptoFileToStream(int cipherMode, String key, File inputFile) throws RvCryptoException {
            try (FileInputStream inputStream = new FileInputStream(inputFile)) {
                return doCrypto(cipherMode, key, inputStream);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException ex) {
                throw new RvCryptoException("Error encrypting/decrypting file", ex);
            } 
    } 

    /**
     * Encodes the input string as UTF-8.
     */
    public static String doCryptoMemoryStringToString(int cipherMode, String key, String in) throws RvCryptoException {
        return doCryptoMemoryStringToString(cipherMode, key, in, "UTF-8");
    } 

    /**
     * Runs the string through the cipher in memory and reads the result back with the platform
     * default charset, joining lines with no separator, so a line "a" followed by a line "b" comes
     * back as "ab". I/O failures are logged and the text gathered so far, possibly empty, is
     * returned.
     */
    public static String doCryptoMemoryStringToString(int cipherMode, String key, String in, String charsetName) throws RvCryptoException {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            // charsetName only governs how the input string becomes bytes.
            InputStream in_is = IOUtils.toInputStream(in, charsetName);

            InputStream out_is = doCryptoNoThrow(cipherMode, key, in_is);

            InputStreamReader streamReader = new InputStreamReader(out_is);
            br = new BufferedReader(streamReader);

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Rvlog.logger.error("error decrypting string");
            Rvlog.logger.error(Rvlog.toString(e));
            Rvlog.logger.error(e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            }
        } 
        return sb.toString();
    } 

    /**
     * Returns the processed file content as concatenated lines; because RvCryptoException extends
     * IOException, a crypto failure is caught below, logged at debug level, and an empty string is
     * returned.
     */
    public static String doCryptoFileToString(int cipherMode, String key, File inputFile) throws RvCryptoException {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
        	br = new BufferedReader(new InputStreamReader(doCryptoFileToStream(cipherMode, key, inputFile)));

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            }
        } 
        return sb.toString();
    } 

    /**
     * Returns the encrypted-counterpart name for a file path, or null when its extension has none;
     * only the extension "loc" is mapped, matched case-sensitively.
     */
    public static String getCryptedFile( String file) {
        IRvFileExt.RvFileExt cryptedFileExt;
        // A path with no extension gives an empty string and falls to the default branch.
        String inputExt = FilenameUtils.getExtension(file);
        String cryptedName = null;
        // only locator files have an encrypted counterpart extension
        switch (inputExt) {
            case "loc":
                cryptedFileExt = RvLocator.EXT_LOCATORCRYPTED;
                break;
            default:
                cryptedFileExt = null;
                break;
        }
        // The final name comes from the extension type's ensureAppend.
        if (!RvUtil.isNullOrEmpty(cryptedFileExt))
            cryptedName = cryptedFileExt.ensureAppend(file, true);
        return(cryptedName);
    }
}
