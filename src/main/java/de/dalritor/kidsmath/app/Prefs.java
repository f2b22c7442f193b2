package de.dalritor.kidsmath.app;

public class Prefs {
	public static enum Type {FREE, PAID}; //paid currently not in use
	/**
	 * MainActivity caps levels at 15 for FREE and at 99 otherwise.
	 */
	public static final Type type = Type.FREE;
}
