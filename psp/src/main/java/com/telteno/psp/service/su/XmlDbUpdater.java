package com.telteno.psp.service.su;

/**
 * Provides the basic functionalities of an updater of the vulnerability
 * database.
 */
public interface XmlDbUpdater
{
	/**
	 * Declared to throw any exception, so callers must handle a generic Exception.
	 */
	void update() throws Exception;

	boolean isUpdating();
}
