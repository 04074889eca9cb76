/*
 * Keeps the installation's encryption seed and turns stored passwords into ciphertext and back
 * with a key built from that seed. getInstance(String) must run first: it fixes the seed file path
 * under the root directory and builds the one instance, whose constructor reads the seed and
 * algorithm from that file. setSeed hashes a new seed, writes it back to the file and pushes it to
 * registered observers; addObserver admits only a fixed set of service types. The static methods
 * re-encrypt values from older releases with the current AES scheme, and reEncryptForSM turns AES
 * values into 3DES.
 */
package coldfusion.util;

import coldfusion.archivedeploy.ArchiveDeployServiceImpl;
import coldfusion.document.DocumentServiceImpl;
import coldfusion.flex.FlexAssemblerService;
import coldfusion.log.CFLogs;
import coldfusion.lucene.SolrServiceImpl;
import coldfusion.mail.MailSpooler;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Encryptor;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.scheduling.CronServiceImpl;
import coldfusion.security.SecurityUtils;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.sql.Executive;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.wddx.Base64Encoder;
import coldfusion.xml.rpc.XmlRpcServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PasswordUtils extends Observable
{

    /**
     * Fills the unused tail of the 16-byte AES key in generateAesKey when the seed's UTF-8 form is
     * shorter than 16 bytes.
     */
    private static final char PADCHAR = '#';
    private static final String DESALGORITHM = "DESede" ;
    private static final String AES_CBC_PKCS5_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String SEEDFILE = "seed.properties";
    private static final String BASEENCODING = "Base64";
    /**
     * Passed to Encryptor instead of Base64 only when a 3DES value is decrypted with
     * noEncodingForDecryption set.
     */
    private static final String DEFAULT_ENCODING = "UU";
    public static final String SEED = "seed";
    public static final String ALGORITHM = "algorithm";
    public static final String CURRENT_ALGORITHM = "AES/CBC/PKCS5Padding";

    // These numbers identify the major.minor version pairs where
    // AES replaces 3DES (see isAESS).
    public static final int FORAES_START_MAJOR_VERSION = 9;
    /**
     * The leading zero makes this an octal literal, but its value is still 5, so isAESS compares
     * the minor version with 5.
     */
    public static final int FORAES_START_MINOR_VERSION = 05;

    /**
     * Set only by the first call to getInstance(String); SEEDFILEPATH is built from it at the same
     * time, so later calls with another root have no effect.
     */
    private static String ROOTDIR;
    private static String SEEDFILEPATH;
    private static PasswordUtils instance = null;
    /**
     * Current seed, read from the file in loadSeed and replaced only after setSeed has written the
     * new value to disk.
     */
    private String seedValue;
    private Properties seedProperties = new Properties();
    /**
     * The seed file that was loaded; loadSeedForMigration compares its canonical path with the
     * file it is given so that the live seed file is never read as a migration source.
     */
    private static File seedFileObj;

    /**
     * The class lock makes a single instance even when threads race. For example, a root of
     * /opt/cf gives /opt/cf/lib/seed.properties on Unix. If loadSeed throws, instance stays null,
     * so a later call tries again with its own root.
     */
    public static PasswordUtils getInstance(String rootDir) throws ServiceException
    {
        synchronized(PasswordUtils.class)
        {
            if(instance == null)
            {
                ROOTDIR = rootDir;
                SEEDFILEPATH =  ROOTDIR + File.separatorChar + "lib" + File.separatorChar + SEEDFILE;
                instance = new PasswordUtils();
            }
        }

        return instance;
    }
        /**
         * Return the singleton instance
        */
        public static PasswordUtils getInstance()
        {
            // Returns null until a call to getInstance(String) has finished without an exception.
            return instance;
        }

    private PasswordUtils() throws ServiceException
    {
            loadSeed();
    }

    /**
     * A read error on an existing file becomes a ServiceException. A missing file is not reported
     * here: the properties stay empty and the checks below throw SeedException.
     */
    private void loadSeed() throws ServiceException
    {
            //Read seed from seed.properties
            seedFileObj = new File(SEEDFILEPATH);
            FileInputStream finput = null;
            try
            {
                    finput = new FileInputStream(seedFileObj);
                    seedProperties.load(finput);
            }
            catch(Throwable t)
            {
                // seed.properties is required
                if (seedFileObj.exists())
                    throw new ServiceException(t);
            }
            finally
            {
                // When the file was missing, finput is null; the NullPointerException from close
                // is swallowed by this catch.
                try{finput.close();}catch(Throwable t){}
            }
            String seed = (String) seedProperties.getProperty("seed");
            String algoValue = (String) seedProperties.getProperty("algorithm");

            // Both keys must be present and non-empty. The algorithm must also match
            // CURRENT_ALGORITHM without regard to case, or the instance is never built.
            if(seed == null || algoValue == null || seed.length() <= 0 || algoValue.length() <= 0)
                    throw (new SeedException());
            else
            {
                    seedValue = seed;
                    if(algoValue.equalsIgnoreCase(CURRENT_ALGORITHM) == false)
                            throw (new SeedException());
            }
    }

    /**
     * Sets the seed value to the seed.properties file.
     * @param seed, seed value.
     * @throws Exception
     */
    public void setSeed(String seed) throws Exception
    {
            // The new seed is the first 16 characters of the SHA-256 hash string, so callers give
            // any passphrase and the stored seed always has the length the hash output yields at
            // 16 chars.
            if(seed != null)
            {
                //SHA-256 algorithm should be used.
                seed = SecurityUtils.hash(seed, "SHA-256", "", "");
                //Only size 16 supported so far.
                seed = seed.substring(0, 16);
                // An unchanged seed causes no file write and no observer notification.
                if(seed.equals(seedValue))
                    return;
                final String newSeed = seed;
                // The file write runs with this class's own permissions, so callers without file
                // access can still trigger it.
                AccessController.doPrivileged( new PrivilegedAction<Object>()
                {
                    @Override
                    public Object run()
                    {
                        seedProperties.setProperty( "seed" , newSeed );
                        storeSeedProperties();
                        return null; // Nothing to return
                    }
                });
                // These steps follow the write because storeSeedProperties throws on failure,
                // which leaves seedValue and the observers on the old seed.
                seedValue = newSeed;
                setChanged();
                notifyObservers(seedValue);
                return;
            }

            throw (new RuntimeException("Seed cannot be null"));
    }

    /**
     *  Return seed.properties seed value
     */
    public String getSeedValue()
    {
            return seedValue;
    }

    /**
     * Adds observer to the observable in a synchronized manner.
     */
    @Override
    public synchronized void addObserver(Observer o)
    {
        // The registered observer at once gets the current seed through update(instance,
        // seedValue), so it does not need to wait for the next setSeed.
        if (o == null)
        {
            throw new NullPointerException();
        }
        //Check to see if the observer is from a list of approved condidates.
        else if ((o instanceof RuntimeServiceImpl) || (o instanceof SolrServiceImpl) || (o instanceof coldfusion.security.SecurityManager) || (o instanceof Executive) ||
        (o instanceof FlexAssemblerService)|| (o instanceof CronServiceImpl)|| (o instanceof MonitoringServiceImpl)|| (o instanceof MailSpooler)|| (o instanceof XmlRpcServiceImpl)|| (o instanceof ArchiveDeployServiceImpl)|| (o instanceof DocumentServiceImpl)|| (o instanceof WebSocketServiceImpl) )
        {
            super.addObserver(o);
            //Update with the seed value only when its verified to observe data.
            o.update(instance, seedValue);
        }
        else
        {
            // Observers of any type not in the list above are refused with SeedException and are
            // not registered.
            throw (new SeedException());
        }
    }

    public static String reEncryptWithNewSeed(String encryptedStr, String oldSeed, String newSeed, String oldAlgoValue, int majorVersion, int minorVersion)
    {
        return reEncryptWithNewSeed(encryptedStr, oldSeed, newSeed, false, oldAlgoValue, majorVersion, minorVersion);
    }

    /**
     * Chooses the path from the release that wrote the value. For example, 9.0 or 8.x values are
     * decrypted with 3DES and re-encrypted with AES, while 9.5 or 10.x values are re-keyed with
     * AES only when the seed changed. A non-AES algorithm name in that case returns the value as
     * it is. A null or empty input is returned as it is.
     */
    public static String reEncryptWithNewSeed(String encryptedStr, String oldSeed, String newSeed, boolean noEncodingForDecryption, String oldAlgoValue, int majorVersion, int minorVersion)
    {
        if(encryptedStr == null || (encryptedStr != null && encryptedStr.equals("")))
            return encryptedStr;

        // A major version of 0 means the source release is unknown, so no path can be chosen.
        if (majorVersion == 0)
            throw instance.new SeedException();

        if(isAESS(majorVersion, minorVersion) == true)
        {
            if(oldAlgoValue == null || oldAlgoValue.length() <= 0)
                throw (instance.new SeedException());

            // The seed comparison skips a pointless decrypt and encrypt, since the same seed would
            // rebuild the same key.
            if(oldAlgoValue.equalsIgnoreCase(AES_CBC_PKCS5_ALGORITHM) == true && oldSeed.equals(newSeed) == true)
                return encryptedStr;
            else if(oldAlgoValue.equalsIgnoreCase(AES_CBC_PKCS5_ALGORITHM) == true)
                return encryptWithAES_CBC_PKCS5(decryptWithAES_CBC_PKCS5(encryptedStr, oldSeed), newSeed);
            else
            {
                //Default encryption method is AES
                return encryptedStr;
            }
        }
        else
            return encryptWithAES_CBC_PKCS5(decryptWith3DES(encryptedStr, oldSeed, noEncodingForDecryption), newSeed);
    }

    /**
     * Runs the other direction to the other re-encrypt methods: it decrypts with AES under oldSeed
     * and encrypts with 3DES under newSeed, both Base64-encoded.
     */
    public static String reEncryptForSM(String encryptedStr, String oldSeed, String newSeed)
    {
        if(encryptedStr == null || (encryptedStr != null && encryptedStr.equals("")))
            return encryptedStr;

        if(oldSeed != null && oldSeed.equals(newSeed) == true)
            return encryptedStr;

        return encryptWith3DES(decryptWithAES_CBC_PKCS5(encryptedStr, oldSeed), newSeed);

    }

    /**
     * AES only with the default Base64 encoding; a null oldSeed is not short-circuited and goes on
     * to key generation, which throws SeedException.
     */
    public static String reEncryptWithNewSeed(String encryptedStr, String oldSeed, String newSeed)
    {
        if(encryptedStr == null || (encryptedStr != null && encryptedStr.equals("")))
            return encryptedStr;

        if(oldSeed != null && oldSeed.equals(newSeed) == true)
            return encryptedStr;

        return encryptWithAES_CBC_PKCS5(decryptWithAES_CBC_PKCS5(encryptedStr, oldSeed), newSeed);
    }

    /**
     * Decrypt a password using algorithm specified by algoValue.
     * @param encryptedPassword, String value which will be decrypted using the specified algorithm.
     * @param algoValue, Algorithm which is used for decrypting the password
     * @param seedval, seed value which will be used for decrypting the password.
     * @return decrypted password.
     */
    public static String decryptPassword(String encryptedPassword, String seedval, String algoValue)
    {
            if(encryptedPassword == null || (encryptedPassword != null && encryptedPassword.equals("")))
                    return encryptedPassword;

            if(seedval == null)
                    throw (new RuntimeException("Seed passed for encryption in null."));

            String pwd = null;
            // A null or empty algoValue skips decryption entirely, so the method returns null
            // rather than the input.
            if(algoValue!=null && algoValue.length() > 0)
            {
                    if(algoValue.equalsIgnoreCase(AES_CBC_PKCS5_ALGORITHM) ==  true)
                            pwd = decryptWithAES_CBC_PKCS5(encryptedPassword, seedval);
                    else
                    {
                            // Names are compared without regard to case, so "aes/cbc/pkcs5padding"
                            // decrypts while "DESede" ends here.
                            CFLogs.SERVER_LOG.error("Unknown Algorithm Specified.");
                            throw (instance.new UnknownAlgorithmException());
                    }
            }

            return pwd;
    }

    /**
     * Decrypt a password using current algorithm which is AES
     * @return decrypted password.
     */
   public static String decryptPassword(String encryptedPassword, String seedval)
	{
		if(encryptedPassword == null || (encryptedPassword != null && encryptedPassword.equals("")))
			return encryptedPassword;

		if(seedval == null)
			throw (new RuntimeException("Seed passed for encryption in null."));

            	String pwd = null;
		pwd = decryptWithAES_CBC_PKCS5(encryptedPassword, seedval);
            	return pwd;
	}

         /**
         * Encrypt a text using current algorithm i.e. AES
         * @param seedval
         * @return encrypted text.
         */
        public static String encryptPassword(String p, String seedval)
        {
		if(p == null || (p != null && p.equals("")))
			return p;

		if(seedval == null)
			throw (new RuntimeException("Seed passed for encryption in null."));

		return encryptWithAES_CBC_PKCS5(p, seedval);
        }

    /**
     * Public counterpart of decryptWith3DES, always Base64-encoded; it is used by reEncryptForSM.
     */
    public static String encryptWith3DES(String p, String seedval)
    {
        String secKey = Encryptor.generate3DesKey(seedval);
        return Encryptor.encrypt(p, secKey, DESALGORITHM, BASEENCODING, null, 0);
    }


    private static String decryptWith3DES(String encryptedPassword, String seedval, boolean noEncodingForDecryption)
    {
		String secKey = Encryptor.generate3DesKey(seedval);
        String pwd;
        // Chooses between UU and Base64 text decoding of the ciphertext; the key is built from
        // seedval the same way in both branches.
        if (noEncodingForDecryption) {
            pwd = Encryptor.decrypt(encryptedPassword, secKey, DESALGORITHM, DEFAULT_ENCODING, null, 0);
        }
        else
            pwd = Encryptor.decrypt(encryptedPassword, secKey, DESALGORITHM, BASEENCODING, null, 0);
        return pwd;
    }

    private static String decryptWithAES_CBC_PKCS5(String encryptedPassword, String seedval)
    {
		String secKey = generateAesKey(seedval);
        String pwd;
        pwd = Encryptor.decrypt(encryptedPassword, secKey, AES_CBC_PKCS5_ALGORITHM, BASEENCODING, null, 0);
        return pwd;
    }

    private static String decryptWithAES_CBC_PKCS5(String encryptedPassword, String seedval, String enc)
    {
        String secKey = generateAesKey(seedval);
        String pwd;
        // A null or empty enc falls back to Base64, so the String-only overload and this one with
        // "" give the same result.
        if(enc != null && enc.length() > 0)
            pwd = Encryptor.decrypt(encryptedPassword, secKey, AES_CBC_PKCS5_ALGORITHM, enc, null, 0);
        else
            pwd = Encryptor.decrypt(encryptedPassword, secKey, AES_CBC_PKCS5_ALGORITHM, BASEENCODING, null, 0);
        return pwd;
    }

    private static String encryptWithAES_CBC_PKCS5(String p, String seedval)
    {
        String secKey = generateAesKey(seedval);
        return Encryptor.encrypt(p, secKey, AES_CBC_PKCS5_ALGORITHM, BASEENCODING, null, 0);
    }

    private static String encryptWithAES_CBC_PKCS5(String p, String seedval, String enc)
    {
        String secKey = generateAesKey(seedval);
        if(enc != null && enc.length() > 0)
            return Encryptor.encrypt(p, secKey, AES_CBC_PKCS5_ALGORITHM, enc, null, 0);
        else
            return Encryptor.encrypt(p, secKey, AES_CBC_PKCS5_ALGORITHM, BASEENCODING, null, 0);
    }

    /**
     * Builds the AES key text that Encryptor expects. The seed's UTF-8 bytes are cut or padded to
     * exactly 16 bytes, a 128-bit key. For example, "abc" becomes the bytes of "abc" followed by
     * 13 '#' bytes, and a 20-byte seed keeps only its first 16 bytes. The key bytes are then
     * Base64-encoded.
     */
    private static String generateAesKey(String seed)
	{
        if(seed == null || (seed != null && seed.length() == 0))
            throw (instance.new SeedException());

		byte[] seedBytes = null;
		try
		{
			seedBytes = seed.getBytes("UTF-8");
		}
        catch (UnsupportedEncodingException e)
		{
			seedBytes = seed.getBytes();
		}
		int seedLen = seedBytes.length;
		// copyOf truncates longer seeds and zero-fills shorter ones; the loop below overwrites
		// that zero fill with PADCHAR.
		seedBytes = Arrays.copyOf(seedBytes, 16);

		if(seedLen < 16)
		{
			for(int i=seedLen; i<16; i++)
				seedBytes[i] = PADCHAR;
		}

	    SecretKey secretKey = new SecretKeySpec(seedBytes, "AES");
	    return Base64Encoder.encode(secretKey.getEncoded());
	}

    /**
     * Method writes the seed properties to the seed.properties file in the ROOTDIR/lib directory.
     */
    private final void storeSeedProperties()
    {
            FileOutputStream foutput = null;
            try
            {
                    foutput = new FileOutputStream(SEEDFILEPATH);
                    seedProperties.store(foutput,null);
            }
            catch(Exception ex)
            {
                // A failed write becomes an unchecked ServiceRuntimeException, which the
                // privileged block in setSeed lets propagate before seedValue is changed in
                // memory.
                throw (new ServiceRuntimeException(ex));
            }
            finally
            {
                if(foutput != null)
                {
                    // A failure to close is only logged, because the properties were already
                    // written.
                    try{foutput.close();}
                    catch(Exception ex){CFLogs.SERVER_LOG.error(ex);}
                }
            }
            // Restricts the file to Unix mode 600 after every write; a failure here is logged and
            // does not undo the seed change.
            try{
                FileUtils.setUnixModes(SEEDFILEPATH, 600);
            }
            catch(Exception ex){CFLogs.SERVER_LOG.error(ex);}
    }

    /**
     * Loads the seed specific entries in the specified seed file, if it is not the currently loaded seed file.
     * The format of the file is assumed to be same as of seed.properties.
     * Mainly used for the migration.
     * @param filePath, path of the file.
     * @return a FastHastable object holding the seed, algorithm values of the specified seed file.
     * @throws ServiceException
     */
    public static FastHashtable loadSeedForMigration(String filePath) throws ServiceException
    {
        // Admin authentication comes before any file check, so the call fails for non-admins even
        // with a null or missing path.
        ServiceFactory.getSecurityService().authenticateAdmin();
        FastHashtable struct = Struct.StructNew();
        Properties props = new Properties();

        if(filePath == null)
            return struct;

        File seedFile = new File(filePath);
        // A null path, a missing file or the currently loaded seed file all yield an empty struct,
        // which the caller cannot tell apart from a file with no seed.
        if(seedFile == null || (seedFile != null && seedFile.exists() == false))
            return struct;

        //If the currently loaded seed file is passed in, return an empty struct.
        try
        {
            // If canonical paths cannot be resolved, the error is only logged and the file is read
            // as a migration source.
            if(seedFileObj != null && seedFile != null && seedFileObj.getCanonicalPath().equalsIgnoreCase(seedFile.getCanonicalPath()))
                return struct;
        }

        catch(IOException ioe)
        {
            CFLogs.SERVER_LOG.error(ioe);
        }

        FileInputStream finput = null;
        try
        {
            // Read errors are swallowed, leaving props empty, so an unreadable file also returns
            // an empty struct.
            finput = new FileInputStream(seedFile);
            props.load(finput);
        }
        catch(Throwable t)
        {
        }
        finally
        {
            try
            {
                finput.close();
            }
            catch(Throwable t)
            {
                CFLogs.SERVER_LOG.error(t);
            }
        }

        if(props != null)
        {
            String seed = (String) props.getProperty(SEED);
            String algoValue = (String) props.getProperty(ALGORITHM);
            // Only keys with non-empty values are copied, so the result may hold seed, algorithm,
            // both or neither.
            if(seed != null && seed.length() > 0)
                struct.put(SEED, seed);
            if(algoValue != null && algoValue.length() > 0)
                struct.put(ALGORITHM, algoValue);
        }
        return struct;
    }


    public static boolean isAESS(int majorVersion, int minorVersion)
    {
        // Among the 9.x releases, 9.05 and later count; for example 9.0 or 9.01 returns false,
        // while any major above 9 returns true.
        if(majorVersion > FORAES_START_MAJOR_VERSION || (majorVersion==FORAES_START_MAJOR_VERSION && minorVersion>=FORAES_START_MINOR_VERSION))
            return true;
        else
            return false;
    }

    /**
     * Encrypts with AES using a caller-chosen text encoding instead of Base64; null and empty
     * input are returned as they are.
     */
    public static String encryptWithEncoding(String p, String seedval, String enc)
    {
        if(p == null || (p != null && p.equals("")))
            return p;

        if(seedval == null)
            throw (new RuntimeException("Seed passed for encryption in null."));

        return encryptWithAES_CBC_PKCS5(p, seedval, enc);
    }

    /**
     * Must be given the same enc that was used with encryptWithEncoding, since the ciphertext text
     * is decoded with it before AES decryption.
     */
    public static String decryptWithEncoding(String encryptedPassword, String seedval, String enc)
    {
        if(encryptedPassword == null || (encryptedPassword != null && encryptedPassword.equals("")))
            return encryptedPassword;

        if(seedval == null)
            throw (new RuntimeException("Seed passed for encryption in null."));
        String pwd = null;
            pwd = decryptWithAES_CBC_PKCS5(encryptedPassword, seedval, enc);
        return pwd;

    }

    /**
     * An inner class, so it is created through an instance; the static methods throw it via
     * instance.new.
     */
    public class SeedException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    }

    public class UnknownAlgorithmException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    }

}
