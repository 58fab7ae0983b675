package com.syvirel.tech.streaming.sharing;

/**
 * Identifies what streams share: streams with equal identifiers follow the same node.
 */
public interface IStreamIdentifier {

}
