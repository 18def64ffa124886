/*
 * Holds the description, data and packet id passed to its constructor and returns them through the
 * Packet getters, with no setters; both channels build one for each received packet.
 */
package app.xmlio;

import udr.model.UdrStruct;

class ReceivedPacket implements Packet
{
	private String packetDesc = new String("");
	private UdrStruct data = null;
	private String packetId = new String("");
	
	public ReceivedPacket(String packetDesc, UdrStruct data, String packetId)
	{
		this.packetDesc = packetDesc;
		this.data = data;
		this.packetId = packetId;
	}
	
	@Override
	public String getDescription()
	{
		return this.packetDesc;
	}

	@Override
	public UdrStruct getData()
	{
		return this.data;
	}

	@Override
	public String getId()
	{
		return this.packetId;
	}
}
