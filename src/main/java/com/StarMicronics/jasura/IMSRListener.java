/*
 * Two callbacks without arguments: one for a read, one for an error.
 */
package com.StarMicronics.jasura;

public interface IMSRListener {

	void msrRead();
	
	void msrError();
}
