package app.xmlio;

/**
 * Thrown when an imported packet is read in a state that does not allow it.
 */
class ImportStateException extends Exception
{
	ImportStateException(String message)
	{
		super(message);
	}

	ImportStateException(String message, RuntimeException cause)
	{
		super(message, cause);
	}
}
