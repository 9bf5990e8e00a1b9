package de.bravania.client.dms.session.module.dialogs;

/**
 * Ergebnis des Formularauswahl-Dialogs. Die Auswahl selbst steht in den FormEntry-Objekten der
 * Anfrage.
 */
public class PrintFormResponse 
{
	/** true, wenn der Benutzer die Auswahl bestaetigt hat */
	private boolean approved = false;
	
	public boolean isApproved() 
	{
		return approved;
	}

	public void setApproved(boolean approved) 
	{
		this.approved = approved;
	}
}
