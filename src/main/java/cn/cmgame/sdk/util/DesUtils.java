/*
 * DES encryption helpers. encryptDes and decryptDes take a key string. The CBC pair uses the
 * built-in key with a fixed IV and hex text. The default-key helpers chain getBytes, encryptDes or
 * decryptDes, and hex conversion. Most methods print and swallow any exception and return null, so
 * callers must check for null rather than catch.
 */
package cn.cmgame.sdk.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesUtils {
    /**
     * iv静态变量，做为加密/解密初始值
     */
    private static byte[] defaultIv = { 1, 2, 3, 4, 5, 6, 7, 8 };

    /**
     * 加密密钥
     */
    private static final String secretKey = "SECRET_1";
    private static final String defaultKey = "SECRET_2";
    private static final String HEX_CHARS = "0123456789ABCDEF";

    /**
     * Description 根据键值进行加密
     */
    public static byte[] encryptDes(byte[] data, String secretKey) {
        SecureRandom sr = new SecureRandom();
        try {
            // DESKeySpec uses the first 8 bytes of the UTF-8 key and throws if there are fewer,
            // which ends in a null return. A null key ends the same way.
            byte[] rawKeyData = secretKey.getBytes("UTF-8");

            DESKeySpec dks = new DESKeySpec(rawKeyData);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey key = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, key, sr);
            byte encryptedData[] = cipher.doFinal(data);

            return encryptedData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Description 根据键值进行解密
     */
    public static byte[] decryptDes(byte[] data, String secretKey) {
        SecureRandom sr = new SecureRandom();
        try {
            byte[] rawKeyData = secretKey.getBytes("UTF-8");

            DESKeySpec dks = new DESKeySpec(rawKeyData);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey key = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.DECRYPT_MODE, key, sr);
            byte decryptedData[] = cipher.doFinal(data);

            return decryptedData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 使用默认key加密
     * 
     * @param message
     *            要加密的数据
     * @return 十六进制密文
     * @throws Exception
     */
    public static String encryptCbcHex(String message) throws Exception {
        String encryptString = "";
        IvParameterSpec zeroIv = new IvParameterSpec(defaultIv);
        // getBytes() here uses the platform default charset, unlike encryptDes, which asks for
        // UTF-8. The message is encoded the same way.
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
        byte[] encryptedData = cipher.doFinal(message.getBytes());
        encryptString = bytesToHex(encryptedData);
        return encryptString;
    }

    /**
     * 使用默认key解密
     * 
     * @param message
     *            要解密的十六进制数据
     * @return 解密后的数据，失败时为null
     * @throws Exception
     */
    public static byte[] decryptCbcHex(String message) throws Exception {
        // Despite the throws clause, failures in hex parsing or decryption are caught and turned
        // into null.
        try {
            byte[] src = hexToBytes(message);
            IvParameterSpec zeroIv = new IvParameterSpec(defaultIv);
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "DES");

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);
            byte decryptedData[] = cipher.doFinal(src);
            return decryptedData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * A null array gives an empty string, not null.
     */
    public static String bytesToHex(byte[] buff) {
        if (buff == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(2 * buff.length);
        for (int i = 0; i < buff.length; i++) {
            appendHexByte(sb, buff[i]);
        }
        return sb.toString();
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        // Masking after the shift drops sign extension. Byte -1 gives (b>>4)&0x0f = 15 and b&0x0f
        // = 15, so "FF". Byte 10 gives "0A". Output is always uppercase.
        sb.append(HEX_CHARS.charAt((b >> 4) & 0x0f)).append(HEX_CHARS.charAt(b & 0x0f));
    }

    public static byte[] hexToBytes(String src) {
        // Integer division drops a trailing odd character, so "ABC" gives one byte. Each pair is
        // parsed in base 16 and narrowed, so "FF" is 255 and becomes -1. A non-hex pair throws
        // NumberFormatException, and a null string throws NullPointerException.
        int size = src.length() / 2;
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            result[i] = Integer.valueOf(src.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return result;
    }

    public static byte[] encryptString(String data, String key) {
        // Empty or null input gives null without touching the cipher.
        if (TextUtils.isEmpty(data)) {
            return null;
        } else {
            byte[] bytes = getBytes(data, SdkConstants.CHARSET_UTF8);
            return encryptDes(bytes, key);
        }
    }

    public static byte[] getBytes(final String data, final String charset) {
        // Null and empty strings both map to null, not to an empty array.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return data.getBytes(charset);
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encryptWithDefaultKey(final byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // If encryptDes fails it returns null, which bytesToHex turns into an empty string. So
            // a failure here can yield "" as well as null.
            return DesUtils.bytesToHex(DesUtils.encryptDes(data, defaultKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encrypts the text with the default key, as hex, so that it holds no comma or other character
     * of a log line.
     */
    public static String encodeText(String text) {
        // Null or empty text gives null, since getBytes returns null for it.
        return encryptWithDefaultKey(getBytes(text, SdkConstants.CHARSET_UTF8));
    }

    public static String decryptWithDefaultKey(final byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            byte[] xmlData = decryptDes(data, defaultKey);
            // decryptDes signals failure with null, so no String is built from it.
            if (xmlData == null) {
                return null;
            } else {
                return new String(xmlData, SdkConstants.CHARSET_UTF8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
