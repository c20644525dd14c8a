/*
 * Encrypts and decrypts short strings with an RSA key pair held in the Android Keystore under one
 * alias. encrypt creates the pair on first use, encrypts with the public key and returns the
 * secureKey marker followed by Base64. decrypt strips the marker and uses the private key. If the
 * keystore path throws, both fall back to DES with a key made from the transformation name, so one
 * marker covers both formats. sha1Hash gives an uppercase hex digest.
 */
package com.elrito.util;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import com.fenbetec.ScanBizCardApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.security.auth.x500.X500Principal;

public class CBCryptoUtils {

  /**
   * Prefix on every value encrypt returns; decrypt uses its presence to decide whether to decrypt
   * at all.
   */
  public static final String secureKey = "sbc^^sf~~";
  /**
   * Uppercase digits, so bytesToHex output is uppercase.
   */
  private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
  /**
   * RSA transformation for the keystore path; its UTF-8 bytes also serve as DES key material in
   * both fallbacks.
   */
  private static final String algorithm = "RSA/ECB/PKCS1Padding";


  public static String encrypt(String plainInput) {

    if (plainInput == null)
      return null;
    String encryptedText = null;
    try {

      KeyStore keyStore;
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      // The AndroidKeyStore must be loaded, with a null parameter, before its aliases can be
      // queried.
      keyStore.load(null);
      if (!keyStore.containsAlias("Sc@nB!zC@rdSècuréKëy")) {
        // Create new key if needed
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate for a new pair is valid from now until one year later.
        end.add(Calendar.YEAR, 1);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ScanBizCardApplication.getInstance().getApplicationContext())
                .setAlias("Sc@nB!zC@rdSècuréKëy")
                .setSubject(new X500Principal("CN=test"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        generator.generateKeyPair();
      }
      KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("Sc@nB!zC@rdSècuréKëy", null);
      PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

      Cipher cipher;
      // Above API 22 the default provider is used; on API 22 and below the AndroidOpenSSL provider
      // is named.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
        cipher = Cipher.getInstance(algorithm);
      } else {
        cipher = Cipher.getInstance(algorithm, "AndroidOpenSSL");
      }

      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream(plainInput.getBytes(StandardCharsets.UTF_8).length);
      CipherOutputStream cipherOutputStream = new CipherOutputStream(
              outputStream, cipher);
      cipherOutputStream.write(plainInput.getBytes(StandardCharsets.UTF_8));
      // close() runs the cipher's final step, so outputStream holds the full ciphertext only after
      // this call.
      cipherOutputStream.close();


      byte[] vals = outputStream.toByteArray();

      // Base64.DEFAULT inserts line breaks, and decrypt decodes with the same flag.
      encryptedText = secureKey + Base64.encodeToString(vals, Base64.DEFAULT);

    } catch (Exception e) {
      Log.e("LogTAG", Log.getStackTraceString(e));

      // Fall back to DES encryption

      try {
        // DESKeySpec uses only the first 8 bytes of the given array.
        DESKeySpec keySpec = new DESKeySpec(algorithm.getBytes(StandardCharsets.UTF_8));
        SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // This path encodes the input with the platform default charset, not UTF-8; if it also
        // throws, encrypt returns null.
        encryptedText = secureKey + Base64.encodeToString(cipher.doFinal(plainInput.getBytes()), Base64.DEFAULT);
      } catch (Exception ex) {
        Log.e("LogTAG", Log.getStackTraceString(ex));
      }
    }
    return encryptedText;
  }

  public static String decrypt(String encryptedInput) {
    if (encryptedInput == null)
      return null;
    String decryptedText = null;
    // replace removes every occurrence of the marker, not only a leading one.
    if (encryptedInput.contains(secureKey)) {
      final String input = encryptedInput.replace(secureKey, "");
      try {


        KeyStore keyStore;
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // With no key pair there is nothing to decrypt with, so this returns null without trying
        // the DES fallback.
        if (!keyStore.containsAlias("Sc@nB!zC@rdSècuréKëy")) {
          return null;
        }

        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("Sc@nB!zC@rdSècuréKëy", null);

        PrivateKey privateKey = privateKeyEntry.getPrivateKey();

        Cipher cipher;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
          cipher = Cipher.getInstance(algorithm);
        } else {
          cipher = Cipher.getInstance(algorithm, "AndroidOpenSSL");
        }
        cipher.init(Cipher.DECRYPT_MODE, privateKey);


        // The Base64 text is decoded and read through the cipher one byte at a time until read()
        // returns -1.
        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(Base64.decode(input, Base64.DEFAULT)), cipher);

        //Buffer to hold decrypted bytes
        byte[] transferBuffer1 = new byte[1000];

        // The buffer holds at most 1000 bytes; a longer result throws and ends in the DES fallback
        // below.
        int bytesRead;
        int bytePointer = 0;
        //read until the end of the stream
        while ((bytesRead = cipherInputStream.read()) != -1)
          transferBuffer1[bytePointer++] = (byte) bytesRead;

        // Only the bytePointer bytes actually read are decoded as UTF-8.
        decryptedText = new String(transferBuffer1, 0, bytePointer, StandardCharsets.UTF_8);
      } catch (Exception e) {
        Log.e("LogTAG", Log.getStackTraceString(e));

        // Fall back to DES decryption

        try {
          // Same key material as the encrypt fallback, so values written by that path decode here.
          DESKeySpec keySpec = new DESKeySpec(algorithm.getBytes(StandardCharsets.UTF_8));
          SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
          Cipher cipher = Cipher.getInstance("DES");
          cipher.init(Cipher.DECRYPT_MODE, key);
          byte[] decryptedBytes = cipher.doFinal(Base64.decode(input, Base64.DEFAULT));
          // Decoded with the platform default charset, matching how the encrypt fallback produced
          // its bytes.
          decryptedText = new String(decryptedBytes);
        } catch (Exception ex) {
          Log.e("LogTAG", Log.getStackTraceString(ex));
        }

      }
    } else {
      // Input without the marker is returned unchanged
      decryptedText = encryptedInput;
    }
    return decryptedText;

  }

  /**
   * Package-private; returns 40 uppercase hex characters for the UTF-8 bytes of text, or null if
   * SHA-1 is unavailable.
   */
  static String sha1Hash(String text) {
    MessageDigest md;
    String sha1 = null;
    try {
      md = MessageDigest.getInstance("SHA-1");
      byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
      md.update(textBytes, 0, textBytes.length);
      byte[] sha1Hash = md.digest();
      sha1 = bytesToHex(sha1Hash);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return sha1;
  }

  private static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      // Masking with 0xFF turns a negative byte into 0 to 255, e.g. -1 becomes 255 and prints as
      // "FF".
      int v = bytes[j] & 0xFF;
      // The high nibble comes first, then the low one, e.g. 0x3c gives '3' then 'C'.
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }
}
