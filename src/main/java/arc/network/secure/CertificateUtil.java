/*
 * Static helpers for X.509 certificates and PKCS#8 private keys. They check validity periods,
 * extract the CN from a subject name, and cast generic certificate arrays and collections to
 * X.509. They also parse PEM text that may be mixed with other content and render a certificate
 * back to PEM. Failures from the security APIs are wrapped in the unchecked ExCertificateProblem.
 */
package arc.network.secure;

import arc.clock.SystemClock;
import arc.utils.Base64;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CertificateUtil
{
    /**
     * Unchecked, so callers need not declare the checked security exceptions it wraps.
     */
    public static class ExCertificateProblem extends RuntimeException
    {
        public ExCertificateProblem(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";
    private static final String BEGIN_TRUSTED_CERT = "-----BEGIN TRUSTED CERTIFICATE-----";
    private static final String END_TRUSTED_CERT = "-----END TRUSTED CERTIFICATE-----";
    private static final String BEGIN_X509_CERT = "-----BEGIN X509 CERTIFICATE-----";
    private static final String END_X509_CERT = "-----END X509 CERTIFICATE-----";
    /**
     * Each alternative matches one block for one of the three header styles. The lazy .+? stops at
     * the first matching footer, so two adjacent certificates yield two matches rather than one
     * spanning both; (?s) lets the body cross line breaks.
     */
    private static final Pattern CERT_PATTERN = Pattern.compile(String.format(
            "(?s)%s.+?%s|%s.+?%s|%s.+?%s",
            BEGIN_CERT, END_CERT,
            BEGIN_TRUSTED_CERT, END_TRUSTED_CERT,
            BEGIN_X509_CERT, END_X509_CERT));

    /**
     * Throws on the first certificate that is expired or not yet valid at the current time. An
     * empty argument list passes without error.
     */
    public static void validateCertificate(X509Certificate... certificates)
    {
        for(X509Certificate certificate : certificates)
        {
            try
            {
                certificate.checkValidity();
            }
            catch(Exception e)
            {
                throw new ExCertificateProblem("Certificate not valid", e);
            }
        }
    }

    /**
     * A null array gives false, while an empty array gives true. A null element gives false
     * through the single-certificate check.
     */
    public static boolean isValid(X509Certificate [] certificates)
    {
        if(certificates == null)
        {
            return false;
        }

        for(X509Certificate xc : certificates)
        {
            if(!isValid(xc))
            {
                return false;
            }
        }

        return true;
    }
    
    public static boolean isValid(X509Certificate certificate)
    {
    	return isValid(certificate, 
            SystemClock.currentTimeMillis());
    }

    /**
     * Both bounds are inclusive. A certificate valid from 1000 to 2000 passes at exactly 1000 and
     * at 2000 but fails at 2001, and a null certificate gives false.
     */
    public static boolean isValid(X509Certificate certificate, long atTime)
    {
        return(certificate != null &&
                certificate.getNotBefore().getTime() <= atTime &&
                certificate.getNotAfter().getTime() >= atTime);
    }

    /**
     * Retrieves the context (the CN portion) of a Certificate DN.
     */
    public static String contextFor(X509Certificate certificate)
    {
        // RFC 2253 form lists attributes as comma-separated key=value pairs, e.g. "CN=host,O=Org".
        // Tokenizing that yields "CN=host" and "O=Org", so the result is "host".
        String sdn = certificate.getSubjectX500Principal().getName("RFC2253");
        String context = null;
        StringTokenizer tokenizer = new StringTokenizer(sdn, ",");
        while(tokenizer.hasMoreTokens())
        {
            String kvp = tokenizer.nextToken();

            int idx = kvp.indexOf('=');
            // Tokens with no '=' carry no key and are skipped.
            if (idx == -1)
                continue;

            String k = kvp.substring(0, idx).trim();

            if (k.equalsIgnoreCase("CN"))
            {
                // If several CN attributes appear, the last one read wins; if none appear, the
                // method returns null.
                context = kvp.substring(idx + 1);
            }
        }
        return context;
    }

    /**
     * Uses only the first element; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static String contextFor(X509Certificate... certificates)
    {
        return contextFor(certificates[0]);
    }

    public static X509Certificate[] asX509CertificateChain(
            Certificate[] certificates)
    {
        if(certificates == null)
        {
            return null;
        }

        // Cast each certificate to X509Certificate
        X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
        for(int i = 0; i < certificates.length; i++)
        {
            // A null input returns null rather than an empty array. An element that is not X.509
            // throws ClassCastException.
            x509Certificates[i] = (X509Certificate)certificates[i];
        }
        return x509Certificates;
    }

    public static X509Certificate[] asX509CertificateChain(
            Collection<? extends Certificate> certificates)
    {
        if(certificates == null)
        {
            return null;
        }

        // Cast each certificate to X509Certificate
        List<X509Certificate> x509Certificates = new ArrayList<X509Certificate>(
                certificates.size());
        for(Certificate certificate : certificates)
        {
            x509Certificates.add((X509Certificate)certificate);
        }
        // Keeps the collection's iteration order in the returned array.
        return x509Certificates.toArray(new X509Certificate[0]);
    }

    /**
     * Converts a string-encoded list of PEM encoded X.509 certificates in a
     * single chain of X.509 certificates.
     */
    public static X509Certificate[] getCertificates(String specification)
    {
        // Text outside the PEM blocks is dropped first, so the factory sees only the certificate
        // blocks, each ending in a newline.
        String spec = filterOtherFromCertificates(specification);
        // Uses the platform default charset; the PEM blocks kept by the filter are ASCII.
        ByteArrayInputStream input = new ByteArrayInputStream(spec.getBytes());
        try
        {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certificates = factory.generateCertificates(input);
            return CertificateUtil.asX509CertificateChain(certificates);
        }
        catch(CertificateException e)
        {
            throw new ExCertificateProblem("Could not create certificates", e);
        }
    }

    /**
     * Converts a binary-encoded PKCS#8 RSA Key to a Key instance.
     */
    public static Key getPKCS8Key(byte[] bytes)
    {
        return getPKCS8Key(bytes, "RSA");
    }

    /**
     * Converts a binary-encoded PKCS#8 Key of the given algorithm to a Key instance.
     */
    public static Key getPKCS8Key(byte[] bytes, String algorithm)
    {
        try
        {
            // The bytes must be an unencrypted PKCS#8 PrivateKeyInfo. Any failure, including an
            // unknown algorithm name, becomes ExCertificateProblem.
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(bytes);
            KeyFactory factory = KeyFactory.getInstance(algorithm);
            return factory.generatePrivate(spec);
        }
        catch(Exception e)
        {
            throw new ExCertificateProblem("Could not create key", e);
        }
    }

    private static String filterOtherFromCertificates(String certificates)
    {
        StringBuffer buffer = new StringBuffer(certificates.length());

        Matcher matcher = CERT_PATTERN.matcher(certificates);
        while(matcher.find())
        {
            // group() is the whole match, header and footer included.
            buffer.append(matcher.group());
            buffer.append("\n");
        }

        return buffer.toString();
    }

    public static String convertToBase64(X509Certificate xc)
    throws Throwable
    {
        // DER bytes of the certificate, which the PEM body carries in Base64.
        byte[] encoded = xc.getEncoded();
        String pem = BEGIN_CERT + "\n";
        // The output always uses the plain CERTIFICATE header and footer, whichever header style
        // the certificate was read from.
        pem += Base64.encodeBytes(encoded, true) + "\n";
        pem += END_CERT + "\n";
        return pem;
    }
}
