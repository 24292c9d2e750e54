/*
 * Requests an RFC 3161 time stamp for a block of data from a server whose address is held in a
 * static field shared by every caller. setTimeStampServerAddress must run before sendRequest.
 * sendRequest hashes the data with SHA-1, sends the encoded request as Base64 text, and parses the
 * Base64 reply into a TimeStampResponse.
 */
package dbt.cryptomanager.core.utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import kz.gov.quaberex.kalkan.tsp.TSPAlgorithms;
import kz.gov.quaberex.kalkan.tsp.TSPException;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequest;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequestGenerator;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;
import kz.gov.quaberex.kalkan.util.encoders.Base64;

public final class TimeStampSender {

    private static String address;

    /**
     * Null is rejected; any other string is stored unchecked and only fails when sendRequest opens
     * the URL.
     */
    public static void setTimeStampServerAddress(String address) {
        if (address == null) {
            throw new IllegalArgumentException("Address could not be NULL!");
        }

        TimeStampSender.address = address;
    }

    public static TimeStampResponse sendRequest(X509Certificate certificate, byte[] data)
            throws IOException, TSPException, NoSuchAlgorithmException {

        TimeStampRequestGenerator tsRequestGenerator = new TimeStampRequestGenerator();

        MessageDigest digest = MessageDigest.getInstance("SHA1");
        byte[] hash = digest.digest(data);

        // The request carries the SHA-1 digest of the data and the certificate's serial number;
        // the certificate itself is not sent.
        TimeStampRequest request = tsRequestGenerator.generate(
                TSPAlgorithms.SHA1, hash, certificate.getSerialNumber());
        byte[] encoded = request.getEncoded();

        URLConnection conn = (new URL(address)).openConnection();
        conn.setDoOutput(true);
        // Both the body and the reply travel as ASCII Base64 text rather than raw DER, so the
        // reply must be decoded before parsing.
        OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "ASCII");
        out.write(new String(Base64.encode(encoded)));
        out.flush();
        out.close();

        int c;
        StringBuffer b = new StringBuffer();
        InputStreamReader r = new InputStreamReader(conn.getInputStream(), "ASCII");
        // Reads the whole reply one character at a time until end of stream, then decodes it in
        // one step.
        while ((c = r.read()) != -1) {
            b.append((char) c);
        }
        byte[] resp = Base64.decode(b.toString());
        return new TimeStampResponse(resp);
    }

}
