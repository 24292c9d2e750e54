package kz.gov.quaberex.kalkan.asn1.knca;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Stand-in for the KALKAN library's object identifiers of the Kazakh GOST algorithms: only those the
 * project uses.
 */
public interface KNCAObjectIdentifiers {

    ASN1ObjectIdentifier gost34311_95 = new ASN1ObjectIdentifier("1.2.398.3.10.1.3.1");

    ASN1ObjectIdentifier gost34311_95_TestParamSet = new ASN1ObjectIdentifier("1.2.398.3.10.1.3.1.1.0");

    ASN1ObjectIdentifier gost34310_2004 = new ASN1ObjectIdentifier("1.2.398.3.10.1.1.1.1");

    ASN1ObjectIdentifier gost34311_95_with_gost34310_2004 = new ASN1ObjectIdentifier("1.2.398.3.10.1.1.1.2");
}
