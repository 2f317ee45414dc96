/*
 * Lists the updater SDK versions, each with a short prefix and a default manifest URL that a
 * system property can override.
 */
package com.telteno.psp.service.su;

/**
 * Versions of the Software Updater SDK.
 */
public enum SoftwareUpdaterVersion
{
	IVANTI_9_3("v93", "https://content.ivanti.com/data/oem/TelteNo/data/93/manifest/partner.manifest.xml");

	private final String prefix;
	private final String defaultManifestUrl;

	SoftwareUpdaterVersion(String prefix, String defaultManifestUrl)
	{
		this.prefix = prefix;
		this.defaultManifestUrl = defaultManifestUrl;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getDefaultManifestUrl()
	{
		// For the compared constant the key ends in its prefix, e.g.
		// "swup.partnerManifest.url.v93"; any other constant would read the bare key.
		String key = "swup.partnerManifest.url" + (equals(IVANTI_9_3) ? "." + prefix : "");
		return System.getProperty(key, defaultManifestUrl);
	}
}
