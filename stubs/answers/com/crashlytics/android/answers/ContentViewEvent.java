/*
 * Stand-in for the Answers analytics service's content view event: it only keeps its attributes,
 * so that the stand-in Answers can log them.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentViewEvent
{
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public ContentViewEvent putContentName(String name)
	{
		return putCustomAttribute("contentName", name);
	}

	public ContentViewEvent putContentType(String type)
	{
		return putCustomAttribute("contentType", type);
	}

	public ContentViewEvent putContentId(String id)
	{
		return putCustomAttribute("contentId", id);
	}

	public ContentViewEvent putCustomAttribute(String key, String value)
	{
		// This stub stores any key and value without checks, and puts name, type and id among the
		// custom attributes; Answers keeps those apart and validates and caps custom attributes.
		attributes.put(key, value);
		return this;
	}

	@Override
	public String toString()
	{
		return attributes.toString();
	}
}
