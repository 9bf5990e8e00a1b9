/*
 * Mutable data holder for the vehicle the DMS hands to the DAT3 interface. It has plain getters
 * and setters for identification and technical fields, plus four equipment lists. The lists are
 * final and start empty, and their getters return the live lists, so callers fill them by adding
 * to the returned list; there is no setter for them. Every scalar field stays null until it is
 * set.
 */
package de.bravania.client.dms.tools.dat3;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fahrzeugdaten, die das DMS an die DAT3 Schnittstelle übergibt, samt Ausstattungslisten.
 */
public class VehicleBean
{
	/**
	 * Eine Ausstattung des Fahrzeugs mit Nummer und Bezeichnung
	 */
	public static class Ausstattung
	{
		/**
		 * Nothing in this class checks that equipment numbers are unique, so one list may hold the
		 * same id twice.
		 */
		private final int id;
		private final String bezeichnung;

		public Ausstattung(int id, String bezeichnung)
		{
			this.id = id;
			this.bezeichnung = bezeichnung;
		}

		public int getId()
		{
			return id;
		}

		public String getBezeichnung()
		{
			return bezeichnung;
		}
	}
	private String hersteller;
	private String typ;
	private String version;
	private String kennzeichen;
	private String vin;
	private String kba;
	private String datEuropaCode;
	private String datContainer;
	/**
	 * These are boxed, so an unset value is null rather than 0; callers that unbox them must check
	 * for null first, or they get a NullPointerException.
	 */
	private Integer hubraum;
	private Integer kw;
	private Integer tachostand;
	private Integer datBauzeit;
	/**
	 * The Date object is stored and returned as the same reference, so changing it outside the
	 * bean also changes the value held here.
	 */
	private Date erstzulassung;
	private final List<Ausstattung> serienausstattungen = new ArrayList<>();
	/**
	 * This list is kept apart from serienausstattungen; nothing in this class moves entries
	 * between the two lists or keeps them disjoint.
	 */
	private final List<Ausstattung> serienausstattungenDeselektiert = new ArrayList<>();
	private final List<Ausstattung> sonderausstattungen = new ArrayList<>();
	private final List<Ausstattung> zusatzausstattungen = new ArrayList<>();

	public String getHersteller()
	{
		return hersteller;
	}

	public void setHersteller(String hersteller)
	{
		this.hersteller = hersteller;
	}

	public String getTyp()
	{
		return typ;
	}

	public void setTyp(String typ)
	{
		this.typ = typ;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getKennzeichen()
	{
		return kennzeichen;
	}

	public void setKennzeichen(String kennzeichen)
	{
		this.kennzeichen = kennzeichen;
	}

	public String getVin()
	{
		return vin;
	}

	public void setVin(String vin)
	{
		this.vin = vin;
	}

	public String getKba()
	{
		return kba;
	}

	public void setKba(String kba)
	{
		this.kba = kba;
	}

	public String getDatEuropaCode()
	{
		return datEuropaCode;
	}

	public void setDatEuropaCode(String datEuropaCode)
	{
		this.datEuropaCode = datEuropaCode;
	}

	public String getDatContainer()
	{
		return datContainer;
	}

	public void setDatContainer(String datContainer)
	{
		this.datContainer = datContainer;
	}

	public Integer getHubraum()
	{
		return hubraum;
	}

	public void setHubraum(Integer hubraum)
	{
		this.hubraum = hubraum;
	}

	public Integer getKw()
	{
		return kw;
	}

	public void setKw(Integer kw)
	{
		this.kw = kw;
	}

	public Integer getTachostand()
	{
		return tachostand;
	}

	public void setTachostand(Integer tachostand)
	{
		this.tachostand = tachostand;
	}

	public Integer getDatBauzeit()
	{
		return datBauzeit;
	}

	public void setDatBauzeit(Integer datBauzeit)
	{
		this.datBauzeit = datBauzeit;
	}

	public Date getErstzulassung()
	{
		return erstzulassung;
	}

	public void setErstzulassung(Date erstzulassung)
	{
		this.erstzulassung = erstzulassung;
	}

	/**
	 * Returns the list itself, not a copy, so adding to it or clearing it changes the bean
	 * directly; the same holds for the other three list getters.
	 */
	public List<Ausstattung> getSerienausstattungen()
	{
		return serienausstattungen;
	}

	public List<Ausstattung> getSerienausstattungenDeselektiert()
	{
		return serienausstattungenDeselektiert;
	}

	public List<Ausstattung> getSonderausstattungen()
	{
		return sonderausstattungen;
	}

	public List<Ausstattung> getZusatzausstattungen()
	{
		return zusatzausstattungen;
	}
}
