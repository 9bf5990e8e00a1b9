package de.bravania.shared.utils;

/**
 * Liefert fortlaufende Nummern einer benannten Sequenz.
 */
public interface Sequencer
{
	/**
	 * @return den nächsten Wert der Sequenz
	 */
	public int next();
}
