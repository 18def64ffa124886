package app.xmlio;

import udr.model.UdrStruct;

/**
 * One received packet: its description (the packet type), its data and its id.
 */
public interface Packet
{
	String getDescription();

	UdrStruct getData();

	String getId();
}
