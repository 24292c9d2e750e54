/*
 * Lists the key store kinds, each pairing a store type name with a flag that marks token stores;
 * JKS and PKCS12 are the only entries with the flag unset.
 */
package kz.gov.quaberex.kalkan;

import java.util.HashMap;
import java.util.Map;

public enum Storage {
	KAZTOKEN("AKKaztokenStore", true),
	KZIDCARD("AKKZIDCardStore", true),
	ETOKEN_72K("AKEToken72KStore", true),
	JACARTA("AKJaCartaStore", true),
	JKS("JKS", false),
	PKCS12("PKCS12", false),
	AKEY("AKAKEYStore", true);

	private final String name;
	private final boolean token;

	private Storage(String name, boolean token) {
		this.name = name;
		this.token = token;
	}

	public String getName() {
		return this.name;
	}

	public boolean isToken() {
		return this.token;
	}

	/**
	 * Looks up by store type name, not constant name, using a map rebuilt on each call; matching
	 * is case-sensitive, so "jks" or an unknown or null name returns null.
	 */
	public static Storage get(String storageName) {
		Map<String, Storage> storageMap = new HashMap<String, Storage>();
		storageMap.put("AKKaztokenStore", Storage.KAZTOKEN);
		storageMap.put("AKKZIDCardStore", Storage.KZIDCARD);
		storageMap.put("AKEToken72KStore", Storage.ETOKEN_72K);
		storageMap.put("AKJaCartaStore", Storage.JACARTA);
		storageMap.put("PKCS12", Storage.PKCS12);
		storageMap.put("JKS", Storage.JKS);
		storageMap.put("AKAKEYStore", Storage.AKEY);
		return storageMap.get(storageName);
	}
}
