package com.syvirel.tech.streaming;

import java.util.List;

import javax.jws.WebService;

/**
 * Source of unique ids for streams, listeners and queries.
 */
@WebService(name = "IdGenerator", targetNamespace = "http://www.syvirel.com")
public interface IIdGenerator {

	List<String> generateStreamIds(int count) throws IdGenerationException;

	List<String> generateListenerIds(int count) throws IdGenerationException;

	List<String> generateQueryIds(int count) throws IdGenerationException;

}
