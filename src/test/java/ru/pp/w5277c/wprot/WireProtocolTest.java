/*
 * Exercises the w-protocol library without the controller: value trees are encoded through stream
 * and byte links and parsed back, and a TCP client and server exchange packets. Every test gets a
 * server on a free port and a client connected to it. request wraps one numbered field in a
 * CNTR_ECHO packet with the client's next sequence number. The server may call back into the
 * client during an exchange.
 */
package ru.pp.w5277c.wprot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.app.RecvHandler;
import ru.pp.w5277c.wprot.app.WClient;
import ru.pp.w5277c.wprot.app.WServer;
import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.links.TCPWLink;

@Timeout(20)
class WireProtocolTest
{
	private WServer server;
	private WClient client;

	/**
	 * The server echoes ID and the caller's address; a request with VALUE is pushed back to the
	 * client as CNTR_INFORM and the client's reply (OK, VALUE + 1) is the answer.
	 */
	@BeforeEach
	void start() throws Exception
	{
		// Port 0 lets the system pick a free port; getLocalPort later tells the client which one.
		TCPWLink listener = new TCPWLink(0, 3000, null);
		server = new WServer(listener, (_receiver, _packet, _addr) ->
		{
			if(_packet.getBody().contains(wDict.VALUE))
			{
				// While handling the client's request, the server sends its own request over the
				// same connection and waits for the reply, which the client's informed handler
				// produces.
				wPacket pushed = _receiver.communicate(new wPacket(2, _receiver.getSeqNum(), EProtocolCode.CNTR_INFORM, _packet.getBody()));
				// The pushed reply carries the server's sequence number; setting it back to the
				// original request's SN lets the client pair it with its pending communicate.
				pushed.setSN(_packet.getSN());
				return pushed;
			}
			wPacket reply = new wPacket(EProtocolCode.OK);
			// Copying the request's SN is what ties this reply to the waiting call.
			reply.setSN(_packet.getSN());
			reply.getBody().add(_packet.getBody().get(wDict.ID));
			reply.getBody().add(new wString(wDict.ADDRESS, _addr));
			return reply;
		}, 2, 4, 3000);
		RecvHandler informed = (_receiver, _packet, _addr) ->
		{
			wPacket reply = new wPacket(EProtocolCode.CNTR_INFORM == EProtocolCode.fromID(_packet.getCode()) ? EProtocolCode.OK : EProtocolCode.FAULT);
			reply.setSN(_packet.getSN());
			reply.getBody().add(new wNumber(wDict.VALUE, _packet.getBody().get(wDict.VALUE).getLong() + 1));
			return reply;
		};
		client = new WClient(new TCPWLink("127.0.0.1", listener.getLocalPort(), 3000, null), 5000, informed);
	}

	@AfterEach
	void stop()
	{
		client.shutdown();
		server.shutdown();
	}

	private wPacket request(ICode _key, long _value) throws Exception
	{
		wObject body = new wObject(wDict.BODY);
		body.add(new wNumber(_key, _value));
		// Each packet takes a fresh sequence number from the client.
		return client.communicate(new wPacket(2, client.getSeqNum(), EProtocolCode.CNTR_ECHO, body));
	}

