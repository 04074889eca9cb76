package coldfusion.runtime;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption, keys and binary encodings for Encrypt, Decrypt, GenerateSecretKey, BinaryEncode and
 * their kin. The pbkdf argument is the PBKDF2 iteration count, 0 for none.
 *
 * Keys are Base64 text. The algorithm is a JCE transformation (AES, AES/CBC/PKCS5Padding, DES,
 * DESEDE, BLOWFISH...); a mode that needs an IV takes the given one, or else a random IV is put
 * before the cipher text on encryption and read from there on decryption. The password-based
 * (PBE...) algorithms take the key as the password, the IV argument as the salt (else a random
 * 8-byte salt put before the cipher text) and pbkdf as the iteration count. CFMX_COMPAT, whose
 * cipher no file of this server describes, is refused as not available.
 */
public class Encryptor {

    /**
     * One generator, shared by the IVs, the salts and the generated keys.
     */
    private static final SecureRandom random = new SecureRandom();

    private static ApplicationException failure(Throwable cause) {
        return new ApplicationException(cause);
    }

    private static void supported(String algorithm) {
        // A null algorithm is refused here too, before split would fail on it.
        if (algorithm == null || algorithm.equalsIgnoreCase("CFMX_COMPAT")) {
            ApplicationException e = new ApplicationException();
            e.msg = "The encryption algorithm " + algorithm + " is not available in this server; use another algorithm, such as AES.";
            throw e;
        }
    }

