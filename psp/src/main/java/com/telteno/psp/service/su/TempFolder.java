/*
 * Manages one temporary directory with an explicit lifetime. create makes a new directory in the
 * default temp location, getRoot and getFile require that it exists, and delete removes it and
 * resets the state so create can run again.
 */
package com.telteno.psp.service.su;

import com.telteno.common.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class TempFolder
{
	public TempFolder(String folderNamePrefix)
	{
		this.folderNamePrefix = folderNamePrefix;
	}

	public File getRoot()
	{
		if (root == null)
		{
			throw new IllegalStateException("Temp folder has not yet been created");
		}
		return root;
	}

	public File getFile(String fileName)
	{
		return new File(getRoot(), fileName);
	}

	public void create() throws IOException
	{
		root = Files.createTempDirectory(folderNamePrefix + "-").toFile();
	}

	public void delete()
	{
		try
		{
			IOUtils.deleteDir(getRoot());
		}
		catch (IOException e)
		{
			// Attempt at least deletion later
			getRoot().deleteOnExit();
		}
		finally
		{
			// The reset happens in finally, so a failed deletion also returns the object to the
			// not-created state.
			root = null;
		}
	}

	private final String folderNamePrefix;
	private File root = null;
}
