package arc.network.secure;

import java.security.cert.X509Certificate;

/**
 * Two certificates are equal when their encoded forms are.
 */
public class CertificateEquality implements EqualityChecker<X509Certificate>
{
    public CertificateEquality()
    {
    }

    @Override
    public boolean equals(X509Certificate a, X509Certificate b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
