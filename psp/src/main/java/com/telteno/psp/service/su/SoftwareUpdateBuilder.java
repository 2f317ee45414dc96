package com.telteno.psp.service.su;

import java.util.Objects;

/**
 * Builder for producing {@linkplain SoftwareUpdate software updates}.
 * <p>
 * Must be created with one of the static factory methods, and then call
 * {@link #build()}.
 */
public final class SoftwareUpdateBuilder
{
	public static SoftwareUpdateBuilder securityUpdate(
			String bulletinId,
			String productName,
			String servicePackName,
			String patchName)
	{
		// An id of -1 marks an update not yet stored. build(int) supplies the real database id.
		return new SoftwareUpdateBuilder(-1, bulletinId, productName,
				servicePackName, patchName, Category.SECURITY_UPDATE, Severity.UNCLASSIFIED);
	}

	public static SoftwareUpdateBuilder nonSecurityUpdate(
			String bulletinId,
			String productName,
			String servicePackName,
			String patchName)
	{
		return nonSecurityUpdate(bulletinId, productName, servicePackName, patchName, Severity.UNCLASSIFIED);
	}

	public static SoftwareUpdateBuilder nonSecurityUpdate(
			String bulletinId,
			String productName,
			String servicePackName,
			String patchName,
			Severity severity)
	{
		return new SoftwareUpdateBuilder(-1, bulletinId, productName, servicePackName,
				patchName, Category.NON_SECURITY_UPDATE, severity);
	}

	public static SoftwareUpdateBuilder servicePack(String productName, String servicePackName)
	{
		// A service pack has no bulletin or patch, so empty strings satisfy the non-null checks in
		// SoftwareUpdate. The service pack name is used as the display name.
		return new SoftwareUpdateBuilder(-1, "", productName, servicePackName, "",
				Category.SERVICE_PACK, Severity.UNCLASSIFIED).named(servicePackName);
	}

	public static SoftwareUpdateBuilder securityTool(
			String bulletinId,
			String productName,
			String servicePackName,
			String patchName)
	{
		return new SoftwareUpdateBuilder(-1, bulletinId, productName,
				servicePackName, patchName, Category.SECURITY_TOOL, Severity.UNCLASSIFIED);
	}

	/**
	 * Explicitly sets a digest corresponding to this {@linkplain SoftwareUpdate
	 * software update}.
	 * <p>
	 * The digest will otherwise be computed from the bulletin ID, product name,
	 * service pack name and patch name.
	 */
	public SoftwareUpdateBuilder withDigest(String digest)
	{
		this.digest = digest;
		return this;
	}

	/**
	 * Sets the severity of the vulnerability addressed by the software update,
	 * if it concerns vulnerabilities.
	 *
	 * @param severity severity of patched vulnerabilities, must not be
	 * {@code null} (use {@link Severity#UNCLASSIFIED} if severity not known)
	 */
	public SoftwareUpdateBuilder withSeverity(Severity severity)
	{
		// The factory methods may still pass a null severity via nonSecurityUpdate; only this
		// setter rejects null.
		Objects.requireNonNull(severity);
		this.severity = severity;
		return this;
	}

	/**
	 * Provides the full name of the software update, such as
	 * &quot;Java Runtime Environment 7 Update 80&quot;.
	 */
	public SoftwareUpdateBuilder named(String updateName)
	{
		this.updateName = updateName;
		return this;
	}

	/**
	 * Provides the related CVE ID (Common Vulnerabilities and Exposures),
	 * if applicable.
	 */
	public SoftwareUpdateBuilder withCveId(String cveId)
	{
		this.cveId = cveId;
		return this;
	}

	/**
	 * Provides the related KB number, if applicable.
	 */
	public SoftwareUpdateBuilder withKb(String kb)
	{
		this.kb = kb;
		return this;
	}

	/**
	 * Provides a URL to a vendor's web page describing the software update.
	 */
	public SoftwareUpdateBuilder describedAt(String descriptionUrl)
	{
		this.descriptionUrl = descriptionUrl;
		return this;
	}

	/**
	 * Provides the name of the organization/company providing the software
	 * update.
	 */
	public SoftwareUpdateBuilder issuedBy(String vendorName)
	{
		this.vendorName = vendorName;
		return this;
	}

	/** Builds, but does not necessarily validate, the software update. */
	public SoftwareUpdate build()
	{
		return build(id);
	}

	/**
	 * Builds, but does not necessarily validate, the software update with the
	 * ID <var>id</var>.
	 */
	public SoftwareUpdate build(int id)
	{
		// Bulletin, product, service pack and patch names are only null-checked here, in the
		// SoftwareUpdate constructor. A null from a factory method therefore fails at build time,
		// not at creation time.
		return new SoftwareUpdate(id, digest, bulletinId, productName, servicePackName,
				patchName, category, severity, vendorName, updateName, descriptionUrl,
				cveId, kb);
	}

	private SoftwareUpdateBuilder(
			int id,
			String bulletinId,
			String productName,
			String servicePackName,
			String patchName,
			Category category,
			Severity severity)
	{
		// Category is checked early, because getSoftware and resource-key lookups depend on it.
		Objects.requireNonNull(category);
		this.id = id;
		this.bulletinId = bulletinId;
		this.productName = productName;
		this.servicePackName = servicePackName;
		this.patchName = patchName;
		this.category = category;
		this.severity = severity;
	}

	private final int id;
	private final String bulletinId;
	private final String productName;
	private final String servicePackName;
	private final String patchName;
	private final Category category;
	private String digest = null;
	private Severity severity;
	private String vendorName;
	private String updateName;
	private String descriptionUrl;
	private String cveId;
	private String kb;
}
