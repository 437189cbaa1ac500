// Helper of the stand-ins (not part of the controller): turns JSON text into wire-protocol trees and
// bytes, so that stand-ins can take their input (projects, scenarios, pushed bodies) as JSON, and
// makes the HASH of a key that the LAN client sends and the cloud stand-in checks.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

import c5277_interfaces.Utils;
import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * JSON to wObject: object keys are wDict names; objects, arrays, numbers, booleans and strings map
 * to wObject, wArray, wNumber, wNumber and wString ("0x" and hex digits to wBytes, e.g. a CRC), and
 * null to a null wNumber. The way back is wObject.toJSON(wDict.ACTION).
 */
public final class WJson
{
	private WJson()
	{
	}

	/**
	 * Converts a JSON object text into a tree with the given key (null for none).
	 */
	public static wObject parse(ICode _key, String _json)
	{
		return toWObject(_key, new JSONObject(_json));
	}

	public static wObject parse(ICode _key, File _file) throws Exception
	{
		return parse(_key, Files.readString(_file.toPath()));
	}

	/**
	 * Converts one JSON value; an unknown key name throws IllegalArgumentException.
	 */
	public static wObject toWObject(ICode _key, Object _value)
	{
		if(_value instanceof JSONObject)
		{
			wObject result = new wObject(_key);
			JSONObject json = (JSONObject)_value;
			for(String name : json.keySet())
				result.add(toWObject(wDict.valueOf(name), json.get(name)));
			return result;
		}
		if(_value instanceof JSONArray)
		{
			wArray result = new wArray(_key);
			for(Object item : (JSONArray)_value)
				result.add(toWObject(null, item));
			return result;
		}
		if(_value instanceof Boolean)
			return new wNumber(_key, (Boolean)_value);
		if(_value instanceof BigDecimal || _value instanceof Double || _value instanceof Float)
			return new wNumber(_key, ((Number)_value).doubleValue());
		if(_value instanceof Number)
			return new wNumber(_key, ((Number)_value).longValue());
		if(JSONObject.NULL.equals(_value))
			return new wNumber(_key, (Number)null);
		if(_value.toString().matches("0x([0-9a-fA-F]{2})*"))
			return new wBytes(_key, Utils.parseHexBinary(_value.toString().substring(2)));
		return new wString(_key, _value.toString());
	}

	/**
	 * The wire-format bytes of a tree, as wObject.parse reads them back.
	 */
	public static byte[] toBytes(wObject _obj) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		_obj.write(new IOSWLink(null, out));
		return out.toByteArray();
	}

	/**
	 * The HASH of a key: SHA-256 of its UTF-8 bytes, as the controller's Config makes it.
	 */
	public static byte[] hash(String _key) throws Exception
	{
		return MessageDigest.getInstance("SHA-256").digest(_key.getBytes(StandardCharsets.UTF_8));
	}
}
