package com.syvirel.fwk.security;

/**
 * Who a piece of work runs for.
 */
public interface ISecurityDetails {

	String getUserName();

}
