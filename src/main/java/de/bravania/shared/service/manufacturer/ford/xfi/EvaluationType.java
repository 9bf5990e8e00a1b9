package de.bravania.shared.service.manufacturer.ford.xfi;

/**
 * Auswertungsart der Ford-XFI-Schnittstelle; übertragen wird der Name.
 */
public enum EvaluationType
{
	BASIC,
	MOCK,
	PHASE1,
	PHASE2
}
