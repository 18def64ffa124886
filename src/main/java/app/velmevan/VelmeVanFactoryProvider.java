package app.velmevan;

public class VelmeVanFactoryProvider {
	/**
	 * Zwraca fabrykę do tworzenia identyfikatorów
	 * sformatowanych w postać tekstową XXX|YYY.
	 */
	public static VelmeVanFactory getFactory() {
		// Each call builds a new factory; instances share no mutable state.
		VelmeVanFactory result = new VelmeVanFactoryImpl();
		return result;
	}

	public static VelmeVanFactory getInstance() { return getFactory(); }
}
