/*
 * Indexes certificates by subject name so that an issuer can be found for a given certificate.
 * findIssuer takes the candidates whose subject equals the certificate's issuer name and returns
 * the first whose public key verifies the certificate's signature, or null if none does. Equality
 * and hashCode follow the index map.
 */
package unnamed

import java.security.cert.X509Certificate
import java.util.LinkedHashMap
import javax.security.auth.x500.X500Principal

class CertificateIssuerIndex(vararg certificates: X509Certificate) : IssuerResolver {
    private val issuerIndex = LinkedHashMap<X500Principal, MutableSet<X509Certificate>>().apply {
        for (certificate in certificates) {
            // Certificates that share a subject go into one set, so equal certificates are stored
            // once.
            getOrPut(certificate.subjectX500Principal) { mutableSetOf() }.add(certificate)
        }
    }

    override fun findIssuer(certificate: X509Certificate): X509Certificate? {
        val issuers = issuerIndex[certificate.issuerX500Principal] ?: return null
        return issuers.firstOrNull { issuer ->
            try {
                certificate.verify(issuer.publicKey)
                true
            } catch (exception: Exception) {
                false
            }
        }
    }

    override fun equals(other: Any?): Boolean =
        other === this || other is CertificateIssuerIndex && other.issuerIndex == issuerIndex

    override fun hashCode(): Int = issuerIndex.hashCode()
}
