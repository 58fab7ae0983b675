package com.syvirel.fwk.query;

import com.sun.xml.bind.AnyTypeAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A query of the query engine. Equal queries give equal results.
 *
 * @param <R> the type of the query result
 */
@XmlJavaTypeAdapter(AnyTypeAdapter.class)
public interface IQuery<R> {

	/** @return the type of the query, which names the stream type that runs it */
	String getType();

}
