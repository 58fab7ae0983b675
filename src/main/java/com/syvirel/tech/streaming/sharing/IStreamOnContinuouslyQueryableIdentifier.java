package com.syvirel.tech.streaming.sharing;

/**
 * Identifier of streams that share one continuous query.
 */
public interface IStreamOnContinuouslyQueryableIdentifier extends IStreamIdentifier {

}
