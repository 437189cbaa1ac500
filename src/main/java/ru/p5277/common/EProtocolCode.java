package ru.p5277.common;

import java.util.HashMap;
import java.util.Map;

import ru.pp.w5277c.wprot.interfaces.ICode;

/**
 * Packet codes: results, requests to the server, the server's request and requests of local
 * clients. Ids are this project's own and must stay stable.
 */
public enum EProtocolCode implements ICode
{
	/**
	 * 1-13 are results.
	 */
	OK(1),
	FAULT(2),
	UNSUPPORTED(3),
	ABSENT(4),
	INVALID_PARAMS(5),
	INVALID_SESSION(6),
	ACCESS_DENIED(7),
	DDOS(8),
	DELETED(9),
	NOT_EMPTY(10),
	SENSELESS(11),
	TRY_LATER(12),
	UNAVAILABLE(13),

	/**
	 * 100-106 are requests to the server.
	 */
	CNTR_REGISTRATE(100),
	CNTR_LOGIN(101),
	CNTR_ECHO(102),
	DOWNLOAD_INIT(103),
	DOWNLOAD(104),
	DOWNLOAD_DONE(105),
	CNTR_INFORM(106),

	/**
	 * CNTR_ORDER is the server's request. 201-215 are requests of local clients.
	 */
	CNTR_ORDER(200),
	PROJECT_READ(201),
	PROJECT_APPLY(202),
	SCENARIO_GROUP_HEADERS(203),
	SCENARIO_GROUP_GET(204),
	SCENARIO_GROUP_DELETE(205),
	SCENARIO_GROUP_APPLY(206),
	CNTR_DISCOVERY(207),
	LOGIN(208),
	LOCATION_SELECT(209),
	CNTR_DATA_GET(210),
	COMMAND(211),
	LOGOUT(212),
	DEVICE_RENAME(213),
	DEVICE_REPLACE(214),
	ECHO(215);

	private static final Map<Integer, EProtocolCode> ids = new HashMap<>();

	private final int id;

	static
	{
		for(EProtocolCode item : values())
		{
			// Ids must be unique. A repeated id would hide the earlier constant from fromID.
			ids.put(item.id, item);
		}
	}

	EProtocolCode(int _id)
	{
		id = _id;
	}

	@Override
	public int getId()
	{
		return id;
	}

	/**
	 * Unknown ids map to ABSENT, which no request switch handles, so they reach its default.
	 */
	public static EProtocolCode fromID(int _id)
	{
		return ids.getOrDefault(_id, ABSENT);
	}
}
