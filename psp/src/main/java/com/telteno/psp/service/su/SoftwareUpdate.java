package com.telteno.psp.service.su;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.security.DigestAlgorithm;
import com.telteno.common.security.SecurityUtils;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Represents a software update, and all the information associated with it.
 * The values are based on those related to the respective software update in
 * the database.
 * <p>
 * Contains the basic information, but not all (potential) details. The
 * comparison methods ({@link #equals} and {@link #hashCode}) are only based on
 * the basic information.
 * <p>
 * The {@code bulletinId}, {@code productName}. {@code servicePackName} and
 * {@code patchName} must be unique for the software update. The {@code digest}
 * is, in part, based on these fields (all but the {@code id}).
 *
 * @see SoftwareUpdateBuilder
 */
public final class SoftwareUpdate implements Serializable
{
	// length constants from the database
	public static final int BULLETIN_ID_LENGTH = 128;
	/**
	 * The length limits are declared here, but the constructor and builder never enforce them.
	 */
	public static final int PRODUCT_NAME_LENGTH = 200;
	public static final int SP_NAME_LENGTH = 200;
	public static final int PATCH_NAME_LENGTH = 255;
	public static final int DIGEST_LENGTH = 128;
	public static final int VENDOR_NAME_LENGTH = 128;
	public static final int UPDATE_NAME_LENGTH = 255;
	public static final int CVE_ID_LENGTH = 65535;
	public static final int KB_LENGTH = 128;
	public static final int DESCRIPTION_URL_LENGTH = 2000;

	public static final String CVE_URL_BASE = "http://cve.mitre.org/cgi-bin/cvename.cgi?name=";
	public static final String VIEW_CVE_IDS_SCHEME = "viewCveIds";

	/**
	 * Concatenates with no separator, so ("ab","c") and ("a","bc") give the same digest. The empty
	 * service pack or patch name used for service packs still adds nothing to the input string.
	 */
	public static String computeDigest(String bulletinId, String productName,
			String servicePackName, String patchName)
	{
		var baseString = bulletinId + productName + servicePackName + patchName;
		// UTF-16LE makes each char two bytes, so changing the charset changes every stored digest
		// and breaks matching against existing rows.
		byte[] baseStringBytes = baseString.getBytes(StandardCharsets.UTF_16LE);
		var messageDigest = SecurityUtils.getStandardMessageDigest(DigestAlgorithm.MD5);
		byte[] digest = messageDigest.digest(baseStringBytes);
		var base64Digest = Base64.getEncoder().encodeToString(digest);
		// An MD5 digest is 16 bytes, which Base64 encodes to 24 characters with "==" padding.
		// Upper-casing loses the Base64 case distinction, so the result cannot be decoded back to
		// the bytes.
		return StringUtils.toUpperCase(base64Digest);
	}

	/**
	 * Service packs hide the service pack name, because for them it duplicates the update itself.
	 */
	public static String getSoftware(String productName, String servicePackName, Category category)
	{
		return getSoftware(productName, servicePackName, category == Category.SERVICE_PACK);
	}

	/**
	 * Constructs a string containing the name of the software affected by the
	 * software update with the given {@code productName} and possibly
	 * {@code servicePackName}.
	 */
	public static String getSoftware(String productName, String servicePackName, boolean isServicePack)
	{
		StringBuilder builder = new StringBuilder();

		if (!StringUtils.isBlank(productName))
		{
			builder.append(productName);
		}

		// For a non-service-pack update, product "Office" and service pack "SP2" give "Office
		// SP2". A blank product gives just "SP2".
		if (!isServicePack && !StringUtils.isBlank(servicePackName))
		{
			if (builder.length() > 0)
			{
				builder.append(' ');
			}
			builder.append(servicePackName);
		}
		return builder.toString();
	}

	/**
	 * Returns a URI pointing to the CVE ID corresponding to {@code cveId}, i.e.
	 * {@code http://cve.mitre.org/cgi-bin/cvename.cgi?name=<cveId>}
	 */
	public static URI getCveIdUri(String cveId)
	{
		// cveId is not escaped, so a space or other illegal character makes URI.create throw
		// IllegalArgumentException.
		return URI.create(CVE_URL_BASE + cveId);
	}

	public SoftwareUpdate(int id, String bulletinId, String productName, String servicePackName, String patchName)
	{
		// All detail fields are null, including category, so getSoftware treats this update as a
		// non-service-pack update. getCategoryWithSeverityResourceKey throws NullPointerException.
		this(id, null, bulletinId, productName, servicePackName, patchName, null, null, null, null, null, null, null);
	}

	@JsonCreator
	public SoftwareUpdate(
			@JsonProperty("id") int id,
			@JsonProperty("digest") String digest,
			@JsonProperty("bulletinId") String bulletinId,
			@JsonProperty("productName") String productName,
			@JsonProperty("servicePackName") String servicePackName,
			@JsonProperty("patchName") String patchName,
			@JsonProperty("category") Category category,
			@JsonProperty("severity") Severity severity,
			@JsonProperty("vendorName") String vendorName,
			@JsonProperty("updateName") String updateName,
			@JsonProperty("descriptionUrl") String descriptionUrl,
			@JsonProperty("cveId") String cveId,
			@JsonProperty("kb") String kb)
	{
		this.id = id;
		this.digest = digest;
		// These four fields feed the digest and equality, so null is rejected here. An empty
		// string is still allowed.
		this.bulletinId = Objects.requireNonNull(bulletinId);
		this.productName = Objects.requireNonNull(productName);
		this.servicePackName = Objects.requireNonNull(servicePackName);
		this.patchName = Objects.requireNonNull(patchName);
		this.category = category;
		this.severity = severity;
		this.vendorName = vendorName;
		this.updateName = updateName;
		this.descriptionUrl = descriptionUrl;
		this.cveId = cveId;
		this.kb = kb;
	}

	/** Returns the ID of the software update in the database. */
	public int getId()
	{
		return id;
	}

	/** Returns a unique digest computed from basic information. */
	public String getDigest()
	{
		// Computed lazily when not given explicitly
		if (digest == null)
		{
			// The cache write is not synchronized. Racing threads compute the same value, so the
			// outcome is still consistent.
			digest = computeDigest(bulletinId, productName, servicePackName, patchName);
		}
		return digest;
	}

	/**
	 * Returns the ID of the bulletin associated with the software update. The
	 * bulletin does not of necessity have detailed flags about this particular
	 * update (the bulletin covers multiple updates).
	 */
	public String getBulletinId()
	{
		return bulletinId;
	}

	/** Returns the name of the product associated with this software update */
	public String getProductName()
	{
		return productName;
	}

	/**
	 * Returns the name of the service pack updated by this software update, or
	 * the empty String if not related to any particular service pack.
	 */
	public String getServicePackName()
	{
		return servicePackName;
	}

	/**
	 * Returns the string corresponding to the software affected by the software
	 * update. The content of the string depends upon {@link #category}, the
	 * {@link #productName} and the {@link #servicePackName}.
	 */
	public String getSoftware()
	{
		return getSoftware(productName, servicePackName, category);
	}

	/** Returns the name of the software update */
	public String getPatchName()
	{
		return patchName;
	}

	public Category getCategory()
	{
		return category;
	}

	/**
	 * Returns the severity of the vulnerability addressed by the software
	 * update. If the software update is related to a vulnerability. May return
	 * {@code null} if not given.
	 */
	public Severity getSeverity()
	{
		return severity;
	}

	/**
	 * Returns the resource key for the category and severity level of the
	 * software update.
	 */
	public String getCategoryWithSeverityResourceKey()
	{
		// Throws NullPointerException when category is null. This is the case for the
		// five-argument constructor and for unknown ids from the row mapper, if the resolver
		// returns null.
		return category.getResourceKey(severity);
	}

	/**
	 * Returns the name of the vendor providing the software update, if given.
	 * May be {@code null} if not given.
	 */
	public String getVendorName()
	{
		return vendorName;
	}

	/**
	 * Returns the user-friendly name of the software update, or {@link #getProductName()}
	 * if no such name has been provided.
	 */
	public String getUpdateName()
	{
		// A blank but non-null updateName also falls back to productName. Callers therefore cannot
		// tell a stored name from the fallback.
		return org.apache.commons.lang3.StringUtils.isNotBlank(updateName) ? updateName : productName;
	}

	/**
	 * Returns the URL of the web page describing the software update, if given.
	 * May be {@code null} if not given.
	 */
	public String getDescriptionUrl()
	{
		return descriptionUrl;
	}

	/**
	 * Returns the ID of the CVE (Common Vulnerabilities and Exposures) related
	 * to the {@linkplain Category#SECURITY_UPDATE security update}, or
	 * {@code null} if not given.
	 */
	public String getCveId()
	{
		return cveId;
	}

	/**
	 * Splits on commas and trims the whitespace around them, so "CVE-1, CVE-2" gives two entries.
	 * An empty string gives one empty entry rather than an empty list. The returned list is
	 * fixed-size.
	 */
	public List<String> getCveIds()
	{
		return cveId != null
			? Arrays.asList(cveId.split("\\s*,\\s*"))
			: Collections.emptyList();
	}

	public URI getCveUri()
	{
		List<String> cveIds = getCveIds();
		if (cveIds.isEmpty())
		{
			return null;
		}
		else if (cveIds.size() == 1)
		{
			// Uses the raw field, which holds exactly one ID in this branch, though it may still
			// have surrounding whitespace.
			return getCveIdUri(cveId);
		}
		else
		{
			// A URI spanning multiple CVE IDs
			try
			{
				// Produces an opaque URI such as "viewCveIds:CVE-1,CVE-2". The multi-argument
				// constructor quotes illegal characters, so the checked exception should not occur
				// in practice.
				return new URI(VIEW_CVE_IDS_SCHEME, String.join(",", cveIds), null);
			}
			catch (URISyntaxException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns the KB number related to the {@linkplain Category#SECURITY_UPDATE
	 * security update}.
	 */
	public String getKb()
	{
		return kb;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		else if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		else
		{
			SoftwareUpdate that = (SoftwareUpdate)obj;
			// Equality and the hash rest only on the digest, which may be supplied externally. Two
			// updates with the same digest but different fields are therefore equal. Use
			// propertiesDiffer to detect that case.
			return getDigest().equals(that.getDigest());
		}
	}

	@Override
	public int hashCode()
	{
		return getDigest().hashCode();
	}

	/**
	 * True if any of the properties differ (even if the digests are the
	 * same).
	 */
	public boolean propertiesDiffer(SoftwareUpdate that)
	{
		// Does not compare id or digest, so the same row loaded twice with different ids still
		// reports no difference.
		return ObjectUtils.notEqual(this.bulletinId, that.bulletinId)
			|| ObjectUtils.notEqual(this.productName, that.productName)
			|| ObjectUtils.notEqual(this.servicePackName, that.servicePackName)
			|| ObjectUtils.notEqual(this.patchName, that.patchName)
			|| ObjectUtils.notEqual(this.category, that.category)
			|| ObjectUtils.notEqual(this.severity, that.severity)
			|| ObjectUtils.notEqual(this.vendorName, that.vendorName)
			|| ObjectUtils.notEqual(this.updateName, that.updateName)
			|| ObjectUtils.notEqual(this.descriptionUrl, that.descriptionUrl)
			|| ObjectUtils.notEqual(this.cveId, that.cveId)
			|| ObjectUtils.notEqual(this.kb, that.kb);
	}

	/**
	 * True if the software update has any details, i.e. a
	 * {@linkplain #getVendorName() producer}, an
	 * {@linkplain #getUpdateName() updateName}, a
	 * {@linkplain #getDescriptionUrl() description URL}, a
	 * {@linkplain #getCveId() CVE ID}, and/or a {@linkplain #getKb() KB number}.
	 */
	public boolean hasDetails()
	{
		return org.apache.commons.lang3.StringUtils.isNotBlank(vendorName)
			|| org.apache.commons.lang3.StringUtils.isNotBlank(updateName)
			|| org.apache.commons.lang3.StringUtils.isNotBlank(descriptionUrl)
			|| org.apache.commons.lang3.StringUtils.isNotBlank(cveId)
			|| org.apache.commons.lang3.StringUtils.isNotBlank(kb);
	}

	/**
	 * True if no details are given: no {@linkplain #getVendorName() producer},
	 * {@linkplain #getUpdateName() updateName},
	 * {@linkplain #getDescriptionUrl() description URL},
	 * {@linkplain #getCveId() CVE ID} or {@linkplain #getKb() KB number}.
	 *
	 * @see #hasDetails()
	 */
	public boolean hasNoDetails()
	{
		return !hasDetails();
	}

	@Override
	public String toString()
	{
		return ObjectUtils.reflectionToString(this);
	}

	private final int id;
	/**
	 * Not final, because it is filled in lazily by getDigest.
	 */
	private String digest;
	private final String bulletinId;
	private final String productName;
	private final String servicePackName;
	private final String patchName;
	private final Category category;
	private final Severity severity;
	private final String vendorName;
	private final String updateName;
	private final String descriptionUrl;
	private final String cveId;
	private final String kb;

	private static final long serialVersionUID = -5553756934038973759L;
}
