/*
 * Turns a legacy javax.security.cert chain into java.security.cert certificates by re-parsing each
 * certificate's encoded form with an X.509 CertificateFactory, keeping the order.
 */
package com.borland.security.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class CertUtil {

    private CertUtil() {
    }

    /**
     * Gives the same certificates as <code>java.security.cert</code> certificates.
     */
    @SuppressWarnings("removal")
    public static X509Certificate[] convert(javax.security.cert.X509Certificate[] chain) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // The result has one slot per input certificate, so an empty chain gives an empty
            // array.
            X509Certificate[] result = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                result[i] = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(chain[i].getEncoded()));
            }
            return result;
        } catch (CertificateException | javax.security.cert.CertificateEncodingException e) {
            // Either a parse failure or an encoding failure ends the whole conversion, and no
            // partial array is returned.
            throw new IllegalArgumentException(e.toString(), e);
        }
    }
}
