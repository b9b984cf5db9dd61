/*
 * Stand-in for the NIFTY Cloud mobile backend push SDK: told when a background call has ended,
 * with the error or null.
 */
package com.nifty.cloud.mb.core;

public interface DoneCallback {
	void done(Exception e);
}
