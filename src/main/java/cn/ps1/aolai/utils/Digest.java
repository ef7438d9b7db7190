package cn.ps1.aolai.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Digest {

    private static Logger LOG = LoggerFactory.getLogger(Digest.class);

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final HexFormat HEX = HexFormat.of();

    /**
     * The MD5 of the text's UTF-8 bytes, as 32 lowercase hex digits.
     */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return HEX.formatHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * SM4 (ECB, PKCS7 padding) of the text's UTF-8 bytes, as lowercase hex. The key is 32 hex
     * digits, such as md5 gives. Any failure gives null.
     */
    public static String sm4Encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", BC);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex(key), "SM4"));
            return HEX.formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LOG.error("sm4Encrypt..." + e.getMessage());
            return null;
        }
    }
}
