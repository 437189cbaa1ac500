package ru.p5277.controller.base;

/**
 * Session with the server; the id may be null (no session yet). Once closed it stays dead.
 */
public class Session
{
	private final Long id;
	/**
	 * volatile so that close() on one thread is seen by isAlive() on another. Nothing ever sets it
	 * back to true.
	 */
	private volatile boolean alive = true;

	public Session(Long _id)
	{
		id = _id;
	}

	public Long getId()
	{
		return id;
	}

	public void close()
	{
		alive = false;
	}

	public boolean isAlive()
	{
		return alive;
	}
}
