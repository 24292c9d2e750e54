/*
 * Turns a time-stamp response into a CMS attribute table that holds its token as a single
 * signature time-stamp attribute.
 */
package dbt.cryptomanager.core.utils;

import kz.gov.quaberex.kalkan.asn1.ASN1EncodableVector;
import kz.gov.quaberex.kalkan.asn1.DERSequence;
import kz.gov.quaberex.kalkan.asn1.DERSet;
import kz.gov.quaberex.kalkan.asn1.cms.Attribute;
import kz.gov.quaberex.kalkan.asn1.cms.AttributeTable;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;

public class TimeStampToAttributeTableConverter {

    public static AttributeTable convert(
            TimeStampResponse timeStampResponse) throws Exception {

        // The token's encoding is parsed back into ASN.1 and must be a DER sequence, otherwise the
        // cast throws ClassCastException. Every error propagates through the broad throws clause.
        DERSequence asn1Object = (DERSequence) DERSet.fromByteArray(timeStampResponse.getTimeStampToken().getEncoded());

        // The attribute value is a set holding that one sequence.
        DERSet derSet = new DERSet(asn1Object);
        Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                derSet);
        ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
        asn1EncodableVector.add(attribute);
        return new AttributeTable(asn1EncodableVector);
    }
}
