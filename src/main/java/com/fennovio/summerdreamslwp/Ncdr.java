/*
 * Encrypts and decrypts app files and file names with DES under one fixed key. main takes a base
 * folder argument and empties basedir\assets. It then writes an encrypted copy of each file into
 * that folder, each under encryptName of its original name. The files come from the parent
 * folder's assets and drawable folders and from basedir\res\drawable, and the res\drawable
 * originals other than launcher files are deleted. At run time decryptName recovers names for
 * listing, as BackListPref does, and decodeFile decrypts an asset's bytes from a stream. encrypt
 * and decrypt write under basedir, so main must set it before they run.
 */
package com.fennovio.summerdreamslwp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Ncdr {

    /**
     * Root folder from main's first argument; every output path of encryptOrDecrypt is built from
     * it with backslash separators.
     */
    private static String basedir;

    public static void main(String[] args) throws Throwable {
        basedir = args[0];
        deleteDirectory(new File(basedir + "\\assets"));
        new File(basedir + "\\assets").mkdir();
        try {
            // listFiles returns null for a missing folder; the loop then throws
            // NullPointerException, and the catch turns that into skipping the folder.
            File[] files = new File(new File(basedir).getParent() + "\\assets").listFiles();
            for (File file : files) {
                encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), file);
            }
        } catch (NullPointerException e) {
        }

        try {
            File[] files = new File(new File(basedir).getParent() + "\\drawable").listFiles();
            for (File file : files) {
                encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), file);
            }
        } catch (NullPointerException e) {
        }

        try {
            File[] files = new File(basedir + "\\res\\drawable").listFiles();
            for (File file : files) {
                // Launcher icons stay as plain resources; every other drawable is moved into
                // assets in encrypted form and its original deleted.
                if (!file.getName().contains("launcher")) {
                    encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), file);
                    file.delete();
                }
            }
        } catch (NullPointerException e) {
        }
    }

    public static void encrypt(String key, File file) throws Throwable {
        // Any mode other than Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE does nothing.
        encryptOrDecrypt(key, Cipher.ENCRYPT_MODE, file);
    }

    public static void decrypt(String key, File file) throws Throwable {
        encryptOrDecrypt(key, Cipher.DECRYPT_MODE, file);
    }

    private static void encryptOrDecrypt(String key, int mode, File file) throws Throwable {
        // DESKeySpec uses the key's first 8 bytes and throws InvalidKeyException if there are
        // fewer.
        DESKeySpec dks = new DESKeySpec(key.getBytes());
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey desKey = skf.generateSecret(dks);
        // Plain "DES" takes the provider's default mode and padding, so encrypting and decrypting
        // must run under the same defaults to round-trip.
        Cipher cipher = Cipher.getInstance("DES");

        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
            FileInputStream fis = new FileInputStream(file);
            // Reading through CipherInputStream yields the ciphertext, final padded block
            // included, once the file reaches its end.
            CipherInputStream cis = new CipherInputStream(fis, cipher);
            byte[] data = getBytes(cis);
            cis.close();
            fis.close();

            // The output is named by encryptName, so an asset listing shows only encrypted names.
            File outFile = new File(basedir + "\\assets\\" + encryptName(file.getName()));
            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(data);
            fos.flush();
            fos.close();
        } else if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            FileInputStream fis = new FileInputStream(file);
            byte[] data = getBytes(fis);
            fis.close();

            File outFile = new File(basedir + "\\assets\\" + file.getName());
            FileOutputStream fos = new FileOutputStream(outFile);
            CipherOutputStream cos = new CipherOutputStream(fos, cipher);
            cos.write(data);
            cos.flush();
            // Closing finalizes the cipher, writing the last block with its padding removed.
            cos.close();
        }
    }

    /**
     * Encrypts a name's UTF-8 bytes and encodes them with URL-safe Base64, whose alphabet has no
     * '/' and so fits in a file name. With the default PKCS5 padding, a 5-byte name becomes 8
     * bytes, or 12 characters. An 8-byte name gains a full padding block and becomes 16 bytes, or
     * 24 characters.
     */
    public static String encryptName(String name) {
        Cipher cipher = null;
        try {
            DESKeySpec dks = new DESKeySpec(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey desKey = skf.generateSecret(dks);
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, desKey);

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        byte[] utf8 = null;
        try {
            utf8 = name.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] enc = null;
        try {
            enc = cipher.doFinal(utf8);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return Base64.getUrlEncoder().encodeToString(enc);
    }

    /**
     * Returns "" for a name that isn't URL-safe Base64 or doesn't decrypt to correctly padded
     * blocks. Plain asset names and folders therefore fall through callers' filters instead of
     * throwing.
     */
    public static String decryptName(String name) {
        Cipher cipher = null;
        try {
            DESKeySpec dks = new DESKeySpec(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey desKey = skf.generateSecret(dks);
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, desKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        String st = "";
        byte[] decrypted = null;
        try {
            decrypted = Base64.getUrlDecoder().decode(name);
        } catch (IllegalArgumentException e) {
            return st;
        }
        byte[] utf8 = null;
        try {
            utf8 = cipher.doFinal(decrypted);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return "";
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return "";
        }
        try {
            st = new String(utf8, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return st;
    }

    /**
     * Clears files and, recursively, subfolders before deleting the folder itself, since
     * File.delete fails on a non-empty folder; returns false if path doesn't exist.
     */
    private static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (path.delete());
    }

    /**
     * Reads the whole encrypted stream, decrypts it into memory, closes the stream and returns the
     * plain bytes. Closing the CipherOutputStream writes the final block, and closing a
     * ByteArrayOutputStream has no effect, so toByteArray still works afterwards. If setup fails
     * before the buffer is allocated, null is returned.
     */
    public static byte[] decodeFile(InputStream stream) {
        byte[] buf = null;
        try {
            DESKeySpec dks = new DESKeySpec(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey desKey = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            byte[] data = getBytes(stream);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            CipherOutputStream cos = new CipherOutputStream(bos, cipher);
            cos.write(data);
            cos.flush();
            cos.close();
            int len;
            buf = new byte[1024];
            while (true) {
                len = stream.read(buf, 0, 1024);
                if (len == -1) {
                    break;
                }
                bos.write(buf, 0, len);
            }
            stream.close();
            buf = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Reads a stream to its end into one array. A ByteArrayInputStream reports its exact remaining
     * size through available(), so one read fills it. Other streams are copied in 1024-byte
     * chunks, for example 2500 bytes as 1024, 1024 and 452 before read returns -1.
     */
    public static byte[] getBytes(InputStream is) throws IOException {

        int len;
        int size = 1024;
        byte[] buf;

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
}
