/*
 * Runs the DAT3 window of the client. The pane logs in to the DAT services, lists the repair and
 * valuation contracts of a chosen network for one vehicle, and lets the user create contracts,
 * identify the vehicle or import data. The constructor turns the caller's CallOrigin into flags
 * that decide which contract types are listed and which buttons exist. showDialog opens the window
 * from a worker thread and, when downloads or identification are allowed, blocks on syncObject
 * until the window is disposed. Every result-producing action writes a temporary XML file into
 * dat3Return before disposing the window, which wakes showDialog to return it. Per-network status
 * lists and status filters are cached in maps, and the filters are also kept in the config.
 */
package de.bravania.client.dms.tools.dat3;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ClaimAttributes;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractDetails;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractOverview;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractStatus;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.CreateOrUpdateContractResponse;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.NetworkType;
import _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n.CreateValuationNResponse;
import _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n.GetValuationNResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByKbaResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByVinResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.ReleaseRestriction;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.FieldString17;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.TechInfo;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.VINEquipment;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.ConstructionTimePeriod;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.GetVehicleDataResponse;
import _external.dat3.vehicleselectionservice.de.dat.vxs.Dossiers;

import com.sun.jna.platform.win32.WinDef;

import de.renvofen.commons.ReturnObject;
import de.renvofen.commons.config.Config;
import de.renvofen.commons.crypt.CrypterException;
import de.renvofen.commons.ui.JScrollPopupMenu;
import de.renvofen.jna.Modalizer;
import de.renvofen.jna.RECT;
import de.renvofen.jna.User32;
import de.kfz3000.globals.Interface;
import de.bravania.client.Client;
import de.bravania.client.dms.tools.dat3.DAT3Return.ReturnType;
import de.bravania.client.dms.tools.dat3.ui.DAT3Panel;
import de.bravania.client.dms.tools.dat3.ui.ErrorMessagePanel;
import de.bravania.client.dms.tools.dat3.ui.KBASelectionDialog;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.Environment;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.basedata.Customer;
import de.bravania.shared.basedata.CustomerType;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Components such as kennzeichen, contracts, statusBar and the buttons are inherited from
 * DAT3Panel. This class wires the behaviour, threading and service calls onto them.
 */
public class DAT3Pane extends DAT3Panel {
	
	/**
	 * Where in the DMS the pane was opened from. The constructor maps each value to the visibility
	 * and permission flags, and rejects vehiclePurchase with a DAT3Exception.
	 */
	public static enum CallOrigin {
		editVehicleBasedata, showVehicleBasedata, showSalesVehicleBasedata, newVehicle, newSalesVehicle, workshopOrder, editSalesVehicle, vehiclePurchase
	}

	private static final Logger LOG = LoggerFactory.getLogger(DAT3Panel.class);
	
	/**
	 * Static, so every pane in this JVM shares it. It is set after a successful login and cleared
	 * on logout, and initui prefers it over the encrypted copy in the config.
	 */
	private static String lastPassword = null;
	 
	private Client client;
	private LoginSession loginSession;
	private String datCustomerNumber;
	private Config config;
	/**
	 * Null until tryLogin succeeds. It is assigned only after the network list has been fetched,
	 * and the controls that use it are enabled only in the UI update posted after that.
	 */
	private DAT3Interface dat3;
	
	/**
	 * The result showDialog hands back. The import, local-import and identification actions set it
	 * right before they dispose the window; on cancel it stays null, and showDialog turns that
	 * into the cancelled or asynchronous result.
	 */
	private DAT3Return dat3Return;
	/**
	 * Monitor that showDialog waits on; the windowClosed listener notifies it, whichever action
	 * disposed the window.
	 */
	private Object syncObject = new Object();
	
	/**
	 * Decide which contract types reloadContractData requests: repair contracts for
	 * showCalculation, valuations for showValuation.
	 */
	private boolean showCalculation;
	private boolean showValuation;
	
	/**
	 * These flags only set the visibility of the add buttons; reset and initui both apply them
	 * again.
	 */
	private boolean allowCreateNewCalculation;
	private boolean allowCreateNewValuation;
	
	/**
	 * Set on the login thread once the network list has arrived. setVehicleBean reads it to decide
	 * whether the identification buttons may be enabled.
	 */
	private boolean loggedIn = false;
	
	/**
	 * Together with allowIdentification, this decides whether showDialog blocks for a result.
	 * allowDownload also decides whether the import buttons are shown.
	 */
	private boolean allowDownload;
	private boolean allowIdentification;
	
	/**
	 * The vehicle chosen by the last identification; this object is marshalled into the
	 * identification XML.
	 */
	private Vehicle identifiedVehicle = null;
	
	/**
	 * Backs the datNetzwerke combo box. reset replaces it with an empty model and tryLogin fills
	 * it with network names.
	 */
	private DefaultComboBoxModel<String> datNetworks;
	private ContractTableModel contractTableModel;
	
	private Customer customer;
	private VehicleBean vehicleBean;
	
	private CallOrigin dmsProgramOrigin;
	
	/**
	 * The dialog or frame created in showDialog; disposing it ends the wait there.
	 */
	private Window window;
	
	/**
	 * Raised while tryLogin refills the network list, so the intermediate selection changes don't
	 * run switchNetwork and a reload.
	 */
	private boolean ignoreNetworkSelectionEvents = false;
	
	/**
	 * Keyed by network name. The first reload of a network fills its possible contract statuses,
	 * which are then reused, including by the header filter menu.
	 */
	private Map<String, List<ContractStatus>> networkContractStatusCache = new HashMap<>();
	/**
	 * The same statuses indexed by status id, so a row's status id can be resolved to its status
	 * name.
	 */
	private Map<String, Map<Long, ContractStatus>> networkContractStatusPerIDMap = new HashMap<>();
	/**
	 * The user's status filter per network; a missing entry means unfiltered. applyStatusFilter
	 * keeps it in step with the config key "status-filter:" plus the network name.
	 */
	private Map<String, Set<Long>> networkContractStatusFilter = new HashMap<>();

	
	/**
	 * Konstruktor für die DAT3 Schnittstelle
	 * @param client 
	 * @param loginSession
	 * @param datCustomerNumber
	 * @param dmsProgramOrigin
	 */
	public DAT3Pane(Client client, LoginSession loginSession, String datCustomerNumber, CallOrigin dmsProgramOrigin) throws DAT3Exception{
		 super();
		 
		 // All four arguments are required; a null fails here, before any flag is set or any UI is
		 // touched.
		 Objects.requireNonNull(client);
		 Objects.requireNonNull(loginSession);
		 Objects.requireNonNull(datCustomerNumber);
		 Objects.requireNonNull(dmsProgramOrigin);
		 
		 this.client = client;
		 this.loginSession = loginSession;
		 this.datCustomerNumber = datCustomerNumber;
		 this.dmsProgramOrigin = dmsProgramOrigin;
		 
		 // Each supported case assigns all six flags. For example, workshopOrder lists only repair
		 // contracts, hides valuation creation and disables identification, yet showDialog still
		 // blocks for a result because allowDownload is true.
		 switch (dmsProgramOrigin) {
		 	case editVehicleBasedata:
		 		// Fahrezugstammdaten anpassen
		 		// Freigabe erhalten hat: Kalkulationserstellung, Bewertungserstellung, Kalkulationsimport, Bewertungsimport
		 		showCalculation = true;
		 		showValuation = true;
		 		allowCreateNewCalculation = true;
		 		allowCreateNewValuation = true;
		 		allowDownload = true;
		 		allowIdentification = true;
		 		break;
		 		
		 	case editSalesVehicle:
		 		// Verkaufsfahrzeugstammdaten anpassen
		 		// Freigabe erhalten hat: Kalkulationserstellung, Bewertungserstellung, Kalkulationsimport, Bewertungsimport
		 		showCalculation = true;
		 		showValuation = true;
		 		allowCreateNewCalculation = true;
		 		allowCreateNewValuation = true;
		 		allowDownload = true;
		 		allowIdentification = true;
		 		break;
		 		
		 	case newVehicle:
		 		// neues Fahrzeug anlegen
		 		// Freigabe erhalten hat:  Identifikation, Import Vorgang (Anlage ohne dat3 Vorgang)
		 		showCalculation = false;
		 		showValuation = true;
		 		allowCreateNewCalculation = false;
		 		allowCreateNewValuation = false;
				allowDownload = true; 
		 		allowIdentification = true;
		 		break;
		 
		 	// Both show modes leave allowDownload and allowIdentification false, which makes
		 	// showDialog return at once with the asynchronous result instead of waiting.
		 	case showVehicleBasedata:
		 		// Anzeigemodus für Fahrzeugstammdaten
		 		// Freigabe erhalten hat: Kalkulationserstellung, Bewertungserstellung
		 		showCalculation = true;
		 		showValuation = true;
		 		allowCreateNewCalculation = true;
		 		allowCreateNewValuation = true;
		 		allowDownload = false;
		 		allowIdentification = false;
		 		break;
	 			
		 	case showSalesVehicleBasedata:
		 		// Anzeigemodus für Verkaufsfahrzeugstammdaten
		 		// Freigabe erhalten hat: Kalkulationserstellung, Bewertungserstellung
		 		showCalculation = true;
		 		showValuation = true;
		 		allowCreateNewCalculation = true;
		 		allowCreateNewValuation = true;
		 		allowDownload = false;
		 		allowIdentification = false;
		 		break;
				
		 	case newSalesVehicle:
		 		// neues Verkaufsfahrzeug anlegen
		 		// Freigabe erhalten hat: Identifikation, Import Vorgang
		 		showCalculation = false;
		 		showValuation = true;
		 		allowCreateNewCalculation = false;
		 		allowCreateNewValuation = false;
				allowDownload = true; 
		 		allowIdentification = true;
		 		break;
		 	
		 	case workshopOrder:
		 		// Werkstattauftrag
		 		// Freigabe erhalten hat: Kalkulationserstellung, Kalkulationsimport
		 		showCalculation = true;
		 		showValuation = false;
		 		allowCreateNewCalculation = true;
		 		allowCreateNewValuation = false;
		 		allowDownload = true; 
		 		allowIdentification = false;
		 		break;
		 		
    		// Present in the enum but refused here, so the caller gets a DAT3Exception before any
    		// window exists.
    		case vehiclePurchase:
    			throw new DAT3Exception("Nicht implementierte Funktion");

		 	default:
		 		throw new DAT3Exception("Unbekannte Quelle des Aufrufs: "+dmsProgramOrigin);
		 }    			
			
		 // initui reads this config and the flags set above, so both must be in place before it
		 // runs.
		 this.config = loginSession.getConfig(Interface.ID0426);

		 initui();
	}
	
