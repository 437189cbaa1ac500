package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;

/**
 * Log of the launcher: prints each record whose type is within the current level (ERR at ERROR,
 * ..., DBG at DEBUG, PNC at PANIC) and, while remote logging is on, keeps the records (at most
 * MAX_RECORDS) until they are sent.
 */
public class ConsoleLog extends Log
{
	private static final int MAX_RECORDS = 1024;

	private final LinkedList<LogRecord> records = new LinkedList<>();
	private final CountDownLatch finished = new CountDownLatch(1);

	@Override
	public void log(ELogType _type, String _tag, Object _record)
	{
		// A record that would be neither printed nor kept is never built. A type prints when its
		// id is not above the level's id.
		if(_type.getId() > getLevel().getId() && !getRemoteLogging()) return;
		LogRecord record = new LogRecord(System.currentTimeMillis(), _type, _tag, _record);
		if(_type.getId() <= getLevel().getId()) System.out.println(_type + " " + record);
		if(getRemoteLogging()) putRecord(record);
	}

	@Override
	public LinkedList<LogRecord> getRecords()
	{
		synchronized(records)
		{
			// A copy taken under the lock, so callers iterate without holding it.
			return new LinkedList<>(records);
		}
	}

	@Override
	public void putRecord(LogRecord _record)
	{
		synchronized(records)
		{
			// At MAX_RECORDS the oldest record is dropped first, so the list never holds more than
			// 1024.
			if(MAX_RECORDS <= records.size()) records.removeFirst();
			records.add(_record);
		}
	}

	@Override
	public void setInformed(Collection<LogRecord> _records)
	{
		synchronized(records)
		{
			// Only the records that were sent are removed. Records added after getRecords() stay
			// for the next send.
			records.removeAll(_records);
		}
	}

	@Override
	public void finish()
	{
		System.out.flush();
		// Releases await() in both Main's shutdown hook and main itself.
		finished.countDown();
	}

	/**
	 * Waits until the instance has shut down (finish() was called).
	 */
	public void await() throws InterruptedException
	{
		finished.await();
	}
}
