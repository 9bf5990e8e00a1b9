/*
 * Handles the generic "showInterfaceDialog" call. It validates the request's interface-params,
 * fahrzeug and optional halter JSON, turns them into a VehicleBean and a Customer, and opens a
 * DAT3Pane on top of an optional native parent window. The outcome of the dialog becomes a JSON
 * response with a result, and for approvals also a responseType and a temp file name. The request,
 * any returned XML file and the response are each stored on the same file server, with
 * auto-deletion after the trace-keep days. Checked failures are rethrown as GenericException with
 * a matching ErrorCode.
 */
package de.bravania.client.dms.tools.dat3;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import de.renvofen.commons.FileUtils;
import de.renvofen.commons.JSONUtils;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.kfz3000.globals.Interface;
import de.bravania.client.Client;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.share.Utils;
import de.bravania.shared.basedata.Customer;
import de.bravania.shared.basedata.CustomerType;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAT3MessageReceiver implements GenericMessageReceiver
{
	private static final Logger LOG = LoggerFactory.getLogger(DAT3MessageReceiver.class);
	
	/**
	 * Group 1 takes four digits. An optional slash follows, then group 2, which is three digits or
	 * three uppercase letters; anything after that is ignored. Example: "0603abc12" becomes
	 * "0603ABC12" after uppercasing and is stored as "0603/ABC".
	 */
	private static Pattern kbaFormat = Pattern.compile("([0-9]{4})/?([0-9]{3}|[A-Z]{3}).*");
	/**
	 * The value must be exactly 17 digits or uppercase letters. It is checked only after trim and
	 * toUpperCase, so " wdb1234567890abcd " passes.
	 */
	private static Pattern vinFormat = Pattern.compile("[0-9A-Z]{17}");
	
	
	/** Die Client-Instanz */
	private Client client;
	
	public DAT3MessageReceiver(Client client)
	{
		this.client = client;
	}
	
	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException 
	{
		// Any other method name ends in NO_SUCH_METHOD.
		if ("showInterfaceDialog".equals(request.getMethod()))
		{
			DatabaseFileServer fileServer = this.client.getDatabaseEngine().getFileServer("M104");
			
			// The request is stored as a trace first, so it is kept even when the checks below
			// reject it.
			try
			{
				// Zunächst speichern wir einmal den ursprünglichen Request als
				// Tracedatei ab
				fileServer.createDatabaseFileBuilder()
					.from(request.toString())
					.setName("request.json")
					.setMediaType("text/json")
					.autoDeleteIn(Duration.ofDays(fileServer.getTracefilesKeepDays()))
					.setCompanyCode(dmsSession.getLoginSession().getMitarbeiter().getCompanyCode())
					.withMetadata(fileServer.createMetadataBuilder()
						.setDirection(Metadata.Direction.Local)
						.isTraceFile()
						.isArchiveFile()
						.setInterface(Interface.ID0426)
						.build())
					.build();
				
				JSONObject params = request.getParams();
				
				// The interface-params and fahrzeug keys are both required; halter is optional.
				if (!params.has("interface-params"))
				{
					LOG.error("Kein interface-params angegeben");
					throw new GenericException(ErrorCode.PARAMETER_MISSING, "interface-params");
				}
				
				if (!params.has("fahrzeug"))
				{
					LOG.error("Kein fahrzeug angegeben");
					throw new GenericException(ErrorCode.PARAMETER_MISSING, "fahrzeug");
				}
				
				JSONObject interfaceParams = params.getJSONObject("interface-params");
				JSONObject fahrzeug = params.getJSONObject("fahrzeug");
				JSONObject halter = null;
				
				// isNull is true both for a missing key and for an explicit JSON null, so either
				// one leaves halter null.
				if (!params.isNull("halter"))
				{
					// Wir haben optional auch einen Halter
					halter = params.getJSONObject("halter");
				}
				
				if (!interfaceParams.has("origin"))
				{
					LOG.error("Kein interface-params/origin angegeben");
					throw new GenericException(ErrorCode.PARAMETER_MISSING, "interface-params/origin");
				}
				
				if (!interfaceParams.has("provider"))
				{
					LOG.error("Kein interface-params/provider angegeben");
					throw new GenericException(ErrorCode.PARAMETER_MISSING, "interface-params/provider");
				}
				
				if (!interfaceParams.has("customerNumber"))
				{
					LOG.error("Kein interface-params/customerNumber angegeben");
					throw new GenericException(ErrorCode.PARAMETER_MISSING, "interface-params/customerNumber");
				}
				
				String origin = interfaceParams.getString("origin");
				// An origin that is not a CallOrigin constant makes valueOf throw
				// IllegalArgumentException. None of the catch clauses below handle it.
				DAT3Pane.CallOrigin callOrigin = DAT3Pane.CallOrigin.valueOf(origin);
				int provider = interfaceParams.getInt("provider");
				String customerNumber = interfaceParams.getString("customerNumber");
				
				// Any provider other than 1 is refused before anything else is built.
				if (provider != 1)
				{
					throw new GenericException(ErrorCode.UNSPECIFIED, "Derzeit wird nur der Provider '1' unterstützt");
				}
				
				VehicleBean vehicle = new VehicleBean();
				vehicle.setHersteller(JSONUtils.getStringOrNull(fahrzeug, "hersteller"));
				vehicle.setTyp(JSONUtils.getStringOrNull(fahrzeug, "typ-bezeichnung"));
				vehicle.setVersion(JSONUtils.getStringOrNull(fahrzeug, "version"));
				vehicle.setKennzeichen(JSONUtils.getStringOrNull(fahrzeug, "kennzeichen"));
				vehicle.setHubraum(JSONUtils.getIntOrNull(fahrzeug, "hubraum"));
				vehicle.setKw(JSONUtils.getIntOrNull(fahrzeug, "kilowatt"));
				vehicle.setTachostand(JSONUtils.getIntOrNull(fahrzeug, "tachostand"));
				vehicle.setDatBauzeit(JSONUtils.getIntegerOrNull(fahrzeug, "dat-bauzeit"));
				
				String vin = JSONUtils.getStringOrNull(fahrzeug, "fahrgestellnummer");
				String kba = JSONUtils.getStringOrNull(fahrzeug, "kba-nummer");
				String erstzulasseung = JSONUtils.getStringOrNull(fahrzeug, "erstzulassung");
				String europacode = JSONUtils.getStringOrNull(fahrzeug, "dat-europa-code");
				String datContainer = JSONUtils.getStringOrNull(fahrzeug, "dat-container");
				
				// An invalid VIN is only logged and left unset; it does not fail the request.
				if (vin != null)
				{
					// Die VIN wird uppercase gemacht
					vin = vin.trim().toUpperCase();
					
					Matcher m = vinFormat.matcher(vin);
					if (m.matches())
					{
						vehicle.setVin(vin);
					}
					else
					{
						LOG.warn("Die VIN '" + vin + "' ist nicht gültig und wird ignoriert");
					}
				}
				
				// A KBA number that does not match is silently dropped. A match is normalised to
				// the form "dddd/xxx".
				if (kba != null)
				{
					kba = kba.toUpperCase();
					Matcher m = kbaFormat.matcher(kba);
					if (m.matches())
					{
						// RegEx-Formatierung fixen
						vehicle.setKba(m.group(1) + "/" + m.group(2));
					}
				}
				
				if (erstzulasseung != null)
				{
					// A ParseException from the date is mapped to PARAMETER_FORMAT_ERROR in the
					// catch below.
					vehicle.setErstzulassung(Utils.df_ddMMyyyyHHmmss.parse(erstzulasseung));
				}
				
				if (europacode != null)
				{
					// Unlike the VIN and the dat-container, a wrong-length Europa code rejects the
					// whole request.
					if (europacode.length() != 15)
					{
						throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "dat-europa-code ist nicht 15-stellig");
					}
					vehicle.setDatEuropaCode(europacode);
				}
				
				if (datContainer != null)
				{
					// A dat-container of any length other than 5 is logged and ignored.
					if (datContainer.length() == 5)
					{
						vehicle.setDatContainer(datContainer);
					}
					else
					{
						LOG.warn("Der dat-container ist nicht 5-stellig und wird ignoriert");
					}
				}
				
				// All four lists are optional and share one shape. Each element needs an int "id"
				// and a string "bezeichnung", or the JSON lookup throws.
				if (fahrzeug.has("ausstattungen"))
				{
					JSONObject ausstattungen = fahrzeug.getJSONObject("ausstattungen");
					
					if (ausstattungen.has("serienausstattungen"))
					{
						JSONArray array = ausstattungen.getJSONArray("serienausstattungen");
						for (int i=0; i<array.length(); i++)
						{
							JSONObject ausstattung = array.getJSONObject(i);
							vehicle.getSerienausstattungen().add(new VehicleBean.Ausstattung(ausstattung.getInt("id"), ausstattung.getString("bezeichnung")));
						}
					}
					
					if (ausstattungen.has("serienausstattungen-deselektiert"))
					{
						JSONArray array = ausstattungen.getJSONArray("serienausstattungen-deselektiert");
						for (int i=0; i<array.length(); i++)
						{
							JSONObject ausstattung = array.getJSONObject(i);
							vehicle.getSerienausstattungenDeselektiert().add(new VehicleBean.Ausstattung(ausstattung.getInt("id"), ausstattung.getString("bezeichnung")));
						}
					}
					
					if (ausstattungen.has("sonderausstattungen"))
					{
						JSONArray array = ausstattungen.getJSONArray("sonderausstattungen");
						for (int i=0; i<array.length(); i++)
						{
							JSONObject ausstattung = array.getJSONObject(i);
							vehicle.getSonderausstattungen().add(new VehicleBean.Ausstattung(ausstattung.getInt("id"), ausstattung.getString("bezeichnung")));
						}
					}
					
					if (ausstattungen.has("zusatzausstattungen"))
					{
						JSONArray array = ausstattungen.getJSONArray("zusatzausstattungen");
						for (int i=0; i<array.length(); i++)
						{
							JSONObject ausstattung = array.getJSONObject(i);
							vehicle.getZusatzausstattungen().add(new VehicleBean.Ausstattung(ausstattung.getInt("id"), ausstattung.getString("bezeichnung")));
						}
					}
				}

				// Wenn wir einen Halter haben, so wird er in ein Customer-Objekt
				// umgewandelt
				Customer customer = null;
				// A halter, if present, must have a kundentyp of exactly "G" or "P". The match is
				// case-sensitive, so "g" is rejected with PARAMETER_FORMAT_ERROR.
				if (halter != null)
				{
					customer = new Customer();
					
					String kundentyp = JSONUtils.getStringOrNull(halter, "kundentyp");
					if (kundentyp == null)
					{
						LOG.error("Kein Kundentyp angegeben");
						throw new GenericException(ErrorCode.PARAMETER_MISSING, "halter/kundentyp");
					}
					
					switch (kundentyp)
					{
						case "G":
							customer.setCustomerType(CustomerType.GESCHAEFT);
							break;
								
						case "P":
							customer.setCustomerType(CustomerType.PRIVAT);
							break;
								
						default:
							LOG.error("Kundentyp unbekannt: " + halter.getString("kundentyp"));
							throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "halter/kundentyp");
					}
					
					customer.setSalutation(JSONUtils.getStringOrNull(halter, "anrede"));
					customer.setName(
							JSONUtils.getStringOrNull(halter, "name1"), 
							JSONUtils.getStringOrNull(halter, "name2"));
					customer.setStreet(JSONUtils.getStringOrNull(halter, "strasse"));
					customer.setStreetNumber(JSONUtils.getStringOrNull(halter, "hausnummer"));
					customer.setZipCode(JSONUtils.getStringOrNull(halter, "plz"));
					customer.setCity(JSONUtils.getStringOrNull(halter, "ort"));
					customer.setCustomerNumber(JSONUtils.getStringOrNull(halter, "kundennummer"));
					customer.setTaxNumber(JSONUtils.getStringOrNull(halter, "steueridentnummer"));
				}
				
				DAT3Pane pane = new DAT3Pane(this.client, dmsSession.getLoginSession(), customerNumber, callOrigin);

				/*
				 * Der hwnd-Header kommt als Hexzahl mit Präfix "0x" und
				 * wird in ein HWND umgewandelt
				 */
				WinDef.HWND handleParent = null;
				// The first two characters are dropped and the rest is read as unsigned hex. For
				// example, "0x1A2B" gives 6699, and values above Long.MAX_VALUE are accepted too.
				// Without the header the dialog gets a null parent.
				if (request.getExtraHeader("hwnd") != null)
				{
					handleParent = new WinDef.HWND(new Pointer(Long.parseUnsignedLong(request.getExtraHeader("hwnd").substring(2), 16)));
				}
				
				// showDialog returns once the user has finished; its return type selects one of
				// the branches below.
				DAT3Return result = pane.showDialog(vehicle, customer, handleParent);
				
				JSONObject response = new JSONObject();
				
				if (result.getReturnType() == DAT3Return.ReturnType.CANCELLED)
				{
					response.put("result", "cancelled");
				}
				/*
				 * Der Vorgang wird bei der Gegenseite asynchron verarbeitet.
				 */
				else if (result.getReturnType() == DAT3Return.ReturnType.ASYNCHRONOUS)
				{
					response.put("result", "asynchronous");
				}
				else if (result.getReturnType() == DAT3Return.ReturnType.APPROVED_CONTRACT)
				{
					// For a contract, responseType comes from the result; the identification
					// branch below uses the fixed value "Identifikation".
					response.put("result", "approved");
					response.put("responseType", result.getContractType());
					
					File resultFile = result.getFile();
					
					// The file is archived from its original location first and only then moved,
					// because the builder reads it from resultFile.
					if (resultFile != null && resultFile.exists())
					{
						fileServer.createDatabaseFileBuilder()
							.from(resultFile)
							.setName("result.xml")
							.setMediaType("text/xml")
							.autoDeleteIn(Duration.ofDays(fileServer.getTracefilesKeepDays()))
							.setCompanyCode(dmsSession.getLoginSession().getMitarbeiter().getCompanyCode())
							.withMetadata(fileServer.createMetadataBuilder()
								.setDirection(Metadata.Direction.Local)
								.withDescription("Rückgabedatei an das DMS nach der Verarbeitung der DAT3-Schnittstelle")
								.isArchiveFile()
								.setInterface(Interface.ID0426)
								.build())
							.build();
						
						/*
						 * Wir verschieben die Rückmeldedatei in den tmp Ordner um 
						 * mit temporären Dateien arbeiten zu können
						 */
						File tmpFile = new File(this.client.getDMSEnvironment().getTmpPath(), resultFile.getName());
						FileUtils.move(resultFile, tmpFile);
						
						// Only the bare file name goes back. The caller has to resolve it against
						// the client's tmp path.
						response.put("responseFile", tmpFile.getName());
						LOG.debug("Rückmeldedatei: " + tmpFile.getAbsolutePath());
					}
					else
					{
						// The result still reads "approved", but there is no responseFile key.
						LOG.error("Es gab keine Rückgabedatei!");
					}
				}
				else if (result.getReturnType() == DAT3Return.ReturnType.APPROVED_IDENTIFICATION)
				{
					response.put("result", "approved");
					response.put("responseType", "Identifikation");
					
					File resultFile = result.getFile();
					
					if (resultFile != null && resultFile.exists())
					{
						fileServer.createDatabaseFileBuilder()
							.from(resultFile)
							.setName("result.xml")
							.setMediaType("text/xml")
							.autoDeleteIn(Duration.ofDays(fileServer.getTracefilesKeepDays()))
							.setCompanyCode(dmsSession.getLoginSession().getMitarbeiter().getCompanyCode())
							.withMetadata(fileServer.createMetadataBuilder()
								.setDirection(Metadata.Direction.Local)
								.withDescription("Rückgabedatei an das DMS nach der Verarbeitung der DAT3-Schnittstelle")
								.isArchiveFile()
								.setInterface(Interface.ID0426)
								.build())
							.build();
						
						/*
						 * Wir verschieben die Rückmeldedatei in den tmp Ordner um 
						 * mit temporären Dateien arbeiten zu können
						 */
						File tmpFile = new File(this.client.getDMSEnvironment().getTmpPath(), resultFile.getName());
						FileUtils.move(resultFile, tmpFile);
						
						response.put("responseFile", tmpFile.getName());
					}
					else
					{
						LOG.error("Es gab keine Rückgabedatei!");
					}
				}
				else
				{
					// Any return type not handled above is reported as "unknown" rather than as an
					// error.
					response.put("result", "unknown");
				}
				
				GenericResponse genericResponse = new GenericResponse(response);
				
				// Die Antwort wird ebenfalls als Tracedatei abgespeichert
				fileServer.createDatabaseFileBuilder()
					.from(genericResponse.toString())
					.setName("response.json")
					.setMediaType("text/json")
					.autoDeleteIn(Duration.ofDays(fileServer.getTracefilesKeepDays()))
					.setCompanyCode(dmsSession.getLoginSession().getMitarbeiter().getCompanyCode())
					.withMetadata(fileServer.createMetadataBuilder()
						.setDirection(Metadata.Direction.Local)
						.isTraceFile()
						.isArchiveFile()
						.setInterface(Interface.ID0426)
						.build())
					.build();
				
				return genericResponse;
			}
			catch (DAT3Exception e)
			{
				// Dialog, file and database failures each become a GenericException. Only the date
				// ParseException is classed as a format error.
				throw new GenericException(ErrorCode.UNSPECIFIED, e);
			}
			catch (IOException e) 
			{
				throw new GenericException(ErrorCode.UNSPECIFIED, e);
			}
			catch (ParseException e) 
			{
				throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e);
			}
			catch (DatabaseFileException e)
			{
				throw new GenericException("Fehler beim Speichern der Daten in der Datenbank", e);
			}
		}
		else
		{
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, request.getMethod());
		}
	}
}
