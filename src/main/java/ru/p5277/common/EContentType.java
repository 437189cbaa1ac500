package ru.p5277.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of content downloaded from the server; the id is sent as CONTENT_TYPE_ID.
 */
public enum EContentType
{
	PROJECT(1),
	SCENARIOS(2),
	LIBRARIES_INFO(3),
	DEVICE_LIBRARY(4),
	GATEWAY_LIBRARY(5),
	SERVICE_LIBRARY(6),
	INFORM_SCRIPT(7),
	LAST_VERSION(8);

	/**
	 * Filled once when the class loads and only read afterwards.
	 */
	private static final Map<Integer, EContentType> ids = new HashMap<>();

	private final int id;

	static
	{
		for(EContentType item : values())
		{
			// Ids must be unique. A repeated id would leave only the later constant reachable
			// through fromInt.
			ids.put(item.id, item);
		}
	}

	EContentType(int _id)
	{
		id = _id;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Unknown ids give null.
	 */
	public static EContentType fromInt(int _id)
	{
		return ids.get(_id);
	}
}
