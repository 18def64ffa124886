package app.xmlio;

/**
 * Sink for the raw bytes of a channel, marked by direction.
 */
interface TraceLog
{
	void beginInput();

	void beginOutput();

	void writeByte(int oneByte);

	void close();
}
