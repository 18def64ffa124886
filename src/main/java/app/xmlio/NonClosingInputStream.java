/*
 * Forwards reads, skip, available and mark/reset to the wrapped stream but ignores close. Code
 * that closes the stream it is given, such as a parser at the end of a document, therefore leaves
 * the underlying stream open for later reads.
 */
package app.xmlio;

import java.io.IOException;
import java.io.InputStream;

class NonClosingInputStream extends InputStream
{
	private InputStream source = null;
	
	NonClosingInputStream(InputStream source)
	{
		this.source = source;
	}
	
	@Override
	public int available() throws IOException
	{
		return source.available();
	}

	/**
	 * Declared without throws IOException, since it does nothing.
	 */
	@Override
	public void close()
	{
		// do nothing
	}

	@Override
	public void mark(int readlimit)
	{
		source.mark(readlimit);
	}

	@Override
	public boolean markSupported()
	{
		return source.markSupported();
	}

	@Override
	public int read() throws IOException
	{
		return source.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException
	{
		return source.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int offset, int length)
			throws IOException
	{
		return source.read(buffer, offset, length);
	}

	@Override
	public void reset() throws IOException
	{
		source.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException
	{
		return source.skip(byteCount);
	}
}
