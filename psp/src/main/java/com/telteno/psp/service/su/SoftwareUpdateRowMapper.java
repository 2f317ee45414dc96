/*
 * Maps one JDBC result row to a SoftwareUpdate by reading the basic and detail columns by name and
 * turning the stored integer category and severity into enums through their ID lookups.
 */
package com.telteno.psp.service.su;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public final class SoftwareUpdateRowMapper implements RowMapper<SoftwareUpdate>
{
	@Override
	public SoftwareUpdate mapRow(ResultSet rs, int rowNum) throws SQLException
	{
		// Basic software update
		int id = rs.getInt("id");
		// A stored digest is passed on as is; a SQL NULL gives null here, so SoftwareUpdate
		// computes the digest from the four basic fields on its first getDigest call.
		String digest = rs.getString("digest");
		// None of these four columns may be SQL NULL, because the SoftwareUpdate constructor
		// rejects a null in each of them.
		String bulletinId = rs.getString("bulletin_id");
		String productName = rs.getString("product_name");
		String spName = rs.getString("sp_name");
		String patchName = rs.getString("patch_name");

		// Details
		int category = rs.getInt("category");
		// getInt returns 0 for SQL NULL, so a missing category or severity reaches its ID lookup
		// as 0.
		int severity = rs.getInt("severity");
		String vendorName = rs.getString("vendor_name");
		String updateName = rs.getString("update_name");
		String cveId = rs.getString("cve_id");
		String kb = rs.getString("kb");
		String descriptionUrl = rs.getString("description_url");

		return new SoftwareUpdate(id, digest, bulletinId, productName, spName, patchName,
				Category.resolveCategoryById(category), Severity.resolveSeverityById(severity),
				vendorName, updateName, descriptionUrl, cveId, kb);
	}
}
