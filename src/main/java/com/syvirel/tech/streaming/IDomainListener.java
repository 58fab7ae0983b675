package com.syvirel.tech.streaming;

/**
 * Told when a publication domain gets its first listener and when it loses its last one.
 */
public interface IDomainListener {

	void onDomainCreated(String domain);

	void onDomainRemoved(String domain);

}