	/**
	 * Zeigt den DAT3 Dialog für die angegeben Fahrdaten an
	 * 
	 * @param vehicle
	 * @param customer
	 * @param nativeParent
	 * @return
	 * @throws DAT3Exception
	 */
	public DAT3Return showDialog(VehicleBean vehicle, Customer customer, WinDef.HWND nativeParent) throws DAT3Exception {
		// showDialog waits on syncObject until the window closes. Window events, including
		// windowClosed that ends the wait, arrive on the event thread, so the wait can't run
		// there.
		if (SwingUtilities.isEventDispatchThread()) {
			throw new DAT3Exception("Diese Methode muss über einen eigenen Thread aufgerufen werden");
		}
		
		// Both setters write into labels, so they run before the window is built and shown.
		setVehicleBean(vehicle);
		setCustomer(customer);
		
		// With a native parent, the pane sits in a modeless dialog that Modalizer later makes
		// pseudo-modal over that parent. Without one, it gets a free-standing frame.
		if (nativeParent != null) {
			StandardDialog dialog = new StandardDialog();
			dialog.setModalityType(Dialog.ModalityType.MODELESS);
			
			// Closing the window does nothing by itself. The listener below routes it to
			// cancelButtonClicked, which disposes the window.
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			
			dialog.setTitle("DAT3 Schnittstelle");
			dialog.setHeaderTitle("DAT3 Schnittstelle");
			dialog.setMainComponent(this);
			// Escape is tied to the cancel button, which ends the dialog without a result.
			UIUtils.installEscapeOperation(dialog, cancelButton);
			
			this.window = dialog;
		} else {
			StandardFrame frame = new StandardFrame();
			
			frame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			
			frame.setTitle("DAT3 Schnittstelle");
			frame.setHeaderTitle("DAT3 Schnittstelle");
			frame.setMainComponent(this);
			UIUtils.installEscapeOperation(frame, cancelButton);
			
			this.window = frame;
		}
		
		// windowClosing turns a title-bar close into a cancel. windowClosed wakes the thread
		// waiting further down in showDialog after any dispose.
		this.window.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				cancelButtonClicked();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				synchronized(syncObject) {
					syncObject.notifyAll();
				}
			}
			
		});
				
		// Fixed start size of 1000 by 650 pixels, applied before centering.
		this.window.setSize(1000, 650);
		if (nativeParent != null) {
			// Reads the native parent's screen rectangle through User32. For example, left 100,
			// top 50, right 1300 and bottom 850 give a 1200 by 800 area at (100, 50) to center
			// over. If the call fails, the window is centered on the screen instead.
			RECT rect = new RECT();  
			WinDef.BOOL result = User32.INSTANCE.GetWindowRect(nativeParent, rect);  
			if (result.booleanValue()) {
				Dimension dimParent = new Dimension(rect.right.intValue() - rect.left.intValue(), rect.bottom.intValue() - rect.top.intValue());
				Point pointParent = new Point(rect.left.intValue(), rect.top.intValue());
				Rectangle rectParent = new Rectangle(pointParent, dimParent);
				UIUtils.centerOverRectClamped(this.window, rectParent);
			} else {
				this.window.setLocationRelativeTo(null);
			}
		} else {
			this.window.setLocationRelativeTo(null);
		}
		this.window.setVisible(true);
				
		if (nativeParent != null) {
			// The cast holds because a non-null native parent always led to a StandardDialog
			// above.
			Modalizer.makePseudoModal((StandardDialog) this.window, nativeParent);
		} else {
			// Fenster nach vorne bringen
			if (!UIUtils.bringToFrontNative(this.window)) {
				LOG.warn("Konnte das DAT3-Fenster nicht in den Vordergrund bringen");
			}
		}
		
		// Auto-Einlog
		if (Utils.ensureNotEmpty(this.getDATCustomerName(), new String(password.getPassword()))) {
			// Auto-login only when both user name and password are filled. tryLogin works in the
			// background, so this method goes on at once. Only once the window is built: the
			// login's status bar changes the pane on the event thread.
			tryLogin();
		}
		
		// Only origins that can produce a result wait here; the two show modes fall straight
		// through.
		if (allowDownload || allowIdentification) {
			
			// Wir warten synchron, bis entweder eine Selektion vorgenommen wurde, oder das Fenster geschlossen wurde
			synchronized(syncObject) {
				try {
					// An interrupt is only logged. With no dat3Return set, it is then reported to
					// the caller as a cancellation. A window disposed before this point needs no wait.
					while (this.window.isDisplayable()) {
						syncObject.wait();
					}
				} catch (InterruptedException e) {
					LOG.error(e.getLocalizedMessage(), e);
				}
			}
		}
		// No action stored a result. Show modes report an asynchronous return; all other origins
		// report a cancellation, which also covers an interrupted wait.
		if (dat3Return == null) {
			if (!allowDownload && !allowIdentification) {
				// asynchrone Ruckgabe
				return DAT3Return.asynchronReturn;

			} else {
				// Wir wurden abgebrochen
				return DAT3Return.cancelledReturn;
			}
		}
		return dat3Return;
	}
	
	/**
	 * Übernimmt die Fahrzeugdaten in die Anzeige
	 * 
	 * @param vehicle
	 */
	private void setVehicleBean(VehicleBean vehicle) {
		this.vehicleBean = vehicle;
		
		// HTML placeholder, shown in italics, for any value the vehicle doesn't provide.
		String unbekannt = "<html><body><i>unbekannt</i></body></html>";
		if(vehicle != null) {
			
			// Utils.getStringOrDefault falls back to the placeholder for each field.
			this.kennzeichen.setText(Utils.getStringOrDefault(vehicle.getKennzeichen(), unbekannt));
			this.kba.setText(Utils.getStringOrDefault(vehicle.getKba(), unbekannt));
			this.vin.setText(Utils.getStringOrDefault(vehicle.getVin(), unbekannt));
			this.datECode.setText(Utils.getStringOrDefault(vehicle.getDatEuropaCode(), unbekannt));
			
			// An identification button is enabled only when its value exists and the pane is
			// logged in, and disabled when the value is null. While logged out, a present value
			// leaves the button as it was.
			if (vehicle.getVin() != null) {
				if (loggedIn) {
					this.vinIdentificationButton.setEnabled(true);
				}
			} else { 
				this.vinIdentificationButton.setEnabled(false);
			}
			
			if (vehicle.getKba() != null) {
				if (loggedIn) {
					this.kbaIdentificationButton.setEnabled(true);
				}
			} else {
				this.kbaIdentificationButton.setEnabled(false);
			}
			
			// Builds the display name. Manufacturer "VW" with type "Golf" gives "VW Golf"; no
			// manufacturer with type "Golf" gives "unbekannt / Golf"; with neither, the
			// placeholder stays.
			String fahrzeugName = unbekannt;
			if (vehicle.getHersteller() != null && !"".equals(vehicle.getHersteller())) {
				fahrzeugName = vehicle.getHersteller();
				if (vehicle.getTyp() != null && !"".equals(vehicle.getTyp())) {
					fahrzeugName = fahrzeugName + " " + vehicle.getTyp();
				}
			} else {
				if (vehicle.getTyp() != null && !"".equals(vehicle.getTyp())) {
					fahrzeugName = "unbekannt / "+vehicle.getTyp();
				}
			}
			this.fahrzeug.setText(fahrzeugName);
		} else {
			// Without a vehicle, every label shows the placeholder; the identification buttons are
			// not touched in this branch.
			this.kennzeichen.setText(unbekannt);
			this.vin.setText(unbekannt);
			this.kba.setText(unbekannt);
			this.fahrzeug.setText(unbekannt);
			this.datECode.setText(unbekannt);
		}
	}
	
	/**
	 * Übernimmt den Kundennamen in die Anzeige
	 * 
	 * @param customer
	 */
	private void setCustomer(Customer customer) {
		this.customer = customer;
		if (customer != null) {
			// Private customers show their name. First "A" and last "B" give "A B"; only "B" gives
			// "B"; neither gives "-". With only a first name the text keeps a trailing space, e.g.
			// "A ".
			if (customer.getCustomerType() == CustomerType.PRIVAT) {
				String vorname = customer.getFirstName() != null ? customer.getFirstName() : "";
				String nachname = customer.getLastName() != null ? customer.getLastName() : "";
				if("".equals(vorname) && "".equals(nachname)) {
					this.kundenname.setText("-");
				} else if("".equals(vorname)) {
					this.kundenname.setText(nachname);
				} else {
					this.kundenname.setText(vorname+" "+nachname);
				}
			} else {
				// Any other customer type shows the company name, or "-" when it is null.
				this.kundenname.setText(customer.getCompanyName() != null ? customer.getCompanyName() : "-");
			}
		} else {
			this.kundenname.setText("-");
		}
	}

	/**
	 * Initialisiert die Oberfläche für die DAT3 Ansicht
	 */
	private void initui() {
		// reset must run first. It builds the network and table models that the listeners and
		// column settings below use, and it clears the save-password box before the config value
		// is applied.
		this.reset();
    	   	
    	// Interne Administratoren erhalten ein Textfeld für die DAT-KDNR
    	if(this.loginSession.getUser().isInternalAdmin()) {
    		((CardLayout) this.datKDNRCardLayoutPanel.getLayout()).show(this.datKDNRCardLayoutPanel, "textfield");
    	} else {
    		((CardLayout) this.datKDNRCardLayoutPanel.getLayout()).show(this.datKDNRCardLayoutPanel, "label");
    	}
    	
	    // Only the edit and new origins retitle the import button; other origins keep its default
	    // text.
	    if (this.dmsProgramOrigin == CallOrigin.editVehicleBasedata || this.dmsProgramOrigin == CallOrigin.editSalesVehicle) {
	    	this.importButton.setText("Stammdaten mit bestehendem Vorgang aktualisieren");
	    	this.importButton.setToolTipText("Veranlasst die Aktualisierung der Fahrzeugstammdaten mit dem selektierten Vorgang aus der Liste");
	    } else if (this.dmsProgramOrigin == CallOrigin.newVehicle || this.dmsProgramOrigin == CallOrigin.newSalesVehicle) {
	    	this.importButton.setText("Fahrzeug mit bestehendem Vorgang anlegen");
	    	this.importButton.setToolTipText("Veranlasst die Anlage des Fahrzeugs mit dem selektierten Vorgang aus der Liste");
	    }
		     
	    // The label and the admin text field both start with the number passed to the constructor.
	    // getDATCustomerNumber later reads whichever of them the user's role shows.
	    this.datKDNRLabel.setText(this.datCustomerNumber);
	    this.datKDNRTextField.setText(this.datCustomerNumber);
	    
	    // The username of the last login attempt, which tryLogin persists.
	    this.username.setText(this.config.getString("auth.username", ""));
    	
	    // Prüft ob bereits ein Benutzername hinterlegt ist
	    if(this.getDATCustomerName().length() > 0) {
	    	// Prüft die Einstellungen in der Konfiguration
    		this.savePassword.setSelected(this.config.getBoolean("auth.password.save", Boolean.FALSE));
    		// A password from an earlier successful login in this JVM wins. Only without one is
    		// the encrypted config copy read, and only when saving was enabled.
    		if(lastPassword != null) {
    			this.password.setText(lastPassword);
    		}else if(this.savePassword.isSelected()) {
    			try {
    				// Decrypted with Environment.ENCRYPTION_PASSWORD, the same key tryLogin
    				// encrypts with. The bytes are turned back into text with the platform
    				// charset, matching getBytes there.
    				byte[] bytes = this.config.getByteArray("auth.password", Environment.ENCRYPTION_PASSWORD);
    				if(bytes != null) {
    					// Entschlüsselt das Passwort
        		    	this.password.setText(new String(bytes));
    				}
    			} catch (CrypterException e) {
    				LOG.error("Fehler beim entschlüsseln des Passworts aus der Konfiguration", e);
    			}
    		}	    		
	    }
	    
	    // Visibility is fixed for the pane's life; the enabled state is switched later by login
	    // and reload.
	    this.addCalulation.setVisible(this.allowCreateNewCalculation);
	    this.addValuation.setVisible(this.allowCreateNewValuation);
	    this.importButton.setVisible(this.allowDownload);
	    // Local file import is offered only for workshop orders that allow downloads.
	    this.localImportButton.setVisible(this.dmsProgramOrigin == CallOrigin.workshopOrder && this.allowDownload);
	    
	    // The identification buttons exist only for origins that allow identification; reset keeps
	    // them disabled until login.
	    if(allowIdentification) {
	    	this.vinIdentificationButton.setVisible(true);
	    	this.kbaIdentificationButton.setVisible(true);
	    	this.vinSelectionButton.setVisible(true);
	    } else {
	    	this.vinIdentificationButton.setVisible(false);
	    	this.kbaIdentificationButton.setVisible(false);
		   	this.vinSelectionButton.setVisible(false);
	    }

	   	// Listeners are added once here. reset only swaps models, so the listeners survive logout
	   	// and a new login.
	   	this.addCalulation.addActionListener(e-> addCalculationButtonClicked(e));
	   	this.addValuation.addActionListener(e-> addValuationButtonClicked(e));
	   	this.importButton.addActionListener(e-> importButtonClicked(e));
	   	this.localImportButton.addActionListener(e-> localImportButtonClicked(e)); 
	   	this.cancelButton.addActionListener(e-> cancelButtonClicked());
	   	// One toggle button: its text, set by reset and by tryLogin, decides between login and
	   	// logout.
	   	this.loginLogoutButton.addActionListener(e-> {
	   		if ("Login".equals(loginLogoutButton.getText())) {
	   			loginClicked();
	   		} else { 
	   			logoutClicked();
	   		}
	   	});
	   	this.contractsReload.addActionListener(e-> this.reloadContractData());
	   	this.vinIdentificationButton.addActionListener(e-> this.identVinStartClicked());
	   	this.kbaIdentificationButton.addActionListener(e-> this.identKbaStartClicked());
	   	// Removing the filter passes null, which applyStatusFilter treats as having no filter.
	   	this.filterDeleteButton.addActionListener(e -> applyStatusFilter(null));
	   	// Lets the user pick a vehicle interactively for the selected network. A returned DAT
	   	// E-code is resolved in the background and, on success, becomes an identification result;
	   	// a null code means the user gave up and nothing happens.
	   	this.vinSelectionButton.addActionListener(e2 -> {
    		  String datECode = VehicleIdentificationPane.showIdentificationPane(this, dat3, datNetworks.getSelectedItem().toString(), config);
    		  if (datECode != null) {
    			  this.startStatusBarStartIndenterminate("Laden der Fahrzeugdaten...");
    			  new Thread() {
    				  public void run() {
    					  try {
							// Loads the vehicle and its technical data by E-code on this worker
							// thread, since these are service calls.
							Vehicle vehicle = loadVehicleDataByDATECode(datECode);
	    					  setIdentifiedVehicle(vehicle);
	    					  endStatusBarWithSuccess();
	    					  
	    					  try {
	    						  File tmpFile;
	    						  // The identified vehicle is written as formatted XML to a temp
	    						  // file that is deleted on JVM exit; that file is the result's
	    						  // payload.
	    						  tmpFile = File.createTempFile("dat3", ".xml");
	    						  tmpFile.deleteOnExit();
	    						  Marshaller marshaller = dat3.getVehicleIdentificationJAXB().createMarshaller();
	    						  marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
	    						  marshaller.marshal(identifiedVehicle, tmpFile);
	    						  dat3Return = DAT3Return.CreateDAT3Return(ReturnType.APPROVED_IDENTIFICATION, null, tmpFile);
	    						  // Disposing ends the wait in showDialog, which then returns this
	    						  // result.
	    						  window.dispose();
	    					  } catch (JAXBException | IOException ex1) {
	    						  ExceptionHandler.showUnexpectedErrordialog(window, ex1);
	    					  } catch (DAT3Exception ex2) {
	    						  handleDAT3Exception(ex2);
	    					  }
							
    					  } catch (DAT3Exception e1) {
    						  handleDAT3Exception(e1);
    					  }
						
    				  }
    			  }.start();
    		  }
    	});
	   	// Ereignis für Speichern Password
	   	this.savePassword.addChangeListener(e -> savePasswordChanged());
	   	// Each user selection persists the network and reloads its contracts. tryLogin suppresses
	   	// the events raised while it refills the list.
	   	this.datNetzwerke.addActionListener(e -> {
	   		if (ignoreNetworkSelectionEvents) { 
	   			return;
	   		}
	   		
	   		switchNetwork(getSelectedNetworkType());
	   	});
	   	
	   	// Tabelle
	   	this.contracts.addMouseListener(new MouseAdapter() {
	   		@Override
			public void mouseClicked(MouseEvent e) {
				// A single left click adjusts the import button; a double click opens the contract
				// in the browser.
				mouseOnTableClicked(e);
			}
	   	});

	   	// Spaltenbreiten einstellen
	   	UIUtils.adjustFixedTableColumnWidth(contracts, 0, 110);
	   	UIUtils.adjustFixedTableColumnWidth(contracts, 1, 100);
	   	UIUtils.adjustFixedTableColumnWidth(contracts, 2, 100);
	   	UIUtils.adjustFixedTableColumnWidth(contracts, 3, 100);
	   	UIUtils.adjustFixedTableColumnWidth(contracts, 5, 130);
	   	UIUtils.adjustFixedTableColumnWidth(contracts, 6, 130);
	   	
	   	// Spaltenkopf für Filter
		this.contracts.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				mouseOnTableHeaderClicked(e);
			}
		});
	}
	
	/**
	 * Wechselt auf das ausgewählte Netzwerk
	 * 
	 * @param netzwerkname
	 */
	private void switchNetwork(String netzwerkname) {
		// Remembered so that tryLogin can reselect this network on the next login.
		config.setString("network", netzwerkname);
		// Restores the filter saved for this network, or clears it when none is stored.
		// applyStatusFilter writes it back to the config and queues a reload of its own.
		long[] filterArray = config.getLongArray("status-filter:"+netzwerkname);
		if (filterArray != null) {
			Set<Long> filterList = new HashSet<>();
			for (long value : filterArray) {
				filterList.add(value);
			}
			applyStatusFilter(filterList);
		} else {
			applyStatusFilter(null);
		}
		contractTableModel.fireTableStructureChanged();
		
		// Besides the reload that applyStatusFilter queued, a reload starts here directly.
		this.reloadContractData();
	}
	
	/**
	 * Verarbeitet ein durch den Benutzer ausgewähltes Fahrzeugobjekt
	 * 
	 * @param vehicle
	 */
	private void setIdentifiedVehicle(Vehicle vehicle) {
		this.identifiedVehicle = vehicle;
		// Works on the pane's bean, or on a fresh one when the pane was opened without vehicle
		// data. Either way, the bean is shown again at the end.
		VehicleBean vehicleBean = this.vehicleBean;
		if (vehicleBean == null) {
			vehicleBean = new VehicleBean(); 
		}
		
		String vin = null;
		if (vehicleBean != null) {
			vin = vehicleBean.getVin();
		} 
		// A VIN already in the bean overrides DAT's, both in the bean and in the DAT vehicle that
		// gets marshalled, so the caller's VIN is kept.
		if (Utils.ensureNotEmpty(vin)) {
			// Wir übernehmen die VIN aus den bestehenden Daten
			vehicleBean.setVin(vin);
			
			FieldString17 _vin = new FieldString17();
			_vin.setValue(vin);
			vehicle.setVehicleIdentNumber(_vin);
		}
		vehicleBean.setHersteller(vehicle.getManufacturerName().getValue());
		// The type is the base model and the sub model joined by a space.
		vehicleBean.setTyp(vehicle.getBaseModelName().getValue()+" "+vehicle.getSubModelName().getValue());
		// A single DAT KBA number is taken as is. With several, the bean's own KBA is looked up
		// first, and the user picks one only if it isn't listed.
		if (vehicle.getKbaNumbersN() != null && vehicle.getKbaNumbersN().getKbaNumber().size() > 0) {
			if (vehicle.getKbaNumbersN().getKbaNumber().size() == 1) {
				vehicleBean.setKba(vehicle.getKbaNumbersN().getKbaNumber().get(0));
			} else {
				// A case-insensitive match keeps the bean's KBA and returns early, leaving DAT's
				// list untouched. For example, DAT lists X1 and X2, the bean holds x2, and x2
				// stays.
				if (Utils.ensureNotEmpty(vehicleBean.getKba())) {
					String ourKBA = vehicleBean.getKba();
					for (String datKBA : vehicle.getKbaNumbersN().getKbaNumber()) {
						if (ourKBA.equalsIgnoreCase(datKBA)) {
							vehicleBean.setDatEuropaCode(vehicle.getDatECode().getValue());
							this.setVehicleBean(vehicleBean);
							this.importButton.setEnabled(true);
							return;
						}
					}
				}
				
				// Mehrere mögliche Kba-Nummern, Benutzer muss auswählen
				String kbaNumber = userSelectKBANumer(vehicle.getKbaNumbersN().getKbaNumber());
				vehicleBean.setKba(kbaNumber);
				// Trims the list so the marshalled vehicle carries only the chosen KBA. A skipped
				// choice leaves the list empty and the bean's KBA null.
				vehicle.getKbaNumbersN().getKbaNumber().clear();
				if (kbaNumber != null) {
					vehicle.getKbaNumbersN().getKbaNumber().add(kbaNumber);
				}
			}
		}
		vehicleBean.setDatEuropaCode(vehicle.getDatECode().getValue());
		this.setVehicleBean(vehicleBean);
		
		// A successful identification makes an import possible, so the import button is enabled
		// here.
		this.importButton.setEnabled(true);
	}
	
	/**
	 * Führt eine Fahrzeugabfrage mittels vorhandener KBA aus
	 */
	private void identKbaStartClicked() {
		// Requires a KBA of exactly 8 characters; null, shorter or longer values stop here with a
		// message.
		String kba = vehicleBean != null ? vehicleBean.getKba() : null;
		if (kba == null || kba.length() != 8) {
			UIUtils.showMessageDialog(this.window, "Die KBA-Nummer muss 8-Stellig sein", "Fehlerhafte KBA", 1);
			return;
		}

		// Unlike the VIN query, this runs on the calling event thread rather than on a new thread.
		try {
			this.startStatusBarStartIndenterminate("Fahrzeugidentifizierung...");
			GetVehicleIdentificationByKbaResponse.VXS identified = this.dat3.getVehicleIdentificationByKba(kba, ReleaseRestriction.REPAIR);
			Dossier dossier = null;
			// Zero dossiers produce an information message, not an error. Several let the user
			// choose, and a null choice aborts. Exactly one is taken directly.
			if (identified.getDossier().size() == 0) {
				this.endStatusBarWithSuccess();
				LOG.info("Die DAT lieferte keine Treffer zu KBA "+kba);
				UIUtils.showMessageDialog(this.window, "Die DAT lieferte keine Treffer zu dieser KBA-Nummer.\nBitte kontrollieren Sie die Nummer und versuchen Sie es erneut.", "Keine Ergebnisse", 2);
				return;
			} else if (identified.getDossier().size() > 1) {
				this.endStatusBarWithSuccess();
				dossier = VehicleSelectionPane.showSelectionPane(this, dat3, identified.getDossier());
				if (dossier == null) {
					return;
				}
			} else {
				dossier = identified.getDossier().get(0);
			}
			// The target-country check only warns. Any AV number other than the one compared here
			// shows a reimport notice, and identification then continues.
			VINEquipment vinEquipment = this.dat3.findTargetCountryInformation(dossier.getVehicle());
			if (vinEquipment != null && !vinEquipment.getAvNumberDat().getValue().equals("99954")) {
				String reimportCountry = this.dat3.getCountryFromAvNumberDat(vinEquipment);
				LOG.warn("Es handelt sich um einen Reimport aus "+reimportCountry+". Verwendete VIN: "+this.vehicleBean.getVin());
				UIUtils.showMessageDialog(this.window, "Bei diesem Fahrzeug handelt es sich um einen Reimport aus "+reimportCountry+".<br>"
						 + "Die Informationen die wir aus dieser Abfrage erhalten haben basieren auf dem deutschen Modell.<p>"
						 + "Bitte prüfen Sie die Fahrzeugdaten nach der Übernahme auf ihren Korrekten Inhalt!", "Reimport aus "+reimportCountry, 3);
			}
			Vehicle vehicle = dossier.getVehicle();
			// A vehicle without technical data gets it from the vehicle selection service before
			// it is stored.
			if (vehicle.getTechInfo() == null) {
				this.appendTechInfo(vehicle, null);
			}
			this.setIdentifiedVehicle(vehicle);
			this.endStatusBarWithSuccess();
			
			/* Wir geben direkt zurück */
			try {
				// Same result path as the other identifications: formatted XML in a temp file, an
				// APPROVED_IDENTIFICATION result, then dispose to release showDialog.
				File tmpFile = File.createTempFile("dat3", ".xml");
				tmpFile.deleteOnExit();
				Marshaller marshaller = this.dat3.getVehicleIdentificationJAXB().createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				marshaller.marshal(identifiedVehicle,  tmpFile);
				
				this.dat3Return = DAT3Return.CreateDAT3Return(ReturnType.APPROVED_IDENTIFICATION, null, tmpFile);
				this.window.dispose();
			} catch (JAXBException | IOException e1) {
				ExceptionHandler.showUnexpectedErrordialog(this.window, e1);
			} catch (DAT3Exception e1) {
				handleDAT3Exception(e1);
			}
			
		} catch (DAT3Exception e1) {
			handleDAT3Exception(e1);
		}
	}
	
	/**
	 * Führt eine Fahrzeugabfrage mittels vorhandener VIN aus
	 */
	private void identVinStartClicked() {
		String vin = vehicleBean != null ? vehicleBean.getVin() : null;
		// The VIN must have exactly 17 characters.
		if (vin == null || vin.length() != 17) {
			UIUtils.showMessageDialog(this.window, "Die Fahrgestellnummer muss 17-Stellig sein", "Fehlerhafte VIN", 1);
			return;
		}
		// The query may incur costs, so it runs only after confirmation, and only when the dialog
		// returns 1.
		int result = UIUtils.showConfirmDialog(this.window, "Hierdurch können kosten entstehen. Abfrage starten?", "Bitte bestätigen", "DAT VIN-Abfrage", 3, 3);
		if (result == 1) {
			// Runs on a new thread; UI changes go through the helpers that move themselves onto
			// the event thread.
			new Thread() {
				public void run() {
					try {
						startStatusBarStartIndenterminate("Fahrzeugidentifizierung...");
						GetVehicleIdentificationByVinResponse.VXS identified = dat3.getVehicleIdentificationByVin(vin, ReleaseRestriction.REPAIR);
						Dossier dossier = null;
						// Unlike the KBA query, zero hits are raised as a DAT3Exception and shown
						// as an error.
						if (identified.getDossier().size() == 0) {
							throw new DAT3Exception("Die DAT lieferte keine Treffer");
						} else if (identified.getDossier().size() > 1) {
							dossier = VehicleSelectionPane.showSelectionPane(DAT3Pane.this, dat3, identified.getDossier());
							// A cancelled selection ends the status bar and stops without a
							// result.
							if (dossier == null) {
								endStatusBarWithSuccess();
								return;
							}
						} else {
							dossier = identified.getDossier().get(0);
						}
						VINEquipment vinEquipment = dat3.findTargetCountryInformation(dossier.getVehicle());
						if (vinEquipment != null && !vinEquipment.getAvNumberDat().getValue().equals("99954")) {
							String reimportCountry = dat3.getCountryFromAvNumberDat(vinEquipment);
							LOG.warn("Es handelt sich um einen Reimport aus "+reimportCountry+". Verwendete VIN: "+vin);
							UIUtils.showMessageDialog(window, "Bei diesem Fahrzeug handelt es sich um einen Reimport aus "+reimportCountry+".<br>"
									 + "Die Informationen die wir aus dieser Abfrage erhalten haben basieren auf dem deutschen Modell.<p>"
									 + "Bitte prüfen Sie die Fahrzeugdaten nach der Übernahme auf ihren Korrekten Inhalt!", "Reimport aus "+reimportCountry, 3);
						}
						
						Vehicle vehicle = dossier.getVehicle();
						if (vehicle.getTechInfo() == null) {
							appendTechInfo(vehicle, null);
						}
						setIdentifiedVehicle(vehicle);
						endStatusBarWithSuccess();
						
						try {
							File tmpFile;
							tmpFile = File.createTempFile("dat3", ".xml");
							tmpFile.deleteOnExit();
							Marshaller marshaller = dat3.getVehicleIdentificationJAXB().createMarshaller();
							marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
							marshaller.marshal(identifiedVehicle, tmpFile);
							dat3Return = DAT3Return.CreateDAT3Return(ReturnType.APPROVED_IDENTIFICATION, null, tmpFile);
							window.dispose();
						} catch (JAXBException | IOException ex1) {
							ExceptionHandler.showUnexpectedErrordialog(window, ex1);
						} catch (DAT3Exception ex2) {
							handleDAT3Exception(ex2);
						}
						
					} catch (DAT3Exception e1) {
						handleDAT3Exception(e1);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Lässt den Benutzer eine der von der DAT gelieferten KBA-Nummern auswählen
	 * 
	 * @param datKBANumbers
	 * @return die gewählte KBA-Nummer oder null
	 */
	private String userSelectKBANumer(List<String> datKBANumbers) {
		// Asks the user to pick one of DAT's KBA numbers and returns the pick, or null.
		KBASelectionDialog dialog = new KBASelectionDialog(this.window);
		
		ReturnObject<String> selectedKBANumber = new ReturnObject<>();
		// The combo box lists DAT's numbers in the order given.
		DefaultComboBoxModel<String> kbaModel = new DefaultComboBoxModel<>(datKBANumbers.toArray(new String[0]));
		dialog.getKbaComboBox().setModel(kbaModel);
		
		UIUtils.installEscapeCloseOperation(dialog);
		
		// Skip closes the dialog without storing anything, so the method returns null.
		dialog.getSkipButton().addActionListener(e -> dialog.dispose());
		dialog.getOkButton().addActionListener(e -> {
			selectedKBANumber.setObject((String) dialog.getKbaComboBox().getSelectedItem());
			dialog.dispose();
		});
		
		
		dialog.pack();
		dialog.setLocationRelativeTo(this.window);
		dialog.setVisible(true);
		// Read after setVisible returns: the OK choice, or null after skip or escape.
		return selectedKBANumber.getObject();
	}

	/**
	 * Lädt die Vorgänge des ausgewählten Netzwerks neu
	 */
	private void reloadContractData() {
		// Always runs on the event thread; calls from worker threads are re-posted there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> reloadContractData());
			return;
		}
		
		// Clears the table and locks the controls until the new list arrives. Only the success
		// path re-enables them, so after a DAT3Exception they stay locked. The import button is
		// not re-enabled here; it waits for a row click or an identification.
		this.contractTableModel.setContractOverview(null);
		
		// Ab sofort lassen sich die Buttons nicht mehr bedienen
    	this.addCalulation.setEnabled(false);
    	this.addValuation.setEnabled(false);
    	this.importButton.setEnabled(false);
    	this.contractsReload.setEnabled(false);
    	this.contracts.setEnabled(false);
    	this.filterDeleteButton.setEnabled(false);
    	this.localImportButton.setEnabled(false);
    	
    	// With no network selected, nothing is loaded and the controls stay locked.
    	if(this.datNetzwerke.getSelectedItem() != null) {
    		
	    	final String networkType = this.getSelectedNetworkType();
	    	
	    	this.startStatusBarStartIndenterminate("Abfrage offener Vorgänge ...");
	    	
	    	new Thread() {
				public void run() {
					try {
						// A network's possible statuses are fetched on its first load and then
						// read from the cache, together with their id lookup map.
						List<ContractStatus> possibleNetworkStatus = networkContractStatusCache.get(networkType);
						if (possibleNetworkStatus == null) {
							possibleNetworkStatus = dat3.getPossibleNetworkStatuses(networkType);
							networkContractStatusCache.put(networkType, possibleNetworkStatus);

							Map<Long, ContractStatus> idMap = new HashMap<Long, ContractStatus>();
							for(ContractStatus contractStatus : possibleNetworkStatus) {
								idMap.put(contractStatus.getStatusId(), contractStatus);
							}
							networkContractStatusPerIDMap.put(networkType, idMap);
						}
						
						// Turns the filter ids into status objects and drops ids the network
						// doesn't offer. Filter {3, 7} against statuses 1, 3 and 5 keeps only
						// status 3. Without a filter, statusList stays null.
						Set<Long> userFilterStatus = networkContractStatusFilter.get(networkType);
						List<ContractStatus> statusList = null;
						
						if (userFilterStatus != null) {
							statusList = new ArrayList<>();
							for (ContractStatus contractStatus : possibleNetworkStatus) {
								if (userFilterStatus.contains(contractStatus.getStatusId())) {
									statusList.add(contractStatus);
								}
							}
						}
						
						ClaimAttributes attributes = new ClaimAttributes();
						// Restricts the listing to the bean's VIN, or passes null when there is no
						// bean.
						attributes.setVin(vehicleBean != null ? vehicleBean.getVin() : null);

						// The contract types follow the origin flags: a workshop order lists only
						// repair contracts, a new vehicle only valuations.
						List<ContractType> contractTypes = new ArrayList<ContractType>();
						if (showCalculation) {
							contractTypes.add(ContractType.Fahrzeuginstandsetzung);
						}
						if (showValuation) {
							contractTypes.add(ContractType.Bewertung);
						}
						
						final List<ContractOverview> list = dat3.listContracts(
												statusList, 
												contractTypes, 
												Arrays.asList(new String[] {networkType}), 
												null, 
												null, 
												null, 
												null, 
												20, 
												0, 
												attributes
												);
						// The table and the controls are updated back on the event thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override public void run() {
								contractTableModel.setContractOverview(list);
						    	addCalulation.setEnabled(true);
						    	addValuation.setEnabled(true);
						    	contractsReload.setEnabled(true);
						    	contracts.setEnabled(true);
						    	filterDeleteButton.setEnabled(true);
						    	localImportButton.setEnabled(true);

						    	endStatusBarWithSuccess();
						    	
							}
						});


						
					} catch (DAT3Exception e) {
						handleDAT3Exception(e);
					}					
				}
	    	}.start();
    	}
	}
	
	/**
	 * Liefert den Statusfilter des ausgewählten Netzwerks
	 * 
	 * @return
	 */
	protected Set<Long> getCurrentStatusFilter() {
		// Null when no network is selected or the selected network has no filter.
		String netzwerk = getSelectedNetworkType();
		if (netzwerk != null) {
			return networkContractStatusFilter.get(netzwerk);
		}
		return null;
	}
	
	/**
	 * Reaktion auf Mausklick in das Spaltenkopf
	 * 
	 * @param evt Systemereignis
	 */
	private void mouseOnTableHeaderClicked(MouseEvent evt) {
		// The table is disabled while loading, and only a finished load fills the status cache
		// this menu reads. A disabled table therefore ignores header clicks.
		if (!this.contracts.isEnabled()) {
			return;
		}
		
		int col = this.contracts.getTableHeader().columnAtPoint(evt.getPoint());
		
		// Only a right click on header column 2 opens the status filter menu.
		if (col == 2 && evt.getButton() == MouseEvent.BUTTON3) {
			String network = getSelectedNetworkType();
			
			List<ContractStatus> possibleNetworkStatus = networkContractStatusCache.get(network);
			Set<Long> currentFilter = networkContractStatusFilter.get(network);
			
			// Sorts the cached list itself by name, so later reloads see the same sorted order.
			Collections.sort(possibleNetworkStatus, new Comparator<ContractStatus>() {
				@Override
				public int compare(ContractStatus o1, ContractStatus o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
			List<JCheckBoxMenuItem> filterElements = new ArrayList<>();
			JScrollPopupMenu popupMenu = new JScrollPopupMenu();

			for(ContractStatus contractStatus : possibleNetworkStatus) {
				JCheckBoxMenuItem filterElement = new JCheckBoxMenuItem(contractStatus.getName());
				filterElement.setUI(new StayOpenCheckBoxMenuItemUI());
				// The status id is kept as the item's action command and parsed back when the menu
				// closes.
				filterElement.setActionCommand(contractStatus.getStatusId().toString());
				
				if (currentFilter != null && currentFilter.contains(contractStatus.getStatusId())) {
					filterElement.setSelected(true);
				} 
				popupMenu.add(filterElement);
				filterElements.add(filterElement);
			}
			
			// The filter is applied when the menu becomes invisible, not on each click. All
			// checked ids form the new filter; with none checked, the filter is cleared.
			popupMenu.addPropertyChangeListener("visible", e -> {
				if (!(boolean) e.getNewValue()) {
					Set<Long> filter = new HashSet<>();
					for (JCheckBoxMenuItem jCheckBoxMenuItem : filterElements) {
						if (jCheckBoxMenuItem.isSelected()) {
							filter.add(Long.parseLong(jCheckBoxMenuItem.getActionCommand()));
						}
					}
					applyStatusFilter(filter);
				}
			});
			
			popupMenu.show(this.contracts.getTableHeader(), evt.getX(), evt.getY());
			
		}
	}
	
	/**
	 * Setzt den Statusfilter des ausgewählten Netzwerks und lädt die Vorgänge neu
	 * 
	 * @param filter
	 */
	private void applyStatusFilter(Set<Long> filter) {
		String network = getSelectedNetworkType();
		// Null and empty both mean no filter, so the map entry and the config key are removed. A
		// non-empty set is stored for the network and persisted as a long array.
		if (filter != null && filter.size() > 0) {
			networkContractStatusFilter.put(network, filter);

			// Copies the boxed ids into the primitive array the config expects.
			long[] filterArray = new long[filter.size()];
			Long[] longArray = filter.toArray(new Long[0]);
			for (int i = 0; i < filterArray.length; i++) {
				filterArray[i] = longArray[i];
			}
			config.setLongArray("status-filter:"+network, filterArray);
		} else {
			networkContractStatusFilter.remove(network);
			config.delete("status-filter:"+network);
		}
		
		// Deferred to the event thread. The warning panel shows whenever a filter is active, and
		// the table is reloaded with the new filter.
		SwingUtilities.invokeLater(() -> {
			if (filter != null && filter.size() > 0) {
				this.filterWarnPanel.setVisible(true);
			} else {
				this.filterWarnPanel.setVisible(false);
			}
			
			contractTableModel.fireTableStructureChanged();
			
			/* Wir laden dann neu */
			reloadContractData();
			
		});
	}
	
	/**
	 * Reaktion auf Mausklick in die Vorgangstabelle
	 * 
	 * @param e
	 */
	private void mouseOnTableClicked(MouseEvent e) {
		// Only left clicks count; clicks outside any row are ignored.
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		
		int row = this.contracts.rowAtPoint(e.getPoint());
		if (row == -1) {
			return;
		}
		
		ContractOverview contract = this.contractTableModel.getContractOverviewAt(row);
		if (contract != null) {
			ContractType contractType = ContractType.findValue(contract.getClaimType());

			if (e.getClickCount() == 1) {
				// For repair contracts, the import button is disabled while the status name is
				// "erfasst" and enabled otherwise; other contract types can always be imported.
				// The name comes from the id map filled during reload.
				if (contractType == ContractType.Fahrzeuginstandsetzung) {
					
					Map<Long, ContractStatus> idMap = networkContractStatusPerIDMap.get(getSelectedNetworkType());

					ContractStatus contractStatus = idMap.get(contract.getStatusId());
					if ("erfasst".equalsIgnoreCase(contractStatus.getName())) {
						this.importButton.setEnabled(false);
					} else {
						this.importButton.setEnabled(true);
					}

				} else {
					this.importButton.setEnabled(true);
				}

			} else if (e.getClickCount() == 2) {
				// A double click opens the contract in DAT's web application; errors are only
				// logged.
				try {
					String url = dat3.createClaimURL(this.getSelectedNetworkType(), contract.getContractId(), contractType, false); 
					UIUtils.browse(url);
				} catch (DAT3Exception | IOException | URISyntaxException e1) {
					LOG.error("Konnte die Website nicht öffnen", e1);
				}
			}
		}
	}
	
	/**
	 * Erzeugt eine Kalkulation
	 * @param e
	 */
	private void addCalculationButtonClicked(ActionEvent e) {
		// Creates the repair contract on a new thread, named with the current time, then opens it
		// in the browser and reloads the list. The id for the URL is the value returned by the
		// create call.
		new Thread() {
			public void run() {
				try {
					String contractName = Utils.df_yyyyMMddHHmmss.format(new Date());
					CreateOrUpdateContractResponse response = DAT3Pane.this.dat3.createOrUpdateContract(0L, ContractType.Fahrzeuginstandsetzung, getSelectedNetworkType(), contractName, vehicleBean, customer);
					try {
						String url = DAT3Pane.this.dat3.createClaimURL(getSelectedNetworkType(), response.getReturn(), ContractType.Fahrzeuginstandsetzung, false); 
						UIUtils.browse(url);
					} catch (IOException | URISyntaxException e) {
						// Browser failures are only logged; the reload still runs.
						LOG.error("Konnte die Website nicht öffnen", e);
					}

					reloadContractData();
					
				} catch (DAT3Exception e2) {
					handleDAT3Exception(e2);
				}
				
			};
		}.start();
	}
	
	/**
	 * Gibt den aktuell selektierten Netztyp als String zurück
	 * 
	 * @return
	 */
	private String getSelectedNetworkType() {
		// Null while the combo box has no selection, for example before login.
		if (this.datNetzwerke.getSelectedItem() != null) {
				return this.datNetzwerke.getSelectedItem().toString();
		}
		return null;
	}
	
	/**
	 * Erzeugt eine Bewertungen
	 * @param e
	 */
	private void addValuationButtonClicked(ActionEvent e) {
		new Thread() {
			public void run() {
				String contractName = Utils.df_yyyyMMddHHmmss.format(new Date());
				try {
					CreateValuationNResponse response = DAT3Pane.this.dat3.createValuation(getSelectedNetworkType(), contractName, vehicleBean, customer);
					// The browser opens only when the response carries a dossier with a numeric
					// id. Every other case is logged, and the list is reloaded anyway.
					if (response.getVXS() == null || response.getVXS().getDossier() == null || response.getVXS().getDossier().size() <= 0) {
						LOG.error("Nach erfolgreicher Anlage einer Bewertung lieferte die DAT kein Dossier zurück. Kann den Browser nicht öffnen");
					} else {
						_external.dat3.valuationservice_n.de.dat.vxs.Dossier dossier = response.getVXS().getDossier().get(0);
						if (dossier.getDossierId() != null) {
							try {
				
								// The dossier id arrives as text and must parse as an int; a
								// non-numeric value ends in the NumberFormatException branch.
								int dossierId = Integer.parseInt(response.getVXS().getDossier().get(0).getDossierId().getValue());
								String url = DAT3Pane.this.dat3.createClaimURL(getSelectedNetworkType(), dossierId, ContractType.Bewertung, false); 
								UIUtils.browse(url);
						
						
								
							} catch (NumberFormatException e) {
								LOG.error("Nach erfolgreicher Anlage einer Bewertung lieferte die DAT keine verwertbare DossierID zurück. Kann den Browser nicht öffnen", e);	
							} catch (IOException | URISyntaxException e) {
								LOG.error("Konnte die Website nicht öffnen", e);
							}
						} else {
							LOG.error("Nach erfolgreicher Anlage einer Bewertung lieferte die DAT keine DossierID zurück. Kann den Browser nicht öffnen");
						}
					}
					reloadContractData();
					
				} catch (DAT3Exception e2) {
					handleDAT3Exception(e2);
				}
			};
		}.start();
	}
	
	/**
	 * Importiert den dem Vorgang hinterlegten KVA-Datensatz
	 * @param e
	 */
	private void importButtonClicked(ActionEvent e) {
		// Needs a selected row whose contract the model returns; otherwise nothing happens.
		if(this.contracts.getSelectedRow() == -1) {
			return;
		}
		ContractOverview contract = this.contractTableModel.getContractOverviewAt(this.contracts.getSelectedRow());
		if(contract == null) {
			return;
		}
		ContractType contractType = ContractType.findValue(contract.getClaimType());
		// Runs on the event thread. Valuations are fetched from the valuation service; everything
		// else is fetched as contract details from the claim service. Both branches settle the
		// KBA, write the dossier to a temp XML file and store it as an APPROVED_CONTRACT result.
		try {
			if (contractType == ContractType.Bewertung) {
				GetValuationNResponse.VXS vxs = dat3.getValuation(contract.getContractId(), true);
				// An empty answer is an error. With several dossiers, only the first is used,
				// after a warning.
				if (vxs.getDossier().size() == 0) {
					throw new DAT3Exception("DAT gab ein leeres Ergebnis zurück");
				} else if (vxs.getDossier().size() > 1) {
					LOG.warn("Für die contractID " + contract.getContractId() + " gab es mehr als einen Treffer!"); 
				}
				
				_external.dat3.valuationservice_n.de.dat.vxs.Dossier downloadDossier = vxs.getDossier().get(0); 
				_external.dat3.valuationservice_n.de.dat.vxs.Vehicle vehicle = downloadDossier.getVehicle();
				// With more than one KBA, the bean's own KBA wins if DAT lists it (ignoring case);
				// otherwise the user chooses. DAT's list is then cut to that one number, or
				// emptied on skip. For example, DAT lists X1 and X2 and the bean holds x2, so only
				// x2 remains.
				if (vehicle.getKbaNumbersN() != null && vehicle.getKbaNumbersN().getKbaNumber().size() > 1) {
					String kbaNumber = null;
					if (this.vehicleBean != null && Utils.ensureNotEmpty(this.vehicleBean.getKba())) {
						String ourKBA = this.vehicleBean.getKba();
						for (String datKBA : vehicle.getKbaNumbersN().getKbaNumber()) {
							if (ourKBA.equalsIgnoreCase(datKBA)) {
								kbaNumber = ourKBA;
							}
						}
					}
					if (kbaNumber == null) {
						kbaNumber = userSelectKBANumer(vehicle.getKbaNumbersN().getKbaNumber());
					}
					if (vehicleBean != null) {
						vehicleBean.setKba(kbaNumber);
					}
					vehicle.getKbaNumbersN().getKbaNumber().clear();
					if (kbaNumber != null) {
						vehicle.getKbaNumbersN().getKbaNumber().add(kbaNumber);
					}
				}
				File tmpFile = File.createTempFile("dat3", ".xml");
				tmpFile.deleteOnExit();
				Marshaller marshaller = DAT3ValuationHelper.getVXSJAXB().createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				// Wrapping the dossier in a JAXBElement gives the marshaller an explicit root
				// element named Dossier in DAT's namespace.
				marshaller.marshal(new JAXBElement(new QName("http://www.dat.de", "Dossier"), _external.dat3.valuationservice_n.de.dat.vxs.Dossier.class, downloadDossier),  tmpFile);
				
				this.dat3Return = DAT3Return.CreateDAT3Return(ReturnType.APPROVED_CONTRACT, contractType, tmpFile);
			} else {
				ContractDetails contractDetails = this.dat3.getContract(contract.getContractId());
				
				_external.dat3.myclaimexternalservice.de.dat.vxs.Dossier downloadDossier = contractDetails.getDossier();
				_external.dat3.myclaimexternalservice.de.dat.vxs.Vehicle vehicle = downloadDossier.getVehicle();
				// The same KBA resolution as in the valuation branch, on the claim service's
				// types.
				if (vehicle.getKbaNumbersN() != null && vehicle.getKbaNumbersN().getKbaNumber().size() > 1) {
					String kbaNumber = null;
					if (this.vehicleBean != null && Utils.ensureNotEmpty(this.vehicleBean.getKba())) {
						String ourKBA = this.vehicleBean.getKba();
						for (String datKBA : vehicle.getKbaNumbersN().getKbaNumber()) {
							if (ourKBA.equalsIgnoreCase(datKBA)) {
								kbaNumber = ourKBA;
							}
						}
					}
					if (kbaNumber == null) {
						kbaNumber = userSelectKBANumer(vehicle.getKbaNumbersN().getKbaNumber());
					}
					if (vehicleBean != null) {
						vehicleBean.setKba(kbaNumber);
					}
					vehicle.getKbaNumbersN().getKbaNumber().clear();
					if (kbaNumber != null) {
						vehicle.getKbaNumbersN().getKbaNumber().add(kbaNumber);
					}
				}
				File tmpFile = File.createTempFile("dat3", ".xml");
				tmpFile.deleteOnExit();
				Marshaller marshaller = DAT3MyClaimHelper.getVXSJAXB().createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				marshaller.marshal(new JAXBElement(new QName("http://www.dat.de", "Dossier"), _external.dat3.myclaimexternalservice.de.dat.vxs.Dossier.class, downloadDossier),  tmpFile);
				this.dat3Return = DAT3Return.CreateDAT3Return(ReturnType.APPROVED_CONTRACT, contractType, tmpFile);
			}
			// Disposing releases the wait in showDialog, which returns the result set above. On
			// any error the window stays open.
			this.window.dispose();
			
		} catch (JAXBException | IOException e1) {
			ExceptionHandler.showUnexpectedErrordialog(this, e1);
		} catch (DAT3Exception e1) {
			this.handleDAT3Exception(e1);
		}
	}


	/**
	 * Imports a DAT file from disk as an external repair contract. .szf files are passed on
	 * unchanged. .xml files must unmarshal to a Dossiers root with the vehicle selection context,
	 * and are then re-marshalled, formatted, into a new temp file that becomes the result instead.
	 */
	private void localImportButtonClicked(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
    	chooser.setDialogTitle("DAT-Datei einladen");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "DAT-Datei (*.szf, *.xml)";
			}
			@Override
			public boolean accept(File f) {
				String name = f.getName().toLowerCase();
				// Directories must pass the filter so the user can navigate into them.
				return name.endsWith(".szf") || name.endsWith(".xml") || f.isDirectory();
			}
		});
		chooser.setAcceptAllFileFilterUsed(false);
		
		int result = chooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File datFile = chooser.getSelectedFile();
			// A file that doesn't exist produces no result and leaves the window open.
			if(datFile.exists()) {
				if (datFile.getName().toLowerCase().endsWith("xml")) {
					try {
						Unmarshaller u = dat3.getVehicleSelectionVXSJAXB().createUnmarshaller(); 
						Marshaller m = dat3.getVehicleSelectionVXSJAXB().createMarshaller();
						m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
						Object o = u.unmarshal(datFile);
						if (!(o instanceof Dossiers)) {
							throw new DAT3Exception("Der Inhalt enthält kein Dossiers-Element als Startpunkt");
						}
						datFile = File.createTempFile("dat3", ".xml");
						m.marshal(o, datFile);
					} catch (JAXBException | DAT3Exception | IOException e1) {
						// On a read or format error, the error dialog is shown, no result is set
						// and the window stays open.
						ExceptionHandler.showUnexpectedErrordialog(this, e1, "Bein Einladen der Daten kam es zu einem Fehler", "Fehler beim Ladevorgang", "Fehler beim Ladevorgang");
						return;
					}
				}
				this.dat3Return = DAT3Return.CreateDAT3Return(ReturnType.APPROVED_CONTRACT, ContractType.Fahrzeuginstandsetzung_Extern, datFile);
				this.window.dispose();
			}
		}
	}


	/**
	 * Reaktion auf den Abbrechen-Button
	 */
	private void cancelButtonClicked() {
		// No result is stored, so showDialog reports a cancellation, or the asynchronous return in
		// show modes.
		this.window.dispose();
	}

	/**
	 * Aktualisiert die Konfiguration, wenn sich die Einstellung ändert
	 */
	private void savePasswordChanged() {
		// Unchecking removes the stored password at once. Checking stores nothing until the next
		// successful login.
		if(!this.savePassword.isSelected()) {
			this.config.delete("auth.password");
		}
	}
	
	/**
	 * Führt Logout durch
	 */
	private void logoutClicked() {
		// reset locks the controls again and turns the button back to Login. With the save flag
		// removed, initui won't decrypt the stored password next time, since it reads it only when
		// that flag is true.
		this.reset();
		this.loggedIn = false;
		lastPassword = null;

		this.config.delete("auth.password.save");
	}

	/**
	 * Führt Login durch
	 */
	private void loginClicked() {
		// A login starts only when Utils.ensureNotEmpty accepts both the trimmed username and the
		// password; otherwise a message asks for both.
		if(Utils.ensureNotEmpty(this.getDATCustomerName(), new String(this.password.getPassword()))) {
			tryLogin();
		} else {
			UIUtils.showMessageDialog(this, "Benutzername und Passwort müssen angegeben werden", "Fehlende Angaben", 1);
		}
	}

	/**
	 * Setzt die Oberfläche in ihren Ursprungszustand zurück
	 */
	private void reset() {
		// Fresh models on each call drop the networks and contracts of a previous login.
		this.datNetworks = new DefaultComboBoxModel<String>();
		
		this.contractTableModel = new ContractTableModel(this);
		
		this.datNetzwerke.setModel(this.datNetworks);
		
		this.contracts.setModel(this.contractTableModel);
		this.contracts.setEnabled(false);
		
    	this.contractsReload.setEnabled(false);
    	this.datNetzwerke.setEnabled(false);
		this.filterDeleteButton.setEnabled(false);
		this.vinIdentificationButton.setEnabled(false);
		this.kbaIdentificationButton.setEnabled(false);
		this.vinSelectionButton.setEnabled(false);
		// Returns the login controls to their editable, logged-out state. Identification and table
		// controls stay disabled until tryLogin succeeds.
		this.loginLogoutButton.setEnabled(true);
		this.loginLogoutButton.setSelected(false);
		this.loginLogoutButton.setText("Login");
		this.username.setEnabled(true);
		this.password.setEnabled(true);
		this.savePassword.setEnabled(true);
		this.datKDNRTextField.setEnabled(true);
		this.savePassword.setSelected(false);
		this.addCalulation.setVisible(this.allowCreateNewCalculation);
		this.addValuation.setVisible(this.allowCreateNewValuation);
		this.importButton.setVisible(this.allowDownload);
		this.addCalulation.setEnabled(false);
		this.addValuation.setEnabled(false);
		this.importButton.setEnabled(false);
		this.localImportButton.setEnabled(false);
		// Hides the whole status area.
		this.statusInfoLabel.setVisible(false);
		this.statusLabel.setVisible(false);
		this.statusBar.setVisible(false);
	}
	
	/**
	 * Liefert die DAT-Kundennummer, für interne Administratoren aus dem Textfeld
	 * 
	 * @return
	 */
	private String getDATCustomerNumber() {
		// Internal admins may type a different customer number; everyone else uses the number from
		// the constructor shown in the label.
		if(this.loginSession.getUser().isInternalAdmin()) {
    		return this.getDatKDNRTextField().getText();
    	} else {
    		return this.datKDNRLabel.getText();
    	}
	}
	
	/**
	 * Liefert den eingegebenen DAT-Benutzernamen
	 * 
	 * @return
	 */
	private String getDATCustomerName() {
		// Trimmed, so surrounding spaces don't count for the emptiness checks or for the login
		// itself.
		return this.username.getText().trim();
	}

	/**
	 * Meldet sich im Hintergrund an der DAT an und lädt die verfügbaren Netzwerke
	 */
	private void tryLogin() {
		// Locks the login fields so the credentials can't change while the background thread reads
		// them.
		this.loginLogoutButton.setEnabled(false);
		this.username.setEnabled(false);
		this.password.setEnabled(false);
		this.savePassword.setEnabled(false);
		this.datKDNRTextField.setEnabled(false);
		
		this.startStatusBarStartIndenterminate("Verbindungsaufbau ...");

		
		new Thread() {
			public void run() {
				try {
					// The username and the save flag are persisted before connecting, so they are
					// kept even when the login fails.
					DAT3Pane.this.config.setString("auth.username", DAT3Pane.this.getDATCustomerName());
					DAT3Pane.this.config.setBoolean("auth.password.save", DAT3Pane.this.savePassword.isSelected());
					DAT3Interface dat3 = new DAT3Interface(DAT3Pane.this.getDATCustomerNumber(), DAT3Pane.this.getDATCustomerName(), new String(DAT3Pane.this.password.getPassword()));
					
					// The connection and this network query must both succeed for the login to
					// count. The password, the logged-in state and the interface below are stored
					// only after the query returns.
					final List<NetworkType> networkTypes = dat3.listAvailableNetworkTypes(ContractType.Fahrzeuginstandsetzung, ContractType.Bewertung);
					
					// Kept for other panes in this JVM; see initui.
					lastPassword = new String(DAT3Pane.this.password.getPassword());
					
					DAT3Pane.this.loggedIn = true;
					// The encrypted password is written only after a successful login, and only
					// when saving is checked.
					if(DAT3Pane.this.savePassword.isSelected()) {
						// Passwort speichern
						DAT3Pane.this.config.setByteArray("auth.password", new String(DAT3Pane.this.password.getPassword()).getBytes(), Environment.ENCRYPTION_PASSWORD);
					}
					// Published before the UI update is posted, so the buttons enabled there find
					// a ready instance.
					DAT3Pane.this.dat3 = dat3;
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							DAT3Pane.this.loginLogoutButton.setText("Logout");
							DAT3Pane.this.loginLogoutButton.setEnabled(true);
							DAT3Pane.this.contractsReload.setEnabled(true);
							DAT3Pane.this.addCalulation.setEnabled(true);
							DAT3Pane.this.addValuation.setEnabled(true);
							DAT3Pane.this.filterDeleteButton.setEnabled(true);  

							// Otherwise refilling the list and clearing the selection would run
							// switchNetwork with intermediate values.
							ignoreNetworkSelectionEvents = true;
							DAT3Pane.this.datNetworks.removeAllElements();

							for(NetworkType networkType : networkTypes) {
								DAT3Pane.this.datNetworks.addElement(networkType.value());
							}
							DAT3Pane.this.datNetzwerke.setSelectedIndex(-1);
							
							// Reselects the network of the last session, or the first entry when
							// that one is unknown or gone. With networks A, B and C and B stored,
							// index 1 is chosen. Selecting with events enabled runs switchNetwork,
							// which restores the filter and loads the contracts.
							int index = 0;
							String lastSelectedDATNetwork = DAT3Pane.this.config.getString("network");
							if (lastSelectedDATNetwork != null) {
								for (int i = 0; i < DAT3Pane.this.datNetworks.getSize(); i++) {
									if (DAT3Pane.this.datNetworks.getElementAt(i).equals(lastSelectedDATNetwork)) {
										index = i;
										break;
									}
								}
							}
							
							ignoreNetworkSelectionEvents = false;
							DAT3Pane.this.datNetzwerke.setSelectedIndex(index);
							DAT3Pane.this.datNetzwerke.setEnabled(true);
							
							DAT3Pane.this.vinSelectionButton.setEnabled(true);
							if (DAT3Pane.this.vehicleBean != null) {
								if (DAT3Pane.this.vehicleBean.getVin() != null) {
									DAT3Pane.this.vinIdentificationButton.setEnabled(true);
								}
								if (DAT3Pane.this.vehicleBean.getKba() != null) {
									DAT3Pane.this.kbaIdentificationButton.setEnabled(true);
								}
							} else {
								DAT3Pane.this.vinIdentificationButton.setEnabled(false);
								DAT3Pane.this.kbaIdentificationButton.setEnabled(false);
							}

							endStatusBarWithSuccess();
						}
					});
				} catch (DAT3Exception e) {
					// On a DAT3Exception, the login fields are unlocked on the event thread.
					// handleDAT3Exception is posted after that, then shows the cause, such as a
					// wrong password, in the status line.
					LOG.error("Fehler beim Verbindungsaufbau mit der DAT", e);
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							DAT3Pane.this.loginLogoutButton.setText("Login");
							DAT3Pane.this.loginLogoutButton.setSelected(false);
							DAT3Pane.this.loginLogoutButton.setEnabled(true);
							DAT3Pane.this.username.setEnabled(true);
							DAT3Pane.this.password.setEnabled(true);
							DAT3Pane.this.savePassword.setEnabled(true);
							DAT3Pane.this.datKDNRTextField.setEnabled(true);
						}
					});
					// Posted after the unlock above, so the error display follows it on the event
					// thread.
					DAT3Pane.this.handleDAT3Exception(e);
				} catch (CrypterException e) {
					// An encryption failure is shown only in the status area, without a dialog.
					LOG.error("Unbekannter Fehler", e);
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							DAT3Pane.this.loginLogoutButton.setText("Login");
							DAT3Pane.this.loginLogoutButton.setSelected(false);
							DAT3Pane.this.loginLogoutButton.setEnabled(true);
							DAT3Pane.this.username.setEnabled(true);
							DAT3Pane.this.password.setEnabled(true);
							DAT3Pane.this.savePassword.setEnabled(true);
							DAT3Pane.this.datKDNRTextField.setEnabled(true);
							DAT3Pane.this.statusInfoLabel.setVisible(true);
							DAT3Pane.this.statusInfoLabel.setText(e.getLocalizedMessage());
							DAT3Pane.this.statusBar.setString("Fehler!");
							DAT3Pane.this.statusBar.setIndeterminate(false);
							DAT3Pane.this.statusBar.setValue(0);

						}
					});

				}					
			};
		}.start();
	}
	
	
	/**
	 * Versucht die Fahrzeugdaten mit Zusatzinformationen von der DAT zu ermitteln
	 * 
	 * @param datECode
	 * @return
	 * @throws DAT3Exception
	 */
	private Vehicle loadVehicleDataByDATECode(String datECode) throws DAT3Exception {
		// Looks up the construction periods first and identifies the vehicle with the earliest
		// construction time. The same period is passed on so that appendTechInfo doesn't fetch it
		// again.
		ConstructionTimePeriod constructionTimePeriod = dat3.getConstructionPeriods(Restriction.ALL, datECode, null);
		GetVehicleIdentificationResponse.VXS vxs = dat3.getVehicleIdentification(Restriction.ALL, datECode, constructionTimePeriod.getConstructionTimeMin(), null);
		Vehicle vehicle = vxs.getVehicle();
		appendTechInfo(vehicle, constructionTimePeriod);
		return vehicle;
	}
	
	/**
	 * Hängt einem existierenden Fahrzeug-Objekt technische Daten hinzu
	 * 
	 * @param vehicle
	 * @param constructionTimePeriod
	 * @throws DAT3Exception
	 */
	private void appendTechInfo(Vehicle vehicle, ConstructionTimePeriod constructionTimePeriod) throws DAT3Exception {
		// Needs a vehicle with a DAT E-code. Without a given period, the periods are fetched here,
		// and the earliest construction time selects the vehicle data.
		String datECode = vehicle.getDatECode().getValue();
		LOG.debug("Abrufen der technischen Daten zu DAT-E-Code "+datECode);
		if (constructionTimePeriod == null) {
			constructionTimePeriod = dat3.getConstructionPeriods(Restriction.ALL, datECode, null);
		}
		GetVehicleDataResponse.VXS vehicleData = dat3.getVehicleData(Restriction.ALL, datECode, null, constructionTimePeriod.getConstructionTimeMin());
		try {
			// Die TechInfo wird über XML vom Selektions- in das Identifikationsmodell übertragen
			StringWriter writer = new StringWriter();
			// Marshalled with the selection model's JAXB context and read back with the
			// identification model's, because each service has its own TechInfo class.
			dat3.getVehicleSelectionJAXB().createMarshaller().marshal(vehicleData.getVehicle().getTechInfo(), writer);
			StringReader reader = new StringReader(writer.toString());
			// The cast expects the identification context to return its TechInfo directly. Any
			// JAXB failure is rethrown as a DAT3Exception.
			TechInfo techInfo = (TechInfo) dat3.getVehicleIdentificationJAXB().createUnmarshaller().unmarshal(reader);
			
			vehicle.setTechInfo(techInfo);
		} catch (JAXBException e) {
			throw new DAT3Exception(e);
		}
	}
	
	
	/**
	 * Zeigt den Fortschrittsbalken mit dem angegebenen Status an
	 * 
	 * @param status
	 */
	private void startStatusBarStartIndenterminate(String status) {
		// Callable from any thread. Off the event thread, the call is re-posted there and returns
		// at once.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> this.startStatusBarStartIndenterminate(status));
			return;
		}
	
		this.statusInfoLabel.setVisible(false);
		this.statusLabel.setVisible(true);
		this.statusBar.setVisible(true);
		this.statusBar.setString(status);
		this.statusBar.setIndeterminate(true);
	}
	
	/**
	 * Beendet den Fortschrittsbalken mit positivem Erfolg
	 */
	private void endStatusBarWithSuccess() {

		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> this.endStatusBarWithSuccess());
			return;
		}
		
		// Hides the whole status area again; "Fertig" and 100 are set just before it disappears.
		this.statusBar.setString("Fertig");
		this.statusBar.setIndeterminate(false);
		this.statusBar.setValue(100);
		this.statusInfoLabel.setVisible(false);
		this.statusLabel.setVisible(false);
		this.statusBar.setVisible(false);
	}
	
	/**
	 * Behandlungroutine für DAT3Exception
	 */
	private void handleDAT3Exception(DAT3Exception e) {
		// Like the status helpers, this method re-posts itself onto the event thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> this.handleDAT3Exception(e));
			return;
		}
		this.statusBar.setIndeterminate(false);
		this.statusBar.setValue(0);
		
		// SOAP faults are matched by fault code and fault string. Authorization faults give a
		// status-line message without a dialog. An incomplete valuation download gives a plain
		// message dialog. Anything else falls to the full error dialog, which shows the code,
		// string and actor.
		if (e.getCause() instanceof SOAPFaultException) {
	    	SOAPFaultException ex2 = (SOAPFaultException) e.getCause();
	    	SOAPFault fault = ex2.getFault();
	    	String code = fault.getFaultCode();
	    	String string = fault.getFaultString();
	    	String actor = fault.getFaultActor();
	    	
	    	LOG.warn("Folgende Fehlermeldung wurde empfangen: Code:"+code+", String:"+string+", Actor:"+actor);
	    	
	    	boolean handled = false;
	    	
	    	if ("dat:Server.authorizationFailed".equalsIgnoreCase(code)) {
	    		if ("Signature is not valid".equalsIgnoreCase(string)) {
	    			LOG.error("Authentifizierungsfehler: Falsches Passwort");
	    			this.statusInfoLabel.setText("Authentifizierungsfehler: Falsches Passwort");
	    			this.statusInfoLabel.setVisible(true);
	    			this.statusBar.setString("Fehler!");
	    			this.statusBar.setIndeterminate(false);
	    			this.statusBar.setValue(0);
	    			handled = true;
	    		} else if ("de.dat.sphinx.global.exception.AuthorizationException".equalsIgnoreCase(string)) {
	    			LOG.error("Authentifizierungsfehler: Benutzername und/oder Kundennummer falsch");
	    			this.statusInfoLabel.setText("Authentifizierungsfehler: Benutzername und/oder Kundennummer falsch");
	    			this.statusInfoLabel.setVisible(true);
	    			this.statusBar.setString("Fehler!");
	    			this.statusBar.setIndeterminate(false);
	    			this.statusBar.setValue(0);
	    			handled = true;
	    		} else {
	    			LOG.error("Unbekannter Authentifizierungsfehler: "+string);
	    			this.statusInfoLabel.setText("Unbekannter Authentifizierungsfehler: "+string);
	    			this.statusInfoLabel.setVisible(true);
	    			this.statusBar.setString("Fehler!");
	    			this.statusBar.setIndeterminate(false);
	    			this.statusBar.setValue(0);
	    			handled = true;
	    		}
	    	} else if ("dat:validation.WrongCoverage".equalsIgnoreCase(code)) {
    			// Other WrongCoverage strings fall through to the generic error dialog.
    			if ("Coverage COMPLETE not allowed with Incomplete Valuation".equalsIgnoreCase(string)) {
	    			LOG.error("Download einer unvollständigen Bewertung");
	    			UIUtils.showMessageDialog(this.window, "Der Download der Bewertung konnte nicht durchgeführt werden.\nDie Bewertung wurde in der DAT noch nicht vollständig durchgeführt", "Download abgebrochen", 3);
	    			handled = true;    				
    			}
	    	} 
	    	if (!handled) {
	    		this.statusInfoLabel.setVisible(true);
				this.statusInfoLabel.setText(e.getLocalizedMessage());
				this.statusBar.setString("Fehler!");
				
				LOG.error(e.getLocalizedMessage(), e);
				
				ErrorMessagePanel errorPanel = new ErrorMessagePanel();
				errorPanel.getErrorCode().setText(code);
				errorPanel.getErrorMessage().setText(string);
				errorPanel.getErrorActor().setText(actor);
				ExceptionHandler.showUnexpectedErrordialog(this, e, errorPanel, null, null);
	    	}
		} else {
			// When the cause is not a SOAP fault, the message goes to the status area and the
			// generic error dialog.
			this.statusInfoLabel.setVisible(true);
			this.statusInfoLabel.setText(e.getLocalizedMessage());
			this.statusBar.setString("Fehler!");
			
			LOG.error(e.getLocalizedMessage(), e);
			ExceptionHandler.showUnexpectedErrordialog(this, e);
		}
	}
	
	
}
