/*
 * Carries UDR structures as XML documents over a pair of byte streams, one document per packet.
 * The constructors choose how the streams are wrapped. They can be used as given, tapped so every
 * byte read or written is also copied to a TraceLog, or set for compression, which inflates the
 * input and requires an output that already deflates. send hands the struct to a fresh
 * PacketXmlHandler that writes through the shared XmlWriter. receive runs a new SAX parse of the
 * input with a fresh handler and builds a ReceivedPacket from what it collected. The resolver is
 * read when each handler is created, so setResolver affects only later calls.
 */
package app.xmlio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import udr.model.DataException;
import udr.model.UdrFactory;
import udr.model.UdrStruct;

class AsynchUdrChannel implements Channel
{
	private XmlWriter xmlWriter = null;
	private InputStream inputStream = null;
	private ChannelCallback resolver = null;
	/**
	 * Stays null unless the tracing constructor is used; both tapped streams check it before every
	 * trace call.
	 */
	private TraceLog traceLog = null;
	
	/**
	 * Passes each call through to the source, and after each read copies the bytes actually
	 * returned to the trace log, marking them as input.
	 */
	private class TappedInputStream extends InputStream
	{
		private InputStream source = null;
		
		TappedInputStream(InputStream source)
		{
			this.source = source;
		}
		
		@Override
		public int available() throws IOException
		{
			return source.available();
		}

		@Override
		public void close() throws IOException
		{
			source.close();
			if (traceLog != null)
				traceLog.close();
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
			int data = source.read();
			if (traceLog != null)
			{
				traceLog.beginInput();
				traceLog.writeByte(data);
			}
			return data;
		}

		@Override
		public int read(byte[] buffer) throws IOException
		{
			int bytes = source.read(buffer);
			if (traceLog != null)
			{
				traceLog.beginInput();
				// Only the count the source reported is logged, so a short read of 3 bytes into a
				// 10-byte buffer logs 3 bytes; at end of stream the count is -1 and the loop does
				// not run.
				for (int index = 0; index < bytes; ++index)
					traceLog.writeByte(buffer[index]);
			}
			return bytes;
		}

