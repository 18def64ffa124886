package app.permission;

/**
 * Levels at which a permission can be granted.
 */
public enum Availability {
	AVAILABLE,

	/**
	 * Complete unavailability of the right
	 */
	UNAVAILABLE,

	/**
	 * Prawo dostępne dla użytkownika z autoryzacją
	 */
	AUTHORIZATION
}
