/*
 * Holds WHERE-clause fragments with their named parameter values; getClause joins the fragments
 * with " AND ", and getParameters returns the map passed in.
 */
package com.telteno.psp.service.su;

import com.telteno.common.lang.StringUtils;

import java.util.List;
import java.util.Map;

public final class SqlFilter
{
	public SqlFilter(List<String> clauses, Map<String, Object> parameters)
	{
		this.clauses = clauses;
		this.parameters = parameters;
	}

	public String getClause()
	{
		return StringUtils.composeSeparatedString(clauses, " AND ");
	}

	public Map<String, Object> getParameters()
	{
		return parameters;
	}

	private final List<String> clauses;
	private final Map<String, Object> parameters;
}
