/*
 * Decides whether the process runs on a cloud instance whose identity document is signed by the
 * key in a bundled certificate. isValid fetches the identity document and its Base64 signature
 * over HTTP from the metadata endpoints named by the constants, loads the public key from the
 * X.509 certificate resource, and verifies the signature with SHA256withRSA. Only after
 * verification succeeds does it read the instance type, and it returns true when that value is
 * non-blank. Along the way it compares the metadata local IPv4 with the document's privateIp and
 * with the addresses resolved for the local host name, logging mismatches. Any exception,
 * including network errors, is logged and yields false.
 */
package coldfusion.license;

import coldfusion.log.CFLogs;
import coldfusion.runtime.JSONUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class CFAWSInstance {

    private static final String PRIVATE_IP_VAR = "privateIp";
    private static final String INSTANCE_TYPE = "http://169.254.169.254/latest/meta-data/instance-type";
    private static final String LOCAL_IPV4 = "http://169.254.169.254/latest/meta-data/local-ipv4";
    private static final String INSTANCE_IDENTITY_DOCUMENT = "http://169.254.169.254/latest/dynamic/instance-identity/document";
    private static final String INSTANCE_IDENTITY_SIGNATURE = "http://169.254.169.254/latest/dynamic/instance-identity/signature";
    private static final String cert = "coldfusion/license/iid-public.pem";

    /**
     * The catch only logs the exception message, so every failure path returns the initial false.
     */
    public static boolean isValid() {
        boolean isValid = false;
        boolean isValidDns = false;
        try {
            byte[] iid = retrieveIId();
            PublicKey pubKey = getPubKey();
            byte[] signature = retrieveSignature();
            // The document bytes are verified as read, before any JSON parsing, so the privateIp
            // compared below comes from content covered by the signature.
            if (validateSignature(iid, signature, pubKey)) {
                String ipFromMeta = (String) retrieveValue(LOCAL_IPV4);
                if (ipFromMeta != null && !"".equals(ipFromMeta)) {
                	// The document is parsed as JSON into a Map and privateIp is cast to String,
                	// so a non-string value raises ClassCastException and ends in the catch.
                	Map iidMap = (Map)JSONUtils.deserializeJSON(new String(iid), false);
                    String ipFromIID = (String) iidMap.get(PRIVATE_IP_VAR);
                    if (ipFromMeta.equalsIgnoreCase(ipFromIID)) {
                        InetAddress localhost = InetAddress.getLocalHost();
                        // Resolves every address for the canonical host name; each one that
                        // differs from the metadata IP is logged with both reference IPs, so a
                        // host with two addresses where only the second matches logs one group of
                        // three lines.
                        InetAddress[] allIps = InetAddress.getAllByName(localhost.getCanonicalHostName());
                        for (int i = 0; i < allIps.length; i++) {
                            if (ipFromMeta.equalsIgnoreCase(allIps[i].getHostAddress())) {
                                isValidDns = true;
                            } else {
                            	CFLogs.SERVER_LOG.info("HostAddress()" + (i + 1) + ": " + allIps[i].getHostAddress());
                            	CFLogs.SERVER_LOG.info("Meta IP: " + ipFromMeta);
                            	CFLogs.SERVER_LOG.info("Private IP: " + ipFromIID);
                            }
                        }
                    } else {
                    	CFLogs.SERVER_LOG.info("Meta IP: " + ipFromMeta);
                    	CFLogs.SERVER_LOG.info("Private IP: " + ipFromIID);
                    }
                }

                // The instance type settles the result: an empty or whitespace-only response gives
                // false, any other text gives true.
                String instanceType = (String) retrieveValue(INSTANCE_TYPE);
                if (instanceType != null && instanceType.trim().length() > 0) {
                    isValid = true;
                } else {
                    isValid = false;
                }

            }
        } catch (Exception e) {
        	CFLogs.SERVER_LOG.info(e.getMessage());
        }
        return isValid;
    }

    /**
     * Opens the URL and keeps only the last line of the body, returning the initial empty value
     * when the body has no lines; the reader is closed in finally even if reading throws.
     */
    private static String retrieveValue(String key) throws Exception {
        String value = "";
        BufferedReader in = null;
        try {
            URL ec2Meta = new URL(key);
            URLConnection ec2MetaCon = (URLConnection) ec2Meta.openConnection();
            in = new BufferedReader(new InputStreamReader(ec2MetaCon.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                value = inputLine;

            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return value;
    }

    /**
     * Loads the certificate through the context class loader and sizes the buffer from the
     * connection's reported content length; a missing resource makes getResource return null, so
     * the call throws and isValid returns false.
     */
    private static byte[] readCertFile() throws Exception {
        byte fileContent[] = null;
        InputStream is = null;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            URL resource = loader.getResource(cert);
            fileContent = new byte[(int) resource.openConnection().getContentLength()];
            is = resource.openStream();
            is.read(fileContent);
            is.close();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return fileContent;
    }

    private static PublicKey getPubKey() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream bais = new ByteArrayInputStream(readCertFile());
        X509Certificate xcert = (X509Certificate) cf.generateCertificate(bais);
        return xcert.getPublicKey();
    }

    /**
     * Sizes the buffer from available() on the response stream and fills it with one read call;
     * retrieveSignature follows the same pattern for the signature endpoint.
     */
    private static byte[] retrieveIId() throws Exception {
        byte b[] = null;
        InputStream is = null;
        try {
            URL iidUrl = new URL(INSTANCE_IDENTITY_DOCUMENT);
            URLConnection iidCon = iidUrl.openConnection();
            is = iidCon.getInputStream();
            long length = is.available();
            b = new byte[(int) length];
            is.read(b);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return b;
    }

    private static byte[] retrieveSignature() throws Exception {
        byte b[] = null;
        InputStream is = null;
        try {
            URL signUrl = new URL(INSTANCE_IDENTITY_SIGNATURE);
            URLConnection signCon = signUrl.openConnection();
            is = signCon.getInputStream();
            long length = is.available();
            b = new byte[(int) length];
            is.read(b);

        } finally {
            if (is != null) {
                is.close();
            }
        }
        return b;
    }

    /**
     * The signature endpoint returns Base64 text, so it is decoded first; the raw document bytes
     * are the signed message, and a mismatch makes verify return false rather than throw.
     */
    private static boolean validateSignature(byte[] message, byte[] signature, PublicKey key) throws Exception {
        byte[] sigBytes = Base64.decodeBase64(signature);
        Signature dsaSig = Signature.getInstance("SHA256withRSA");
        dsaSig.initVerify(key);
        dsaSig.update(message);
        return dsaSig.verify(sigBytes);
    }

}
