/*
 * Appends a raw byte trace of channel traffic to a file, writing a line of '>' before outgoing
 * bytes and a line of '<' before incoming bytes only when the direction changes. Once the file is
 * open, write errors are printed and swallowed, so tracing never throws into the channel.
 */
package app.xmlio;

import java.io.IOException;
import java.io.RandomAccessFile;

class FileDumpLog implements TraceLog
{
	private String lineSeparator = null;
	private RandomAccessFile file = null;
	private boolean inputMarked = false;
	private boolean outputMarked = false;
	
	public FileDumpLog(String fileName) throws IOException
	{
		lineSeparator = System.getProperty("line.separator");
		// Mode rwd writes content to the device synchronously, and seeking to the end makes new
		// traces append to an existing file.
		file = new RandomAccessFile(fileName, "rwd");
		file.seek(file.length());		
	}	
	
	@Override
	public void beginOutput()
	{
		if (outputMarked)
			return;
		
		try
		{
			file.writeBytes(">>>>>>>>>>");
			file.writeBytes(lineSeparator);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		outputMarked = true;
		inputMarked = false;
	}

	@Override
	public void beginInput()
	{
		if (inputMarked)
			return;
		
		try
		{
			file.writeBytes("<<<<<<<<<<");
			file.writeBytes(lineSeparator);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		outputMarked = false;
		inputMarked = true;
	}

	@Override
	public void writeByte(int oneByte)
	{
		try
		{
			file.write(oneByte);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void close()
	{
		try
		{
			file.close();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
