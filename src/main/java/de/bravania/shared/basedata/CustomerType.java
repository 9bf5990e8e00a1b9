/*
 * Two customer kinds; Customer.setName splits name lines only for PRIVAT.
 */
package de.bravania.shared.basedata;

public enum CustomerType
{
	GESCHAEFT,
	PRIVAT
}
