package com.syvirel.tech.streaming;

import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.query.IQuery;

import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebService;

/**
 * Creates streams from queries and drives them by stream id.
 */
@WebService(name = "StreamingService", targetNamespace = "http://www.syvirel.com")
public interface IStreamingService {

	IAgent.State getState(String streamId);

	<R> void createStream(IQuery<R> query, IStreamProperties streamProperties) throws StreamingServiceException;

	<R> void updateStreamQuery(String streamId, String queryId, IQuery<R> query) throws StreamingServiceException;

	void disposeStream(String streamId) throws StreamingServiceException;

	List<IStreamEvent> getCurrentView(String streamId) throws StreamingServiceException;

	void pushCurrentView(String streamId) throws StreamingServiceException;

	void pauseStream(String streamId) throws UnknownStreamException, StreamingServiceException;

	void resumeStream(String streamId) throws StreamingServiceException;

	/** @return the active streams by id; not a SOAP operation, the streams are live objects */
	@WebMethod(exclude = true)
	Map<String, IStream<?>> getStreams();

	int getNbStreams();

}
