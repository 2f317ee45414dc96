/*
 * Turns software updates into install parameter strings of the form
 * "ID=digest&digest...;ALLOW_UNSIGNED". When a length limit is given it splits them into several
 * strings, and it keys each string by the set of updates it covers.
 */
package com.telteno.psp.service.su;

import com.telteno.common.lang.ClassExtensionsKt;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SoftwareUpdateUtils
{
	private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

	/**
	 * With no length limit there is at most one entry, and its value is returned; an empty input
	 * gives an empty map and so "".
	 */
	public static String createInstallUpdateParameters(
			Collection<SoftwareUpdate> softwareUpdates)
	{
		// No length limit, so all updates end up in a single parameter entry
		Map<Set<SoftwareUpdate>, String> parametersMap =
				createInstallUpdateParameters(softwareUpdates, -1);
		Iterator<String> iterator = parametersMap.values().iterator();
		if (iterator.hasNext())
		{
			return iterator.next();
		}
		return "";
	}

	public static Map<Set<SoftwareUpdate>, String> createInstallUpdateParameters(
			Collection<SoftwareUpdate> softwareUpdates, int maxParamLength)
	{
		// Each parameter entry is "ID=<digest>&<digest>...;ALLOW_UNSIGNED"; a new
		// entry is started once the current one exceeds maxParamLength (if positive)

		Map<Set<SoftwareUpdate>, String> parameters = new HashMap<>();
		Set<SoftwareUpdate> updates = new HashSet<>();
		StringBuilder paramsBuilder = new StringBuilder();
		for (var softwareUpdate: softwareUpdates)
		{
			// The length is checked before appending, so an entry can pass the limit by one digest
			// and separator. For example, with a limit of 10 and 24-character digests, the first
			// entry reaches 27 characters, so each entry holds one digest.
			if (maxParamLength > 0 && paramsBuilder.length() > maxParamLength)
			{
				paramsBuilder.append(";ALLOW_UNSIGNED");
				parameters.put(updates, paramsBuilder.toString());

				updates = new HashSet<>();
				paramsBuilder = new StringBuilder();
			}

			if (paramsBuilder.length() == 0)
			{
				paramsBuilder.append("ID=");
			}
			else
			{
				paramsBuilder.append('&');
			}

			updates.add(softwareUpdate);
			String suHashId = softwareUpdate.getDigest();
			paramsBuilder.append(suHashId);

			logger.debug("Software update: hash: '{}', id: '{}', updateName: '{}'",
					suHashId, softwareUpdate.getId(), softwareUpdate.getUpdateName());
		}

		// This closes the last open entry and is skipped for empty input, so no bare
		// ";ALLOW_UNSIGNED" entry is produced.
		if (updates.size() > 0)
		{
			paramsBuilder.append(";ALLOW_UNSIGNED");
			parameters.put(updates, paramsBuilder.toString());
		}
		return parameters;
	}
}
