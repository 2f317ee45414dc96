/*
 * Builds an SqlFilter that restricts software update rows to one category and one severity,
 * pairing two equality clauses with named parameters bound to the IDs of the two enum values.
 */
package com.telteno.psp.service.su;

import com.telteno.common.util.FCollections;

import java.util.Arrays;
import java.util.Objects;

public class SoftwareUpdateFilterBuilder
{
	public static SqlFilter createFilter(Category category, Severity severity)
	{
		return createFilter(category, severity, "software_updates");
	}

	private static SqlFilter createFilter(Category category, Severity severity, String tableName)
	{
		// The placeholders ":category" and ":severity" in the clauses must match the map keys
		// below, and the table name qualifies each column.
		Objects.requireNonNull(category);
		Objects.requireNonNull(severity);
		Objects.requireNonNull(tableName);

		return new SqlFilter(
				Arrays.asList(
					tableName + ".category = :category",
					tableName + ".severity = :severity"),
				FCollections.asMap(
						FCollections.entry("category", category.getId()),
						FCollections.entry("severity", severity.getId())));
	}
}
