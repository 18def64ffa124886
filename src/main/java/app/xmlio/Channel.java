package app.xmlio;

import udr.model.UdrStruct;

/**
 * Two-way packet channel over a pair of streams. Identifiers in packets are converted through the
 * callback set with setResolver.
 */
public interface Channel
{
	void send(UdrStruct message, String description, String packetId, long timeStamp) throws XmlConversionException;

	void setResolver(ChannelCallback resolver);

	Packet receive() throws XmlConversionException;
}
