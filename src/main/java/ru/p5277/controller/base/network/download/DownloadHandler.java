package ru.p5277.controller.base.network.download;

/**
 * Outcome of a download: done with the data, timed out, or cancelled (dead session or shutdown).
 */
public interface DownloadHandler
{
	/**
	 * Receives the downloaded bytes once the download has completed.
	 */
	void done(byte[] _data);

	void timeout();

	void cancelled();
}
