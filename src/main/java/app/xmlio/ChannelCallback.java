package app.xmlio;

import udr.model.DataException;
import udr.model.UdrIdentifier;

/**
 * Converts identifiers to the text that travels in packets and back.
 */
public interface ChannelCallback
{
	UdrIdentifier resolveIdentifier(String text) throws DataException;

	String formatIdentifier(UdrIdentifier identifier) throws DataException;
}
