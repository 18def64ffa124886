package app.xmlio;

import app.velmevan.VelmeVanFactory;
import udr.model.DataException;
import udr.model.UdrIdentifier;

/**
 * Adapts VelmeVanFactory to the ChannelCallback that channels use to turn identifiers into text and
 * back.
 */
class IdentifierAdapter implements ChannelCallback
{
	private VelmeVanFactory delegate = null;
	
	IdentifierAdapter(VelmeVanFactory delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public UdrIdentifier resolveIdentifier(String text) throws DataException
	{
		return delegate.parse(text);
	}

	@Override
	public String formatIdentifier(UdrIdentifier identifier) throws DataException
	{
		return delegate.format(identifier);
	}
}
