package ru.p5277.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of orders sent to the controller; the id travels as TYPE_ID.
 */
public enum EControllerOrderType
{
	/**
	 * These ids are the values sent as TYPE_ID. Renumbering a constant changes what the controller
	 * reads.
	 */
	INQUIRE(1),
	INFO(2),
	RESET(3),
	FULL_RESET(4),
	RESTART(5),
	FW_UPDATE(6),
	VERSION_UPDATE(7),
	CONFIGURATION_GET(8),
	CONFIGURATION_SET(9),
	DISCOVERY(10),
	PNP_DEVICES_ADD(11),
	EXTERNAL_SCENARIO_EXEC(12),
	SERVICE_EXEC(13),
	LOCAL_PROJECT_READ(14),
	LOCAL_PROJECT_RESET(15),
	LOCAL_SCB_READ(16),
	LOCAL_SCB_RESET(17),
	BRIDGE_CONNECT(18),
	BRIDGE_DISCONNECT(19),
	BRIDGE_DATAPACKET(20),
	BRIDGE_LINK_ACTIVATED(21),
	BRIDGE_LINK_DEACTIVATED(22),
	SERVER_BRIDGE(23);

	private static final Map<Integer, EControllerOrderType> ids = new HashMap<>();

	private final int id;

	static
	{
		for(EControllerOrderType item : values())
		{
			// Ids must be unique. With a repeated id, fromInt would return only the later
			// constant.
			ids.put(item.id, item);
		}
	}

	EControllerOrderType(int _id)
	{
		id = _id;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Unknown ids give null; Order.getOrder then logs the failed switch and returns no order.
	 */
	public static EControllerOrderType fromInt(int _id)
	{
		return ids.get(_id);
	}
}
