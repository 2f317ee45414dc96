/*
 * Base for update services that keep no file versions: reads always return null and writes are
 * ignored, and subclasses supply the JDBC operations.
 */
package com.telteno.psp.service.su;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

public abstract class SoftwareUpdatesDbUpdateServiceBase implements CommonSoftwareUpdatesDbUpdateService
{
	@Override
	public String getFileVersion(FileVersionStore.SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion)
	{
		return null;
	}

	@Override
	public void setFileVersion(FileVersionStore.SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion,
			String version)
	{
		// No-op
	}

	protected abstract NamedParameterJdbcOperations getJdbcOperations();

}