		@Override
		public int read(byte[] buffer, int offset, int length)
				throws IOException
		{
			int bytes = source.read(buffer, offset, length);
			if (traceLog != null)
			{
				traceLog.beginInput();
				// Bytes land at buffer[offset] onward, so the index is shifted by offset; with
				// offset 4 and 2 bytes read, buffer[4] and buffer[5] are logged.
				for (int index = 0; index < bytes; ++index)
					traceLog.writeByte(buffer[index+offset]);
			}
			return bytes;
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
	
	/**
	 * Only write(int) is overridden, so the array write methods inherited from OutputStream reach
	 * the sink one byte at a time through it, and every byte is traced.
	 */
	private class TappedOutputStream extends OutputStream
	{
		private OutputStream sink = null;
		
		TappedOutputStream(OutputStream sink)
		{
			this.sink = sink;
		}

		@Override
		public void close() throws IOException
		{
			sink.close();
			if (traceLog != null)
				traceLog.close();
		}		
		
		@Override
		public void flush() throws IOException
		{
			sink.flush();
		}
		
		@Override
		public void write(int oneByte) throws IOException
		{
			sink.write(oneByte);
			if (traceLog != null)
			{
				traceLog.beginOutput();
				traceLog.writeByte(oneByte);
			}
		}
	}
	
	public AsynchUdrChannel(InputStream inStream,
			                OutputStream outStream) throws XmlConversionException
	{
		inputStream = inStream;
		try
		{
			xmlWriter = new XmlWriter(outStream);
		}
		catch (SAXException e)
		{
			throw new XmlConversionException("Błąd podczas tworzenia AsynchUdrChannel", e);
		}
		catch (IOException e)
		{
			throw new XmlConversionException("Błąd podczas tworzenia AsynchUdrChannel", e);
		}
	}
	
	/**
	 * The same TraceLog is shared by both tapped streams, so input and output traces interleave in
	 * one log.
	 */
	public AsynchUdrChannel(InputStream inStream,
			                OutputStream outStream,
			                TraceLog log) throws XmlConversionException
	{
		traceLog = log;
		inputStream = new TappedInputStream(inStream);
		try
		{
			xmlWriter = new XmlWriter(new TappedOutputStream(outStream));
		}
		catch (SAXException e)
		{
			throw new XmlConversionException("Błąd podczas tworzenia AsnychUdrChannel", e);
		}
		catch (IOException e)
		{
			throw new XmlConversionException("Błąd podczas tworzenia AsnychUdrChannel", e);
		}
	}
	
	public AsynchUdrChannel(InputStream inStream,
			                OutputStream outStream,
			                boolean compression) throws XmlConversionException
	{
		if (compression)
		{
			inputStream = new InflaterInputStream(inStream);
		}
		else
		{
			inputStream = inStream;
		}
		try
		{
			if (compression)
			{
				// Compression is not added to the output here: the caller must pass a stream that
				// already deflates, and this exception propagates directly since only SAX and IO
				// exceptions are caught below.
				if (!(outStream instanceof DeflaterOutputStream))
				{
					throw new XmlConversionException("Przy włączonej kompresji, outStream musi być instancją DeflaterOutputStream");
				}
				xmlWriter = new XmlWriter(outStream);
			}
			else
			{
				xmlWriter = new XmlWriter(outStream);
			}
		}
		catch (SAXException e)
		{
			throw new XmlConversionException("Błąd podczas tworzenia AsynchUdrChannel", e);
		}
		catch (IOException e)
		{
			throw new XmlConversionException("Błąd podczas tworzenia AsynchUdrChannel", e);
		}
	}
	
	/**
	 * Parses one XML document from the shared input with a new parser and handler per call, then
	 * decides the result from how far the handler got rather than from parser errors. Failures
	 * that occur before the handler saw the start of a packet are built with the extra argument 1,
	 * so the exception marks that nothing had been received.
	 */
	private Packet readPacket() throws XmlConversionException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try
		{
			// Turns off resolution of external general and parameter entities, so a received
			// document cannot make the parser fetch outside content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			// parser does not support these features
		}
		PacketXmlHandler handler = new PacketXmlHandler(resolver);
		try
		{
			try
			{
				// The wrapper ignores close, so the parser cannot close the channel's input when
				// the parse ends, and the next receive can still read from it.
				factory.newSAXParser().parse(new NonClosingInputStream(inputStream), handler);
			}
			catch (SAXException saxEx)
			{
				// swallow this silly exception!
			}
			
			// A SAXException from the parse is dropped above; a packet the handler marked finished
			// is returned even if the parser then failed.
			if (handler.isFinished())
			{
				UdrStruct struct = UdrFactory.copyStruct(handler.getRoot());
				String desc = handler.getDescription();
				String packetId = handler.getPacketId();
				
				return new ReceivedPacket(desc, struct, packetId);
			}
			else if (handler.isStarted())
			{
				throw new XmlConversionException("Odebrany pakiet nie jest kompletny");
			}
			else
			{
				throw new XmlConversionException("Brak odebranych danych", 1);
			}
		}
		catch (ParserConfigurationException e)
		{
			// The same started or not-started split as above chooses whether the exception carries
			// the code 1.
			if (handler.isStarted())
			{
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
			}			
			else
			{
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e, 1);
			}
		}
		catch (IOException e)
		{
			if (handler.isStarted())
			{
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
			}			
			else
			{
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e, 1);
			}
		}
		catch (ImportStateException e)
		{
			if (handler.isStarted())
			{
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
			}			
			else
			{
				throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e, 1);
			}
		}
		catch (DataException e)
		{
			// A DataException is reported without the code 1 regardless of handler state.
			throw new XmlConversionException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		}
	}
	
	@Override
	public void send(UdrStruct message,
                     String description, 
                     String packetId,
                     long timeStamp) throws XmlConversionException
	{
		// A new handler is built for each send with the resolver current at that moment, and it
		// writes the whole document to the shared XmlWriter.
		PacketXmlHandler handler = new PacketXmlHandler(resolver);
		handler.writeDocument(message, description, packetId, xmlWriter);
	}

	@Override
	public void setResolver(ChannelCallback resolver)
	{
		this.resolver = resolver;
	}

	@Override
	public Packet receive() throws XmlConversionException
	{
		return readPacket();
	}
}