    private static byte[] crypt(boolean encrypt, byte[] input, String key, String algorithm, byte[] iv, int pbkdf) {
        supported(algorithm);
        // "AES/CBC/PKCS5Padding" gives base AES and mode CBC; "AES" alone counts as ECB, which
        // takes no IV.
        String[] parts = algorithm.split("/");
        String base = parts[0];
        String mode = parts.length > 1 ? parts[1].toUpperCase(Locale.ENGLISH) : "ECB";
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            SecretKey secretKey;
            AlgorithmParameterSpec params = null;
            int ivLength = 0;
            // For PBE the key is the password text, not Base64, and the salt is always 8 bytes.
            if (base.toUpperCase(Locale.ENGLISH).startsWith("PBE")) {
                secretKey = SecretKeyFactory.getInstance(base).generateSecret(new PBEKeySpec(key.toCharArray()));
                ivLength = 8;
            } else {
                // Surrounding whitespace is trimmed. Bad Base64 throws IllegalArgumentException,
                // which is reported as an ApplicationException.
                secretKey = new SecretKeySpec(Base64.getDecoder().decode(key.trim()), base);
                if (!mode.equals("ECB"))
                    ivLength = mode.equals("GCM") ? 12 : cipher.getBlockSize();
            }
            byte[] prefix = new byte[0];
            if (ivLength > 0 && iv == null) {
                if (encrypt) {
                    // The random IV or salt is also the prefix of the output.
                    iv = prefix = new byte[ivLength];
                    random.nextBytes(iv);
                } else {
                    // The first ivLength bytes are the IV. Shorter input is padded with zeros and
                    // leaves no cipher text.
                    iv = Arrays.copyOf(input, ivLength);
                    input = Arrays.copyOfRange(input, Math.min(ivLength, input.length), input.length);
                }
            }
            // GCM uses a 128-bit tag. The PBE iteration count is at least 1, so pbkdf 0 runs one
            // iteration.
            if (ivLength > 0)
                params = secretKey instanceof SecretKeySpec
                        ? (mode.equals("GCM") ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv))
                        : new PBEParameterSpec(iv, Math.max(1, pbkdf));
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, params);
            byte[] out = cipher.doFinal(input);
            // With a given IV, or none needed, the output is the cipher text alone, and decryption
            // must be given the same IV.
            if (prefix.length == 0)
                return out;
            // For example, a 16-byte AES/CBC IV and 32 bytes of cipher text give 48 bytes.
            byte[] all = Arrays.copyOf(prefix, prefix.length + out.length);
            System.arraycopy(out, 0, all, prefix.length, out.length);
            return all;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw failure(e);
        }
    }

    public static String encrypt(String input, String key, String algorithm, String encoding, byte[] iv, int pbkdf) {
        // The text is encrypted as UTF-8 bytes.
        return binaryEncode(encrypt(input.getBytes(StandardCharsets.UTF_8), key, algorithm, iv, pbkdf), encoding);
    }

    public static byte[] encrypt(byte[] input, String key, String algorithm, byte[] iv, int pbkdf) {
        return crypt(true, input, key, algorithm, iv, pbkdf);
    }

    public static String decrypt(String input, String key, String algorithm, String encoding, byte[] iv, int pbkdf) {
        // The decrypted bytes are read as UTF-8.
        return new String(decrypt(binaryDecode(input, encoding), key, algorithm, iv, pbkdf), StandardCharsets.UTF_8);
    }

    public static byte[] decrypt(byte[] input, String key, String algorithm, byte[] iv, int pbkdf) {
        return crypt(false, input, key, algorithm, iv, pbkdf);
    }

    /**
     * A DESede key from a seed: the seed's UTF-8 bytes repeated to 24, so a 16-byte seed gives the
     * two-key form K1 K2 K1.
     */
    public static String generate3DesKey(String seed) {
        byte[] s = seed.getBytes(StandardCharsets.UTF_8);
        if (s.length == 0)
            throw failure(new IllegalArgumentException("An empty seed gives no key"));
        // The seed "abc" gives abcabc... up to 24 bytes; a 16-byte seed gives bytes 0-15 and then
        // 0-7 again.
        byte[] key = new byte[24];
        for (int i = 0; i < key.length; i++)
            key[i] = s[i % s.length];
        return Base64.getEncoder().encodeToString(key);
    }

    /** A random key for the algorithm; keySize -1 takes the algorithm's default size. */
    public static String generateSecretKey(String algorithm, int keySize) {
        supported(algorithm);
        try {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm.split("/")[0]);
            // Without init the generator uses the provider's default size.
            if (keySize != -1)
                generator.init(keySize, random);
            return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw failure(e);
        }
    }

    /** A key of keySize bits derived from value with the salt (UTF-8) by PBKDF2WithHmacSHA256 or its kin. */
    public static String generatePBKDFKey(String algorithm, String value, String salt, int iterations, int keySize) {
        try {
            // keySize is in bits: 256 gives 32 bytes, which is 44 Base64 characters.
            PBEKeySpec spec = new PBEKeySpec(value.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), iterations, keySize);
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw failure(e);
        }
    }

    /** Hex (upper case), Base64 or UU text of binary input. */
    public static String binaryEncode(Object input, String encoding) {
        if (!(input instanceof byte[]))
            throw new InvalidInputBinaryException(String.valueOf(input), "BinaryEncode");
        byte[] b = (byte[]) input;
        if (encoding.equalsIgnoreCase("Hex")) {
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (int i = 0; i < b.length; i++)
                sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
            return sb.toString().toUpperCase(Locale.ENGLISH);
        }
        if (encoding.equalsIgnoreCase("Base64"))
            return Base64.getEncoder().encodeToString(b);
        if (encoding.equalsIgnoreCase("UU"))
            return uuencode(b);
        throw new InvalidFunctionArgException("BinaryEncode", 2, encoding, "Hex, Base64 or UU");
    }

    public static byte[] binaryDecode(String input, String encoding) {
        try {
            if (encoding.equalsIgnoreCase("Hex")) {
                String s = input.trim();
                // Surrounding whitespace is trimmed first; an odd count cannot make whole bytes.
                if (s.length() % 2 != 0)
                    throw new IllegalArgumentException("Odd number of hex digits");
                byte[] b = new byte[s.length() / 2];
                for (int i = 0; i < b.length; i++) {
                    int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
                    if (hi < 0 || lo < 0)
                        throw new IllegalArgumentException("Not a hex digit");
                    b[i] = (byte) (hi << 4 | lo);
                }
                return b;
            }
            if (encoding.equalsIgnoreCase("Base64"))
                return Base64.getDecoder().decode(input.replaceAll("\\s", ""));
            if (encoding.equalsIgnoreCase("UU"))
                return uudecode(input);
        } catch (IllegalArgumentException e) {
            throw new InvalidInputBinaryException(input, "BinaryDecode");
        }
        throw new InvalidFunctionArgException("BinaryDecode", 2, encoding, "Hex, Base64 or UU");
    }

    private static char uuchar(int six) {
        // Zero is written as '`' rather than a space; decoding masks with 0x3F, so both read as 0.
        return six == 0 ? '`' : (char) (six + 32);
    }

    /** Lines of at most 45 bytes, each led by its length character. */
    private static String uuencode(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int start = 0; start < b.length; start += 45) {
            // The length character of a full line is 'M' (45 + 32).
            int n = Math.min(45, b.length - start);
            sb.append(uuchar(n));
            for (int i = start; i < start + n; i += 3) {
                // Bytes past the end of the input count as 0, so the last group always makes four
                // characters.
                int v = (b[i] & 0xFF) << 16 | (i + 1 < b.length ? (b[i + 1] & 0xFF) << 8 : 0) | (i + 2 < b.length ? b[i + 2] & 0xFF : 0);
                sb.append(uuchar(v >> 18 & 0x3F)).append(uuchar(v >> 12 & 0x3F)).append(uuchar(v >> 6 & 0x3F)).append(uuchar(v & 0x3F));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static byte[] uudecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : s.split("\r?\n|\r")) {
            if (line.length() == 0)
                continue;
            // 'M' gives 45 bytes and '`' gives 0.
            int n = (line.charAt(0) - 32) & 0x3F;
            // A line needs 4 characters for every 3 bytes, rounded up: 45 bytes need 1 + 60
            // characters.
            if (line.length() < 1 + (n + 2) / 3 * 4)
                throw new IllegalArgumentException("Short UU line");
            for (int i = 1, done = 0; done < n; i += 4) {
                int v = 0;
                for (int k = 0; k < 4; k++) {
                    char c = line.charAt(i + k);
                    if (c < 32 || c > 96)
                        throw new IllegalArgumentException("Not a UU character");
                    v = v << 6 | ((c - 32) & 0x3F);
                }
                // Only n bytes are written, which drops the zero padding of the last group.
                for (int k = 2; k >= 0 && done < n; k--, done++)
                    out.write(v >> (8 * k) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /** A character encoding that the JVM does not know. */
    public static class InvalidCharacterEncodingException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public InvalidCharacterEncodingException(Throwable cause) {
            super(cause);
        }
    }

    /** A value given where binary data was expected. */
    public static class InvalidInputBinaryException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String input;
        public String function;

        public InvalidInputBinaryException(String input, String function) {
            this.input = input;
            this.function = function;
        }
    }
}
