package kz.gov.quaberex.kalkan.crypto.digests;

import org.bouncycastle.crypto.digests.GOST3411Digest;

/**
 * Stand-in for the KALKAN library's GOST 34.311-95 digest of its native engine: Bouncy Castle's GOST 3411.
 */
public class KalkanGOST3411Digest extends GOST3411Digest {
}