	@Test
	void treeOfEveryKindSurvivesBothLinks() throws Exception
	{
		wObject root = new wObject(wDict.BODY);
		// The tree covers byte, int, long, double and boolean numbers, null number, string and
		// bytes, a quoted non-ASCII string, nested arrays, an empty object, and a second ID key.
		root.add(new wNumber(wDict.ID, (byte)7));
		root.add(new wNumber(wDict.NUM, 70000));
		root.add(new wNumber(wDict.TIME, 1L << 40));
		root.add(new wNumber(wDict.VALUE, 2.5));
		root.add(new wNumber(wDict.DISABLED, true));
		root.add(new wNumber(wDict.MODE, (Integer)null));
		root.add(new wString(wDict.NAME, "имя \"q\""));
		root.add(new wString(wDict.TEXT, null));
		root.add(new wBytes(wDict.DATA, new byte[] {1, -2}));
		root.add(new wBytes(wDict.HASH, null));
		wArray items = new wArray(wDict.ITEMS);
		wArray inner = new wArray(null);
		inner.add(new wNumber(5L));
		items.add(inner);
		items.add(new wObject());
		root.add(items);
		root.add(new wNumber(wDict.ID, 8));
		// Bytes {1, -2} show as hex "01fe", 1L << 40 is 1099511627776, nulls stay null, and the
		// duplicate ID stays in place.
		String json = "{\"ID\":7,\"NUM\":70000,\"TIME\":1099511627776,\"VALUE\":2.5,\"DISABLED\":true,\"MODE\":null,"
				+ "\"NAME\":\"имя \\\"q\\\"\",\"TEXT\":null,\"DATA\":\"01fe\",\"HASH\":null,\"ITEMS\":[[5],{}],\"ID\":8}";
		assertEquals(json, root.toJSON(wDict.ACTION));

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		root.write(new IOSWLink(null, stream));
		ByteWLink buffer = new ByteWLink(null, null);
		root.write(buffer);
		// Both link kinds must encode identical bytes.
		assertArrayEquals(stream.toByteArray(), buffer.getBytes());
		// Each parse is re-encoded and must reproduce the original bytes and JSON exactly.
		for(wObject parsed : new wObject[] {wObject.parse(new IOSWLink(new ByteArrayInputStream(stream.toByteArray()), null)), wObject.parse(new ByteWLink(buffer.getBytes(), null))})
		{
			ByteWLink again = new ByteWLink(null, null);
			parsed.write(again);
			assertArrayEquals(buffer.getBytes(), again.getBytes());
			assertEquals(json, parsed.toJSON(wDict.ACTION));
			// With two ID entries, get returns the first, 7.
			assertEquals(Long.valueOf(7), parsed.get(wDict.ID).getLong());
			assertTrue(parsed.get(wDict.DISABLED).getBoolean());
			assertNull(parsed.get(wDict.MODE).getInteger());
			assertNull(parsed.get(wDict.TEXT).getString());
			assertNull(parsed.get(wDict.HASH).getBytes());
			// A key not in the tree yields null.
			assertNull(parsed.get(wDict.KEY));
			assertTrue(parsed.get(wDict.ITEMS) instanceof wArray && parsed.get(wDict.ITEMS).getItems().get(0) instanceof wArray);
		}
	}

	@Test
	void twoThreadsEachGetTheirOwnReply() throws Exception
	{
		assertTrue(request(wDict.ID, 1).getBody().get(wDict.ADDRESS).getString().matches("/127\\.0\\.0\\.1:\\d+"));
		List<Callable<Boolean>> tasks = new ArrayList<>();
		// The two threads share one client and use the disjoint id ranges 1000–1099 and 2000–2099,
		// so any reply delivered to the wrong caller shows up as a mismatched id.
		for(long base : new long[] {1000, 2000})
		{
			tasks.add(() ->
			{
				for(long id = base; id < base + 100; id++)
				{
					if(id != request(wDict.ID, id).getBody().get(wDict.ID).getLong()) return false;
				}
				return true;
			});
		}
		ExecutorService threads = Executors.newFixedThreadPool(2);
		// invokeAll cancels tasks unfinished after 15 seconds; get then throws, failing the test.
		for(Future<Boolean> result : threads.invokeAll(tasks, 15, TimeUnit.SECONDS)) assertTrue(result.get());
		threads.shutdown();
	}

	@Test
	void requestPushedByServerReachesClientHandler() throws Exception
	{
		wPacket reply = request(wDict.VALUE, 41);
		// 41 travels to the server, is pushed to the client's handler, becomes 42, and returns as
		// the answer.
		assertEquals(EProtocolCode.OK.getId(), reply.getCode());
		assertEquals(Long.valueOf(42), reply.getBody().get(wDict.VALUE).getLong());
	}
}
