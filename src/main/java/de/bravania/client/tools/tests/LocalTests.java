/*
 * Provides a launcher for manual developer tests. startTests opens a frame with one button per
 * test case, and actionPerformed routes each button's action command to a private start method.
 * That method builds a dialog, a frame or a background thread for its scenario. Most scenarios
 * send GenericRequest messages through client.getServerEngine(), and many pass the login session
 * of the DMSSession given to the constructor; with no session, getDMSSession and getLoginSession
 * throw a RuntimeException. Many test frames restore their last inputs from keys under
 * "localTests." in the client Config and write them back on use, so values carry over between
 * runs.
 */
package de.bravania.client.tools.tests;

import biweekly.property.Method;

import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.renvofen.commons.FileUtils;
import de.renvofen.commons.JSONUtils;
import de.renvofen.commons.ReturnObject;
import de.renvofen.commons.config.Config;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericFormatException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.kfz3000.jgeneric.api.HelloWorldService;
import de.bravania.client.Client;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.tools.DMSTools;
import de.bravania.client.dms.tools.dat3.DAT3Exception;
import de.bravania.client.dms.tools.dat3.DAT3Pane;
import de.bravania.client.dms.tools.dat3.DAT3Return;
import de.bravania.client.dms.tools.dat3.VehicleBean;
import de.bravania.client.dms.tools.dataexport.ExportContext;
import de.bravania.client.dms.tools.dataexport.ExportException;
import de.bravania.client.dms.tools.dataexport.ExportFormat;
import de.bravania.client.dms.tools.dataexport.SerialLetterExecuteAction;
import de.bravania.client.dms.tools.dataexport.SerialLetterView;
import de.bravania.client.dms.tools.ford.fhdsales.FHDSalesContext;
import de.bravania.client.dms.tools.ford.fhdsales.FHDSalesException;
import de.bravania.client.dms.tools.ford.vlm.VLMException;
import de.bravania.client.dms.tools.ford.vlm.VLMPane;
import de.bravania.client.dms.tools.ford.vlm.VLMReturn;
import de.bravania.client.dms.tools.ford.webgoasis.WebGOASIS;
import de.bravania.client.dms.tools.jassy.JassyException;
import de.bravania.client.dms.tools.jassy.JassyFahrzeugimporter;
import de.bravania.client.dms.tools.onlineexporter.SerialLetterExporter;
import de.bravania.client.dms.tools.subaru.asp.ASPConnectorPane;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.SLPResult;
import de.bravania.client.tools.boerse.TransferException;
import de.bravania.client.tools.filetransfer.FileTransferPane;
import de.bravania.client.tools.smsclient.ReceiverNumber;
import de.bravania.client.tools.smsclient.SMSSender;
import de.bravania.client.tools.support.SupportPane;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.components.KFZDialog;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.basedata.Customer;
import de.bravania.shared.basedata.CustomerType;
import de.bravania.shared.basedata.Salutation;
import de.bravania.shared.communication.generic.server.mail.MailBodyPart;
import de.bravania.shared.dto.ClientSessionDto;
import de.bravania.shared.service.manufacturer.ford.xfi.EvaluationType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.drjekyll.fontchooser.FontDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing ActionListener lets every button from createTestButton share one dispatcher,
 * actionPerformed, which tells the buttons apart only by their action command strings.
 */
public class LocalTests implements ActionListener {
	private static final Logger LOG = LoggerFactory.getLogger(LocalTests.class);

	/**
	 * Source of the server engine, Config, mail server, DMS environment and lifecycle service that
	 * every test below uses; it is never replaced after construction.
	 */
	private Client client;
	/**
	 * May be null when the one-argument constructor is used; then getDMSSession and
	 * getLoginSession throw, and only tests that avoid both (and avoid reading this field
	 * directly) can run.
	 */
	private DMSSession session;
	/**
	 * Built once in the constructor and passed as the sender to sendSingleLineProtocolMessage by
	 * the three LDS test buttons.
	 */
	private KFZUser user;
	/**
	 * The launcher frame, assigned by startTests; it stays null until then and serves as the
	 * parent for error dialogs and as owner of the modal DAT3 and FHD sales dialogs, so those
	 * dialogs have no owner when startTests was never called.
	 */
	private StandardFrame frame;

	/**
	 * Delegates with a null session, so every test that calls getLoginSession or getDMSSession
	 * fails with a RuntimeException that actionPerformed or the test's own catch block turns into
	 * an error dialog.
	 */
	public LocalTests(Client client) {
		this(client, null);
	}
	
	public LocalTests(Client client, DMSSession session) {
		this.client = client;
		this.session = session;
		// Creates the same fixed KFZUser that getStandardUser returns, from the internal admin key
		// supplied by Utils.
		this.user = new KFZUser("$wF", Utils.getInternalAdminKey(), 1);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Any exception thrown while a test starts, including the RuntimeException for a missing
		// session, ends in one error dialog that names the lowercased command. Exceptions thrown
		// later on the test's own threads or in its own listeners do not come back through here.
		try {
			// The command is lowercased before matching, so each case label must be all lowercase;
			// the commands set in startTests already are.
			switch (e.getActionCommand().toLowerCase()) {
			case "serienbrief":
				startSerienbrieftest();
				break;
				
			case "serienbriefalt":
				startSerienbrieftestAlt();
				break;
				
			case "jassyimport":
				startJassyImport();
				break;
				
			case "sms":
				startSMSTest();
				break;
			
			case "massensms":
				startMassenSMSTest();
				break;
			
			case "worddokument":
				startWordDokumentMitPlatzhalter();
				break;
 
			case "fhdsales":
				startFhdSalesTest();
				break;
				
			case "fordgoasis":
				startFordGOASIS();
				break;
				
			case "fordows":
				startFordOWS();
				break;
				
			case "fordxfi":
				startFordXFITestSzenario();
				break;
				
			case "fordvlm":
				startFordVLMTestSzenario();
				break;
				
			case "subaruasp":
				startSubaruASP();
				break;
				
			case "supportclient":
				startSupportClient();
				break;
				
			case "dateitransfer":
				startDataTransferTest();
				break;

			case "terminpermail":
				startTerminEmailTest();
				break;
				
			case "mailsend":
				startSendMailTest();
				break;

			case "mobiletest":
				startMobileTransfer();
				break;

			case "fordlds":
				startFordLeadsTests();
				break;

			case "konfigurationstest":
				startKonfigurationstest();
				break;
				
			case "fixidduplicates":
				startFixIDDuplicates();
				break;
			
			case "listclients":
				getConnectedUserInfosTest();
				break;
			
			case "listopenfiles":
				getOpenFiles();
				break;
				
			case "licenseupdate":
				startLicenseUpdate();
				break;
				
			case "dat3":
				startDat3Test();
				break;
				
			case "genericrequest":
				startGenericRequestResponseTest();
				break;
				
			case "jgenericrequest":
				startJGenericRequestResponseTest();
				break;
			
			case "jsonrpcping":
				startJSONRPCPing();
				break;
				
			default:
				// Commands with no case label end here, and the lowercased command is shown in a
				// message dialog of type 1 instead of starting anything.
				UIUtils.showMessageDialog(null, "Unbekannter Testfall: " + e.getActionCommand().toLowerCase(), "Fehler", 1);
				break;
			}
		} catch (Exception e1) {
			// The launcher frame is the dialog parent here, and it is null if actionPerformed is
			// reached without startTests having run.
			ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim Starten von " + e.getActionCommand().toLowerCase());
		}
	}
	
	public void startTests() {
		// Raising the lifecycle reference before the window opens keeps the client running while
		// the test window is open. The windowClosing handler below undoes this, so the two calls
		// must stay paired.
		client.getLifecycleService().incrementLifecycleReference();
		
		// A GridLayout with zero rows and one column stacks every added component in a single
		// column; each JSeparator fills a full row and splits the buttons into general tests,
		// manufacturer-interface tests and server tools.
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(createTestButton("Datentransfer testen", "dateitransfer"));
		panel.add(createTestButton("Konfigurationstest", "konfigurationstest"));
		panel.add(createTestButton("Liste offener Dateien", "listopenfiles"));
		panel.add(createTestButton("Liste verbundene Clients", "listclients"));
		panel.add(createTestButton("Lizenz vom Server anfragen", "licenseupdate"));
		panel.add(createTestButton("Mail senden", "mailsend"));
		panel.add(createTestButton("Mobile Übertragung testen", "mobiletest"));
		panel.add(createTestButton("Serienbrief", "serienbrief"));
		panel.add(createTestButton("Serienbrief (Alt)", "serienbriefalt"));
		panel.add(createTestButton("SMS", "sms"));
		panel.add(createTestButton("SMS (Massen-SMS)", "massensms"));
		panel.add(createTestButton("Support-Client starten", "supportclient"));
		panel.add(createTestButton("Termin per Mail testen", "terminpermail"));
		panel.add(createTestButton("Word-Dokument mit Platzhalter", "worddokument"));
		panel.add(new JSeparator());
		panel.add(createTestButton("DAT3", "dat3"));
		panel.add(createTestButton("FHDSales", "fhdsales"));
		panel.add(createTestButton("Ford FSA", "fordgoasis"));
		panel.add(createTestButton("Ford LDS", "fordlds"));
		panel.add(createTestButton("Ford OWS", "fordows"));
		panel.add(createTestButton("Ford VLM", "fordvlm"));
		panel.add(createTestButton("Ford XFI", "fordxfi"));
		panel.add(createTestButton("Jaguar FSA-Abfrage", "jagfsa"));
		panel.add(createTestButton("Jassy Fahrzeugimport", "jassyimport"));
		panel.add(createTestButton("Landrover FSA-Abfrage", "lanfsa"));
		panel.add(createTestButton("Subaru ASP", "subaruasp"));
		panel.add(new JSeparator());
		panel.add(createTestButton("ID Duplikate fixen", "fixidduplicates"));
		panel.add(createTestButton("Generic Request/Response", "genericrequest"));
		panel.add(createTestButton("JGeneric Request/Response", "jgenericrequest"));
		panel.add(createTestButton("Ping via JSON RPC", "jsonrpcping"));

		// Each call replaces the frame field, so error dialogs and the DAT3/FHD dialogs use the
		// launcher window opened most recently.
		frame = new StandardFrame();
		UIUtils.installEscapeCloseOperation(frame);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Balances the increment at the start of startTests when the user closes the
				// window.
				client.getLifecycleService().decrementLifecycleReference();
			}
		});
		frame.setTitle("Testprogramme");
		frame.setMainComponent(panel);
		// Packing before setLocationRelativeTo(null) lets the centring use the final size of the
		// frame.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	private JButton createTestButton(String text, String actionCommand) {
		// Every test button gets this as its listener, so a click reaches actionPerformed carrying
		// the action command given here. The command, not the visible text, selects the test.
		JButton b = new JButton(text);
		b.setActionCommand(actionCommand);
		b.addActionListener(this);
		
		return b;
	}
	
	private void getConnectedUserInfosTest() {
		// Asks the "core" module for getConnectedUsersInfos with the current login session and
		// logs the JSON reply pretty-printed with an indent of three.
		GenericRequest request = new GenericRequest("core");
		
		request.setMethod("getConnectedUsersInfos");

		try {
			// getLoginSession is called inside the try, so a missing session produces a
			// RuntimeException that the catch below shows in a dialog with no parent.
			GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(getLoginSession(), request);
			JSONObject response = genericResponse.getResponse();
			
			LOG.info(response.toString(3));
		} catch (Exception e) {
			ExceptionHandler.showUnexpectedErrordialog(null, e);
		}
	}
	
	private DMSSession getDMSSession() {
		// Guard used by tests that need the full DMS session and not just the login session. The
		// RuntimeException message says that at least one real login on the server is required.
		if (session == null) {
			throw new RuntimeException("Es muss mindestens ein echter Loginvorgang auf dem Server durchgeführt worden sein");
		}
		
		return session;
	}
	
	private LoginSession getLoginSession() {
		// Same null check as getDMSSession, but it returns the LoginSession held by the session,
		// which most GenericRequest sends and the manufacturer panes need.
		if (session == null) {
			throw new RuntimeException("Es muss mindestens ein echter Loginvorgang auf dem Server durchgeführt worden sein");
		}
		
		return session.getLoginSession();
	}
	
	private void getOpenFiles() {
	    // Requests getOpenFiles from the "core" module with a null login session. This is one of
	    // the few sends here that does not depend on the DMS session.
	    GenericRequest request = new GenericRequest("core");
	    
	    request.setMethod("getOpenFiles");
            
        try {
            GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(null, request);
            JSONObject response = genericResponse.getResponse();

            // Each entry of "clientSessions" is logged, indented by 4.
            if (response.has("clientSessions")) {
                // getJSONArray and getJSONObject throw JSONException when the member or an entry
                // has the wrong type. The exception ends the loop and reaches the error dialog
                // below, so entries logged before it stay logged.
                JSONArray clientSessions = response.getJSONArray("clientSessions");
                
                for (int i = 0; i < clientSessions.length(); i++) {
                    ClientSessionDto clientSessionInfo = ClientSessionDto.parseClientSessionInfo(clientSessions.getJSONObject(i));
                    
                    LOG.info(clientSessionInfo.toJSON().toString(4));
                }
            }
        } catch (Exception e) {
            ExceptionHandler.showUnexpectedErrordialog(null, e);
        }
	}
	
	private User getStandardUser() {
		// Returns a new KFZUser on each call, with the same arguments the constructor uses for the
		// user field.
		return new KFZUser("$wF", Utils.getInternalAdminKey(), 1);
	}
	
	private void startDat3Test() {

		// The modal dialog simulates the DAT buttons of the various DMS screens. Each button
		// stores a call-origin name in selection and disposes the dialog, and the test then runs
		// on a worker thread.
		KFZDialog dialog = new KFZDialog(frame);
		dialog.setModal(true);
		dialog.setTitle("Simuliere DAT-Button aus...");

		{
			JPanel mainPanel = new JPanel(new BorderLayout());
			dialog.add(mainPanel);
			mainPanel.add(new JLabel("Simuliere DAT-Button aus..."), BorderLayout.NORTH);
			
			JPanel	panel = new JPanel(new GridLayout(0, 1));
			mainPanel.add(panel, BorderLayout.CENTER);

			JButton b;
			// A ReturnObject carries the chosen action out of the button lambdas, because they can
			// only capture effectively final locals. It stays null when the dialog is closed
			// without pressing a button.
			ReturnObject<String> selection = new ReturnObject<>();

			b = new JButton("Fahrzeuginfo");
			b.addActionListener(e -> {
				// Each stored string except the two variants below must equal a
				// DAT3Pane.CallOrigin constant name, because it is later passed to
				// CallOrigin.valueOf.
				selection.setObject("showVehicleBasedata");
				dialog.dispose();
			});
			panel.add(b);

			b = new JButton("Fahrzeugstammdaten (Kunde)");
			b.addActionListener(e -> {
				selection.setObject("editVehicleBasedata");
				dialog.dispose();
			});
			panel.add(b);
			
			b = new JButton("Fahrzeuganlage Stammdaten");
			b.addActionListener(e -> {
				selection.setObject("newVehicle");
				dialog.dispose();
			});
			panel.add(b);
			
			b = new JButton("Werstatt");
			b.addActionListener(e -> {
				selection.setObject("workshopOrder");
				dialog.dispose();
			});
			panel.add(b);
			
			b = new JButton("Fahrzeuganlage NGW (mit VIN)");
			b.addActionListener(e -> {
				selection.setObject("newSalesVehicle");
				dialog.dispose();
			});
			panel.add(b);

			b = new JButton("Fahrzeuganlage NGW (mit VIN - mehrere Treffer)");
			b.addActionListener(e -> {
				// This value and "newSalesVehicle3" are not CallOrigin names; the thread maps both
				// to "newSalesVehicle" before valueOf is called.
				selection.setObject("newSalesVehicle2");
				dialog.dispose();
			});
			panel.add(b);

			b = new JButton("Fahrzeuganlage NGW (ohne VIN)");
			b.addActionListener(e -> {
				selection.setObject("newSalesVehicle3");
				dialog.dispose();
			});
			panel.add(b);
			
			b = new JButton("Fahrzeugstammdaten (NGW)");
			b.addActionListener(e -> {
				selection.setObject("editSalesVehicle");
				dialog.dispose();
			});
			panel.add(b);
			

			dialog.setLocationRelativeTo(frame);
			dialog.pack();
			// The dialog is modal, so this call blocks until a button disposes it or the user
			// closes it. Only then is selection read.
			dialog.setVisible(true);
			
			// A null selection means the dialog was closed without a choice, and nothing is
			// started.
			if (selection.getObject() != null) {
				// The pane's showDialog runs on its own thread, so the event dispatch thread that
				// handled the click is not blocked while the DAT3 dialog is shown.
				new Thread() {
					@Override
					public void run() {
						try {
							// getLoginSession can throw a RuntimeException, which the
							// DAT3Exception | ParseException catch below does not handle, so a
							// missing session ends this thread uncaught.
							LoginSession loginSession = getLoginSession();
							
							String datCustomerNumber = "1215164";
							
							String action = selection.getObject();

							VehicleBean vehicleBean = new VehicleBean();
							vehicleBean.setKennzeichen("AB-C 123");
							vehicleBean.setHersteller("Nissan");
							vehicleBean.setVin("MDHDEXTESTSTUB001");
							vehicleBean.setTyp("Micra");
							vehicleBean.setKba("1329/AEZ");
							vehicleBean.setTachostand(150000);
							// The date is parsed with the yyyyMMdd formatter from Utils; a
							// ParseException would be caught at the bottom of run.
							vehicleBean.setErstzulassung(Utils.df_yyyyMMdd.parse("20111011"));
							vehicleBean.setDatEuropaCode("012250930010001");
							
							Customer customer = new Customer();
							customer.setSalutation(Salutation.HERR);
							customer.setFirstName("Hans");
							customer.setLastName("Beispiel");
							customer.setCity("Musterstadt");
							customer.setZipCode("12345");
							customer.setStreet("Beispielweg");
							customer.setStreetNumber("1");
							customer.setCustomerType(CustomerType.PRIVAT);
							customer.setCustomerNumber("10203");

							
							// Case "newSalesVehicle3" tests vehicle creation without any data:
							// vehicle and customer are both passed as null, but the call origin is
							// still newSalesVehicle.
							if ("newSalesVehicle3".equals(selection.getObject())) {
								vehicleBean = null;
								customer = null;
								action = "newSalesVehicle";
							}
							else
							if ("newSalesVehicle2".equals(selection.getObject())) {
								// Case "newSalesVehicle2" keeps the customer and the rest of the
								// vehicle, but swaps manufacturer, VIN, KBA and type so that the
								// lookup finds several matches. It also uses the newSalesVehicle
								// call origin.
								vehicleBean.setHersteller("Peugeot");
								vehicleBean.setVin("VF3DEXTESTSTUB003");
								vehicleBean.setKba("3003/AUF");
								vehicleBean.setTyp("3008");

								action = "newSalesVehicle";
							}
							
							// CallOrigin.valueOf throws IllegalArgumentException for a name it
							// does not know, and that exception is not caught here.
							DAT3Pane pane = new DAT3Pane(client, loginSession, datCustomerNumber, DAT3Pane.CallOrigin.valueOf(action));

							// The third argument is always null in this test; the result type
							// decides what is printed below.
							DAT3Return dat3Return = pane.showDialog(vehicleBean, customer, null);
														
							// Only the four return types checked here print anything, and only the
							// two APPROVED types read getFile; any other type returns silently.
							if (dat3Return.getReturnType() == DAT3Return.ReturnType.ASYNCHRONOUS) {
								System.out.println("Asynchroner Dialog. Programm arbeitet weiter");
							}
							else
							if (dat3Return.getReturnType() == DAT3Return.ReturnType.CANCELLED) {
								System.out.println("Der Anwender hat den Dialog abgebrochen");
							}
							else
							if (dat3Return.getReturnType() == DAT3Return.ReturnType.APPROVED_CONTRACT) {
								System.out.println("Der User hat den Dialog bestätigt. Download einer " + dat3Return.getContractType() + " unter " + dat3Return.getFile().getAbsoluteFile());
							}
							else
							if (dat3Return.getReturnType() == DAT3Return.ReturnType.APPROVED_IDENTIFICATION) {
								System.out.println("Der User hat den Dialog bestätigt. Download einer Fahrzeugidentifikation unter " + dat3Return.getFile().getAbsoluteFile());
							}
							
						} catch (DAT3Exception | ParseException e) {
							ExceptionHandler.showUnexpectedErrordialog(null, e);
						}
					}
				}.start();
			}
		}
	}
	
	private void startDataTransferTest() {
		// Opens the file transfer pane for the client and needs no login session.
		FileTransferPane.ShowFileTransferPane(client);
	}
	
	
	private void startFhdSalesTest() {
		// Uses the same modal-dialog-then-thread pattern as the DAT3 test: a button stores an
		// operation name, and a worker thread runs that operation against the FHDSalesContext of
		// the DMS session.
		KFZDialog dialog = new KFZDialog(frame);
		dialog.setModal(true);
		dialog.setTitle("FHDSales Tests");

		{
			JPanel mainPanel = new JPanel(new BorderLayout());
			dialog.add(mainPanel);
			mainPanel.add(new JLabel("FHDSales Tests"), BorderLayout.NORTH);
			
			JPanel	panel = new JPanel(new GridLayout(0, 1));
			mainPanel.add(panel, BorderLayout.CENTER);

			JButton b;
			ReturnObject<String> selection = new ReturnObject<>();

			b = new JButton("GetOffersByCustomerId");
			b.addActionListener(e -> {
				selection.setObject("getOffersByCustomerId");
				dialog.dispose();
			});
			panel.add(b);

            b = new JButton("InsertCustomer");
            b.addActionListener(e -> {
                selection.setObject("insertCustomer");
                dialog.dispose();
            });
            panel.add(b);

            b = new JButton("OfferSold");
            b.addActionListener(e -> {
                selection.setObject("offerSold");
                dialog.dispose();
            });
            panel.add(b);

			dialog.setLocationRelativeTo(frame);
			dialog.pack();
			dialog.setVisible(true);
			
			if (selection.getObject() != null) {
				new Thread() {
					@Override
					public void run() {
						try {
						    // The local session shadows the field. getDMSSession throws a
						    // RuntimeException that the FHDSalesException | IOException catch does
						    // not cover, so a missing session ends this thread uncaught.
						    DMSSession session = getDMSSession();
						    FHDSalesContext fhdSalesContext = session.getDmsTools().getFHDSalesContext();
						    
							switch (selection.getObject()) {
							case "getOffersByCustomerId": {
								// The context returns a Path to the reply file, and only its
								// absolute location is logged; the content is not read here.
								Path path = fhdSalesContext.getOffersByCustomerId("00000011168");
								LOG.info("Rückgabe liegt in " + path.toAbsolutePath().toString());
							}
								break;
								
                            case "insertCustomer": {
                                // Beispieldatei aus dem Projektverzeichnis ins Tmp-Verzeichnis kopieren
                                Path example = Paths.get("doc/service/manufacturer/ford/fhdsales/worksheetData.xml");
                                // The sample file is resolved against the working directory and
                                // copied into the DMS tmp directory under its own name.
                                // insertCustomer receives only that file name, not a path. A
                                // missing sample file makes Files.copy throw an IOException, which
                                // the catch below shows.
                                Path dst = session.getDMSEnvironment().getTmpPath().toPath().resolve("worksheetData.xml");
                                
                                // REPLACE_EXISTING lets repeated runs overwrite the copy left
                                // behind by an earlier run instead of failing.
                                Files.copy(example, dst, StandardCopyOption.REPLACE_EXISTING);
                                
                                Path path = fhdSalesContext.insertCustomer("worksheetData.xml");
                                LOG.info("Rückgabe liegt in " + path.toAbsolutePath().toString());
                            }
                                break;
                                
                            case "offerSold": {
                                // All values are strings, and some are left empty. They go to
                                // offerSold by position, so this order must match its parameter
                                // list exactly; the returned contract number is only logged.
                                String offerId = "4653164";
                                String cdsUserId = "";
                                String customerId = "1861069"; 
                                String soldDate = "";
                                String valueHauspreis = "";
                                String valueDiscBase = "100000";
                                String valueDiscOpt = "20000";
                                String valueTransport = "10000";
                                String valueRegistration = "10000";
                                String valueConfigIsNettoFlag = "true";
                                String valueUpfrontPaym = "400000";
                                String valueUpfrontPaymIsNetto = "true";
                                String valueGWTreadeIn = "200000";
                                String valueGWTreadInIsNetto = "true";
                                String valueTransferFee = "300000";
                                String valueTransferFeeIsNetto = "true";

                                
                                String vertragsnummer = fhdSalesContext.offerSold(offerId, cdsUserId, customerId, soldDate, valueHauspreis, valueDiscBase, valueDiscOpt, valueTransport, valueRegistration, valueConfigIsNettoFlag, valueUpfrontPaym, valueUpfrontPaymIsNetto, valueGWTreadeIn, valueGWTreadInIsNetto, valueTransferFee, valueTransferFeeIsNetto);
                                LOG.info("Vertragsnummer: " + vertragsnummer);
                            }
                                break;
								
							default:
								// Only reached if a button stores a string with no case here. The
								// IllegalArgumentException is not caught by this thread.
								throw new IllegalArgumentException("Unexpected value: " + selection.getObject());
							}
							
						} catch (FHDSalesException | IOException e) {
							ExceptionHandler.showUnexpectedErrordialog(null, e);
						}
					}
				}.start();
			}
		}
	}
	
	private void startFixIDDuplicates() {
		// The server-side correction runs only when the confirm dialog returns 1; any other result
		// does nothing.
		int result = UIUtils.showConfirmDialog(null, "Starten der Suche und Korrektur von ID-Duplikaten?", "Starten der Korrektur?", "Korrektur der ID-Duplikate", 3);
		if (result == 1) {			
		    GenericRequest request = new GenericRequest("core");
		    
		    request.setMethod("fixDuplicateIDs");
	            
            try {
                // The "core" fixDuplicateIDs request is sent with a null login session, and its
                // response is ignored; only failures are reported.
                client.getServerEngine().getGenericService().sendMessageWithReturn(null, request);
            } catch (Exception e) {
                ExceptionHandler.showUnexpectedErrordialog(null, e);
            }
		}
	}
	
	private void startFordGOASIS() {
		// This local frame shadows the field, so the message dialogs of this tester are parented
		// to the tester window. VIN, order number and three display options are restored from
		// Config first.
		StandardFrame frame = new StandardFrame();
		frame.setTitle("Ford FSA-Tester");
		
		FSATestPanel panel = new FSATestPanel();
		frame.setMainComponent(panel);
		
		{
			// Schreibe altes VIN
			String lastVin = client.getConfig().getString("localTests.fordFSA.vin");
			if (lastVin != null) {
				panel.getVin().setText(lastVin);
			}
	
			String lastOrderNumber = client.getConfig().getString("localTests.fordFSA.orderNumber");
			if (lastOrderNumber != null) {
				panel.getOrderNumber().setText(lastOrderNumber);
			}
			
			// Setze alte Optionen
			boolean showCampaigns = Boolean.parseBoolean(client.getConfig().getString("localTests.fordFSA.showCampaigns", "false"));
			boolean showEmptyResults = Boolean.parseBoolean(client.getConfig().getString("localTests.fordFSA.showEmptyResults", "false"));
			boolean showErrors = Boolean.parseBoolean(client.getConfig().getString("localTests.fordFSA.showErrors", "false"));
	
			panel.getShowCampaigns().setSelected(showCampaigns);
			panel.getShowEmptyResults().setSelected(showEmptyResults);
			panel.getShowErrors().setSelected(showErrors);
		}
		
		panel.getStartButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// sendDMS is read from the panel here but never saved to Config, so it is not
				// restored the next time the frame opens.
				String vin 				= panel.getVin().getText();
				String orderNumber 		= panel.getOrderNumber().getText();
				boolean showCampaignsValue 	= panel.getShowCampaigns().isSelected();
				boolean showEmptyResultsValue 	= panel.getShowEmptyResults().isSelected();
				boolean showErrorsValue 	= panel.getShowErrors().isSelected();
				boolean sendDMS 		 		= panel.getSendDMS().isSelected();
				
				int orderNr;
				try {
					// A non-numeric order number throws here, and the catch below shows a message
					// and returns before anything is sent or saved.
					orderNr = Integer.parseInt(orderNumber);
					int displayControl = 0;
					
					// The three checkboxes form a bit mask: campaigns add 4, empty results add 2
					// and errors add 1. For example, campaigns plus errors gives 4 | 1 = 5, and
					// all three give 7.
					if (showCampaignsValue) {
						displayControl |= 4;
					}
					
					if (showEmptyResultsValue) {
						displayControl |= 2;
					}
					
					if (showErrorsValue) {
						displayControl |= 1;
					}
					
					// The mask is copied into a final variable because the anonymous Runnable can
					// only capture final or effectively final locals.
					final int effectiveFinalDisplayControl = displayControl;

					// invokeLater queues the claim check to run on the event dispatch thread after
					// this handler returns. A missing session then surfaces as a RuntimeException
					// from getLoginSession at that later point.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							WebGOASIS.checkClaimsForVin(client.getServerEngine(), getLoginSession(), vin, orderNr, effectiveFinalDisplayControl, sendDMS);
						}
					});
							
							
				} catch (NumberFormatException e1) {
					UIUtils.showMessageDialog(frame, "Wasn das für ne Auftragsnummer?", "Mh??", 1);
					return;
				}
				
				// Saved only after the order number parsed, so a rejected number does not
				// overwrite the last valid one in Config.
				client.getConfig().setString("localTests.fordFSA.vin", vin);
				client.getConfig().setString("localTests.fordFSA.orderNumber", orderNumber);
	
				client.getConfig().setString("localTests.fordFSA.showCampaigns", "" + showCampaignsValue);
				client.getConfig().setString("localTests.fordFSA.showEmptyResults", "" + showEmptyResultsValue);
				client.getConfig().setString("localTests.fordFSA.showErrors", "" + showErrorsValue);
			}
		});

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	private void startFordLeadsTests() {
		// The three buttons share one listener and set no action command, so getActionCommand
		// returns each button's text. Renaming a button therefore requires changing the matching
		// string in the listener.
		StandardFrame f = new StandardFrame();

		JPanel main = new JPanel(new BorderLayout());
		final JLabel label = new JLabel("Modus normal");
		label.setBorder(BorderFactory.createEmptyBorder(5, 2, 5, 5));
		final JPanel p = new JPanel(new GridLayout(3, 1));
		
		main.add(label, BorderLayout.NORTH);
		main.add(p, BorderLayout.CENTER);
		
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					SLPResult result = null;
					// This string must match the button text exactly, including its spelling,
					// because the button's text doubles as its action command.
					if ("Starte Kommunikation".equals(e.getActionCommand())) {
						 // Sends a single-line protocol command to the LDS module as the user
						 // field and uses the SLPResult to report success or failure.
						 result = client.getServerEngine().sendSingleLineProtocolMessage(user, "FORD::LDS", "execute");
					} else if ("Setzte Defect".equals(e.getActionCommand())) {
						result = client.getServerEngine().sendSingleLineProtocolMessage(user, "FORD::LDS", "defect --enable");
						// The mode label changes only when the server reports no error, so it
						// follows the server's state rather than the last click.
						if (!result.isError()) {
							label.setText("Modus 'Defect'");
							label.setForeground(Color.RED);
						}
					} else if ("Entferne Defect".equals(e.getActionCommand())) {
						result = client.getServerEngine().sendSingleLineProtocolMessage(user, "FORD::LDS", "defect --disable");
						if (!result.isError()) {
							label.setText("Modus normal");
							label.setForeground(Color.BLACK);
						}
					} else {
						// Unknown commands are logged and return early, which also keeps result
						// from being null in the check below.
						LOG.error("Unbekanntes Kommando: " + e.getActionCommand());
						return;
					}
					
					if (result.isError()) {
						UIUtils.showMessageDialog(p, "Fehler: " + result.getMessage(), "Fehler", 1);
					} else {
						String msg = "Kommando Ausgeführt";
						
						if (result.getMessage() != null) {
							msg += "\nServermeldet: " + result.getMessage();
						}
						
						// The dialog type depends on result.isOk(): 2 when it is true, 3
						// otherwise. A server message, when present, is appended after a newline.
						UIUtils.showMessageDialog(p, msg, "Ausgeführt", result.isOk() ? 2 : 3);
					}
				} catch (RemoteException e1) {
					ExceptionHandler.showUnexpectedErrordialog(p, e1);
				}
			}
		};
		
		JButton b = new JButton("Starte Kommunikation");
		b.addActionListener(l);
		p.add(b);
		
		b = new JButton("Setzte Defect");
		b.addActionListener(l);
		p.add(b);
		
		b = new JButton("Entferne Defect");
		b.addActionListener(l);
		p.add(b);
		
		f.setTitle("Ford Tests");
		f.setHeaderTitle("Ford Test-Buttons");
		f.setMainIcon(IconUtils.loadIcon("/pics/ford-logo.png"));
		f.setMainComponent(main);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}
	
	private void startFordOWS() {
		// The local frame shadows the field. One listener serves three trigger buttons and picks
		// the remote method from the button that fired.
		StandardFrame frame = new StandardFrame();
		frame.setTitle("FORD Schnittstellen Trigger");
		
		final FordTestPanel fordTestPanel = new FordTestPanel();
		
		UIUtils.adjustComponentAsLabel(fordTestPanel.getClaimStatusInfo());
		UIUtils.adjustComponentAsLabel(fordTestPanel.getClaimStatusReconciliationInfo());
		UIUtils.adjustComponentAsLabel(fordTestPanel.getNotesInfo());
		UIUtils.adjustComponentAsLabel(fordTestPanel.getTestFilesInfo());
		
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Starts with the claim-status method, so an event from any unexpected source
				// still sends that request.
				String method = "doProcessClaimStatus";
				
				if (e.getSource() == fordTestPanel.getClaimStatusButton()) {
					method = "doProcessClaimStatus";
				} else if (e.getSource() == fordTestPanel.getClaimStatusReconciliationButton()) {
					method = "doProcessClaimStatusReconciliation";
				} else if (e.getSource() == fordTestPanel.getGenerateTestFilesButton()) {
					method = "doGenerateTestFiles";
				}
				
			    // The two-argument GenericRequest names module and method, and it is sent with a
			    // null login session, so no DMS session is needed.
			    GenericRequest request = new GenericRequest("FORD::OWS", method);

                try {
                    client.getServerEngine().getGenericService().sendMessageWithReturn(null, request);
                } catch (GenericException e1) {
                    // A GenericException carries a server error code, which goes to the dialog;
                    // ServiceException and RuntimeException are shown without one.
                    ExceptionHandler.showUnexpectedErrordialog(frame, e1, e1.getErrorCode().getErrorCode(), "Fehler bei der Durchführung: " + e1.getLocalizedMessage());
                } catch (ServiceException | RuntimeException e1) {
                    ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler bei der Durchführung: " + e1.getLocalizedMessage());
                }
			}
		};
		
		fordTestPanel.getClaimStatusButton().addActionListener(l);
		fordTestPanel.getClaimStatusReconciliationButton().addActionListener(l);
		fordTestPanel.getGenerateTestFilesButton().addActionListener(l);
		
		frame.setMainComponent(fordTestPanel);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	private void startFordVLMTestSzenario() {
		// Runs on a new thread, so the selection dialog of VLMPane does not block the launcher.
		// getLoginSession is called on this thread, and its RuntimeException is not caught by the
		// VLMException handler.
		new Thread() {
			@Override
			public void run() {
				String vin = "WF0DXXWPCDFJ62586";
				
				VLMPane vlm = new VLMPane(client, getLoginSession());
				
				try {
					// The VIN and the two further arguments are fixed test inputs. Only an
					// APPROVED_PACKAGE result is printed; other return types produce no output.
					VLMReturn result = vlm.showSelectionDialog(vin, "40", "f");
					
					if (result.getReturnType() == VLMReturn.ReturnType.APPROVED_PACKAGE) {
						System.out.println(result.getResult());
					}
				} catch (VLMException e) {
					ExceptionHandler.showUnexpectedErrordialog(frame, e, null, "Fehler beim Starten des Tests");
				}
			}
		}.start();
	}
	
	private void startFordXFITestSzenario() {
		// The login session is fetched once, before the frame is shown, so a missing session fails
		// immediately and reaches the catch in actionPerformed. The three listeners below then
		// share it.
		StandardFrame frame = new StandardFrame();
		frame.setTitle("Ford XFI Test-Szenario");
		
		FordXFITestSzenarioPanel panel = new FordXFITestSzenarioPanel();
		frame.setMainComponent(panel);
		LoginSession loginSession = getLoginSession();
		
		panel.getStartTestSzenarioButton().addActionListener(e -> {
			// A trigger id is required only while its field is enabled. When the field is
			// disabled, its current text is still put into the request.
			if (panel.getTriggerId().isEnabled() && panel.getTriggerId().getText().length() == 0) {
				UIUtils.showMessageDialog(frame, "Bitte einen Wert für x-motive-trigger-id angeben", "Mh??", 1);
				return;
			}
			
			String evaluationType = null;
			
			// The evaluation-type combo index maps to an EvaluationType name, so the combo's item
			// order must stay in step with these cases.
			switch (panel.getEvaluationType().getSelectedIndex()) {
			case 0: evaluationType = EvaluationType.BASIC.toString(); break;
			case 1: evaluationType = EvaluationType.MOCK.toString(); break;
			case 2: evaluationType = EvaluationType.PHASE1.toString(); break;
			case 3: evaluationType = EvaluationType.PHASE2.toString(); break;
			default: ExceptionHandler.showUnexpectedErrordialog(frame, null, null, "Unbekannter Test-Case: " + panel.getEvaluationType().getSelectedItem());
			}
			
		    GenericRequest request = new GenericRequest("Ford::XFI", "startTestCaseSzenario");

		    String targetInterface = null;
		    
	        // The target combo index maps to an interface name, and indices 3 and 4 both send
	        // "RO". The same index order is repeated in the stop and upload listeners, so the
	        // three switches must change together.
	        switch (panel.getTargetInterface().getSelectedIndex()) {
	        case 0: targetInterface = "UVS"; break;
	        case 1: targetInterface = "CU"; break;
	        case 2: targetInterface = "OTC"; break;
	        case 3: targetInterface = "RO"; break;
	        case 4: targetInterface = "RO"; break;
	        
	        default:
	            UIUtils.showMessageDialog(frame, "Unbekanntes oder nicht behandeltes Ziel. Index: " + panel.getTargetInterface().getSelectedIndex(), "Mh??", 1);
	            return;
	        }
		    // The request carries three parameters: interface, evaluationType and trigger-id, in
		    // the JSON shape of GenericRequest.put.
		    request.put("interface", targetInterface);
		    request.put("evaluationType", evaluationType);
		    request.put("trigger-id", panel.getTriggerId().getText());

		    try {
			    client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
		    } catch (ServiceException | GenericException e1) {
		        ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim Starten des Tests");
		    }
		});
		
		panel.getStartLiveButton().addActionListener(e -> {
			// Although the button is obtained as the start-live button, it sends
			// stopTestCaseSzenario, and only the interface is passed.
			GenericRequest request = new GenericRequest("Ford::XFI", "stopTestCaseSzenario");

			String targetInterface = null;
		    
	        switch (panel.getTargetInterface().getSelectedIndex()) {
	        case 0: targetInterface = "UVS"; break;
	        case 1: targetInterface = "CU"; break;
	        case 2: targetInterface = "OTC"; break;
	        case 3: targetInterface = "RO"; break;
	        case 4: targetInterface = "RO"; break;
	        
	        default:
	            UIUtils.showMessageDialog(frame, "Unbekanntes oder nicht behandeltes Ziel. Index: " + panel.getTargetInterface().getSelectedIndex(), "Mh??", 1);
	            return;
	        }
			
			request.put("interface", targetInterface);
			
			try {
				client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
			} catch (ServiceException | GenericException e1) {
		        ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim Starten des Tests");
			}
		});
		
		panel.getUploadFile().addActionListener(e -> {
            String targetModul = null;
            String targetMethod = null;
            
		    // Here the index picks both the target module and the push method. Indices 3 and 4 go
		    // to the same RO module but call different methods.
		    switch (panel.getTargetInterface().getSelectedIndex()) {
		    case 0: targetModul = "Ford::UVS"; targetMethod = "pushUsedVehicleSales"; break;
		    case 1: targetModul = "Ford::CU"; targetMethod = "pushCustomerUpdate"; break;
		    case 2: targetModul = "Ford::OTC"; targetMethod = "pushOverTheCounter"; break;
		    case 3: targetModul = "Ford::RO"; targetMethod = "pushRepairOrder"; break;
		    case 4: targetModul = "Ford::RO"; targetMethod = "getDigitalServiceRecord"; break;
		    
		    default:
	            UIUtils.showMessageDialog(frame, "Unbekanntes oder nicht behandeltes Ziel. Index: " + panel.getTargetInterface().getSelectedIndex(), "Mh??", 1);
		        return;
		    }
		    
			// A null stored path makes JFileChooser open in the user's default directory.
			String lastPath = client.getConfig().getString("localtests.xfi.lastSelectedPath");
		    JFileChooser chooser = new JFileChooser(lastPath);
		    chooser.setDialogTitle("Übergabedatei wählen");
		    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	
		    int result = chooser.showOpenDialog(panel);
		    
		    if (result == JFileChooser.APPROVE_OPTION) {
		    	File file = chooser.getSelectedFile();
		    	
		    	// The path is saved as soon as a file is chosen, even if the size check below then
		    	// rejects it.
		    	client.getConfig().setString("localtests.xfi.lastSelectedPath", file.getAbsolutePath());
		    	
		    	// The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a larger file is refused with a
		    	// message and never copied.
		    	if (file.length() > 5 /* MB */ * 1024 * 1024) {
		            UIUtils.showMessageDialog(panel, "Die ausgewählte Datei ist zu groß. Falsche Datei gewählt?", "Datei zu groß", 1);
		            return;
		    	}
		    	
		    	File tmpFile = null;
		    	try {
		    		// The chosen file is copied into the DMS tmp directory under a generated name
		    		// starting with "xfi". Only that name, not the path or the content, is put
		    		// into the request.
		    		tmpFile = File.createTempFile("xfi", null, client.getDMSEnvironment().getTmpPath());
					FileUtils.copy(file, tmpFile);

					LOG.info(tmpFile.getAbsolutePath());
					
				    GenericRequest request = new GenericRequest(targetModul, targetMethod);
				    
				    request.put("filename", tmpFile.getName());
	        
				    try {
				    	LOG.debug("Sende manuelle Datei an Server");
	                    // The send is synchronous and runs inside the click handler, so the window
	                    // waits until the server answers.
	                    GenericResponse response = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
				    	LOG.debug("Sendevorgang abgeschlossen");
				    	
	                    if (response != null && response.getResponse() != null) {
	                    	LOG.debug("Rückmeldung vom Server");
	                    	LOG.debug(response.getResponse().toString(2));
	                    }
	                } catch (ServiceException | GenericException e1) {
	                    ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim Upload der Datei");
	                }
				} catch (IOException e1) {
					ExceptionHandler.showUnexpectedErrordialog(panel, e1, null, "Fehler beim Einladen der Datei");
				} finally {
					if (tmpFile != null) {
						// The finally block deletes the temporary copy once the send has returned,
						// whether the upload succeeded, failed or the copy itself threw.
						tmpFile.delete();
					}
				}
		    }
		});

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}	
	
	private void startGenericRequestResponseTest() {
        // The tester has two form variants. Index 0 builds a request from module, method, JSON
        // parameters and a routing choice; any other index parses a complete request typed as free
        // text. Sends run on a worker thread, and every UI change goes through invokeLater.
        final StandardFrame frame = new StandardFrame();
        UIUtils.installEscapeCloseOperation(frame);
        frame.setTitle("GenericRequest/-Response Texter");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // The same indent of four is used for the focus-lost pretty-printing and for every
        // response shown.
        final int indent = 4;
        
        final GenericRequestPanel panel = new GenericRequestPanel();
        UIUtils.installStandardRightClickMenu(panel.getSchemaParameter());
        UIUtils.installStandardRightClickMenu(panel.getSchemaResponse());
        UIUtils.installStandardRightClickMenu(panel.getFreeRequest());
        UIUtils.installStandardRightClickMenu(panel.getFreeResponse());
        frame.setMainComponent(panel);
        
        // Font ermitteln
        {
            String fontString = client.getConfig().getString("localTests.genericrequest.font");
         
            if (fontString != null) {
                // The stored string has the form name-size, which is what the font button writes
                // and what Font.decode reads back.
                Font font = Font.decode(fontString);
                if (font != null) {
                    panel.getFreeRequest().setFont(font);
                    panel.getFreeResponse().setFont(font);
                    panel.getSchemaParameter().setFont(font);
                    panel.getSchemaResponse().setFont(font);
                }
            }
        }
        
        {
            String routingString = client.getConfig().getString("localTests.genericrequest.formular:schema.routing");
         
            if (routingString != null) {
            	// The stored index is parsed without a guard, so a corrupted value throws out of
            	// this method and actionPerformed reports it.
            	int routing = Integer.parseInt(routingString);
            	panel.getSchemaRoutingComboBox().setSelectedIndex(routing);
            }
        }
        
        {
            String formularString = client.getConfig().getString("localTests.genericrequest.formular");
         
            if (formularString != null) {
            	int formular = Integer.parseInt(formularString);
                panel.getFormularVariation().setSelectedIndex(formular);
            } else {
                // With nothing stored, the first variant (the schema form) is selected.
                panel.getFormularVariation().setSelectedIndex(0);
            }
        }

        // The stored value must be a JSON array of objects, and the loop further down fails on any
        // other entry. With the key absent, an empty list is used.
        JSONArray lastSchemaRequests = new JSONArray(client.getConfig().getString("localTests.genericrequest.schema.last-requests", "[]"));
        
        // getString returns null for unset keys, and JTextComponent.setText(null) just clears the
        // field, so a first run starts with empty inputs.
        panel.getSchemaRemoteTarget().setText(client.getConfig().getString("localTests.genericrequest.formular:schema.modul"));
        panel.getSchemaRemoteMethod().setText(client.getConfig().getString("localTests.genericrequest.formular:schema.methode"));
        panel.getSchemaParameter().setText(client.getConfig().getString("localTests.genericrequest.formular:schema.parameter"));
        panel.getFreeRequest().setText(client.getConfig().getString("localTests.genericrequest.formular:free.request"));
        
        panel.getFontButton().addActionListener(e -> {
            String fontString = client.getConfig().getString("localTests.genericrequest.font");
            // With no font saved yet, fontString is null, and Font.decode(null) yields the Dialog
            // font at size 12 as the dialog's starting choice.
            Font font = Font.decode(fontString);

            //Just create dialog object and show it as usual.
        	FontDialog dialog = new FontDialog(frame, "Schriftart wählen", true);
        	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        	dialog.setSelectedFont(font);
        	dialog.setVisible(true);
            
        	// FontDialog Objekt abfragen
            if (!dialog.isCancelSelected()) {
                Font selectedFont = dialog.getSelectedFont();
                // Only name and size are kept, as in "Monospaced-14"; the style is not stored and
                // is lost on the next start.
                String newFontString = selectedFont.getName() + "-" + selectedFont.getSize();
                
                panel.getFreeRequest().setFont(selectedFont);
                panel.getFreeResponse().setFont(selectedFont);
                panel.getSchemaParameter().setFont(selectedFont);
                panel.getSchemaResponse().setFont(selectedFont);
                
                client.getConfig().setString("localTests.genericrequest.font", newFontString);
            }
        });

        // Reformats a text area as indented JSON when it loses focus. Empty text is left as it is,
        // and text that is not a single JSON object (an array, say) stays unchanged while the
        // stack trace is printed.
        FocusAdapter prettyPrintAdapter = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            	JTextArea textArea = (JTextArea)e.getComponent();
            	
            	if (textArea.getText().length() == 0) {
            		return;
            	}
            	
            	try {
					JSONObject json = new JSONObject(textArea.getText());
					
					textArea.setText(json.toString(indent));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
            	
            }
		};
        
		// Filled from the array read above; the combo shows each JSONObject through its toString.
		DefaultComboBoxModel<JSONObject> lastSchemRequest = new DefaultComboBoxModel<>();

        for (int i = 0; i < lastSchemaRequests.length(); i++) {
        	lastSchemRequest.addElement(lastSchemaRequests.getJSONObject(i));
        }
		
		panel.getSchemaLast().setModel(lastSchemRequest);
		panel.getFreeRequest().addFocusListener(prettyPrintAdapter);
		panel.getSchemaParameter().addFocusListener(prettyPrintAdapter);

		panel.getSendButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
	            // The send runs on its own thread so a slow server does not freeze the window; the
	            // UI is locked and unlocked through invokeLater.
	            new Thread() {
					@Override
					public void run() {
			            // The variant index is saved before any check, so even a rejected send
			            // remembers which variant was chosen.
			            client.getConfig().setString("localTests.genericrequest.formular", "" + panel.getFormularVariation().getSelectedIndex());
			            
			            if (panel.getFormularVariation().getSelectedIndex() == 0) {
			                // Module and method are both required in the schema variant, and the
			                // other fields are saved only once they pass.
			                if (panel.getSchemaRemoteTarget().getText().length() == 0 || panel.getSchemaRemoteMethod().getText().length() == 0) {
			                    UIUtils.showMessageDialog(panel, "Kein Modul und/oder Methode angegeben", "Fehlende Angaben", 1);
			                } else {
			                    client.getConfig().setString("localTests.genericrequest.formular:schema.modul", panel.getSchemaRemoteTarget().getText());
			                    client.getConfig().setString("localTests.genericrequest.formular:schema.methode", panel.getSchemaRemoteMethod().getText());
			                    client.getConfig().setString("localTests.genericrequest.formular:schema.parameter", panel.getSchemaParameter().getText());
			                    int routing = panel.getSchemaRoutingComboBox().getSelectedIndex();
			                    client.getConfig().setString("localTests.genericrequest.formular:schema.routing", "" + routing);

			                    GenericResponse response = null;
			                    GenericException exception = null;
			                    String destination = null;
			                    
		                        // The routing index selects where the request goes: 0 is handled
		                        // inside this client, 1 and 2 are sent to the server with
		                        // different destinations. Any other index shows a dialog and
		                        // aborts.
		                        switch (routing) {
		                        case 0: destination = "client::local"; break;
		                        case 1: destination = "server::local"; break;
		                        case 2: destination = "server::cobol"; break;
		                        
		                        default:
		                            UIUtils.showConfirmDialog(frame,  "Unbekanntes Routing: " + routing, "Routing unbekannt", "Routing unbekannt", 1);
		                            return;
		                        }

	                            try {
	                                // The parameter field must hold a JSON object; even empty text
	                                // makes new JSONObject throw, which ends in the
	                                // "interpretieren" dialog.
	                                JSONObject params = new JSONObject(panel.getSchemaParameter().getText());
	                                GenericRequest r = GenericRequest.build(panel.getSchemaRemoteTarget().getText(), panel.getSchemaRemoteMethod().getText(), params);

	                                // Destination gesetzt?
	                                if (destination != null) {
	                                	// Ja, dann wird dieser Wert verwendet
	                                	r.setDestination(destination);
	                                }
	                                
	                                // The inputs are locked and the old result cleared before
	                                // sending. The finally block below queues the unlock on every
	                                // path, including the early returns.
	                                SwingUtilities.invokeLater(() -> {
	                                    panel.getSchemaRoutingComboBox().setEnabled(false);
	                                    panel.getSchemaRemoteTarget().setEnabled(false);
	                                    panel.getSchemaRemoteMethod().setEnabled(false);
	                                    panel.getSchemaParameter().setEnabled(false);
	                                    panel.getSendButton().setEnabled(false);
	                                    panel.getStatusLabel().setText("Verarbeite ...");
	                                    panel.getSchemaResponse().setText("");
	                                    panel.getSchemaResultType().setText("");
	                                    panel.getSchemaResultType().setBackground(null);
	                                });
	                                
	                                // With client::local the request is handled by this client's
	                                // own genericMessageReceived without a login session; every
	                                // other destination goes to the server with the current login
	                                // session.
	                                if ("client::local".equalsIgnoreCase(r.getDestination())) {
	                                	response = client.genericMessageReceived(null, r);
	                                } else {
                                		// Ansonsten auf den Server senden
		                                response = client.getServerEngine().getGenericService().sendMessageWithReturn(getLoginSession(), r);
	                                }
	                            } catch (ServiceException e1) {
	                                // Transport and parse failures show a dialog and return. A
	                                // GenericException is kept instead, so its JSON can be
	                                // displayed as the result.
	                                ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler bei der Übermittlung der Nachricht");
	                                return;
	                            } catch (JSONException | GenericFormatException e1) {
	                                ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim interpretieren des Requests");
	                                return;
	                            } catch (GenericException e1) {
	                            	// Fehler nach oben weiterreichen
	                                exception = e1;
	                            } finally {
	                                SwingUtilities.invokeLater(() -> {
	                                    panel.getSchemaRoutingComboBox().setEnabled(true);
	                                    panel.getSchemaRemoteTarget().setEnabled(true);
	                                    panel.getSchemaRemoteMethod().setEnabled(true);
	                                    panel.getSchemaParameter().setEnabled(true);
	                                    panel.getSendButton().setEnabled(true);
	                                    panel.getStatusLabel().setText("Bereit");
	                                });
	                            }
	                            
			                    // The outcome is copied into final variables because the lambda
			                    // below may only capture final or effectively final locals.
			                    final GenericException finalException = exception;
	                            final GenericResponse finalResponse = response;
	                            
		                        // An error shows "Fehler" on red (255, 125, 125) with the
		                        // exception JSON. Success shows "Erfolg" on green (203, 239, 179)
		                        // with the response body.
		                        SwingUtilities.invokeLater(() -> {
		                        	if (finalException != null) {
			                            panel.getSchemaResultType().setText("Fehler");
	                                    panel.getSchemaResultType().setBackground(new Color(255, 125, 125));
		                            	panel.getSchemaResponse().setText(finalException.toJSON().toString(indent));
		                            	
		                            } else {
			                            panel.getSchemaResultType().setText("Erfolg");
	                                    panel.getSchemaResultType().setBackground(new Color(203, 239, 179));
	                                    
		                                // With no response body, the result area stays empty, as
		                                // cleared before sending.
		                                if (finalResponse.getResponse() != null) {
		                                    panel.getSchemaResponse().setText(finalResponse.getResponse().toString(indent));
		                                    SwingUtilities.invokeLater(() -> UIUtils.scrollToTop(panel.getSchemaResponseScrollPane()));
		                                }
		                            }
		                        });
			                }
			            } else {
				            // The free variant saves the raw text first, then parses it as a whole
				            // request. It is always sent to the server, so no client::local path
				            // exists here.
				            client.getConfig().setString("localTests.genericrequest.formular:free.request", panel.getFreeRequest().getText());

				            GenericResponse response = null;
			                GenericException exception = null;
	                        try {
	                            GenericRequest r = GenericRequest.parseFrom(panel.getFreeRequest().getText());
	                            
                                SwingUtilities.invokeLater(() -> {
                                    // Oberfläche sperren
                                    panel.getFreeRequest().setEnabled(false);
                                    panel.getStatusLabel().setText("Verarbeite ...");
                                    panel.getFreeResponse().setText("");
                                });
                                
	                            // getLoginSession is called here and can throw a RuntimeException
	                            // that none of the catches below handle; the finally block still
	                            // unlocks the input.
	                            response = client.getServerEngine().getGenericService().sendMessageWithReturn(getLoginSession(), r);
	                        } catch (ServiceException e1) {
	                            ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler bei der Übermittlung der Nachricht");
	                            return;
	                        } catch (JSONException | GenericFormatException e1) {
	                            ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim interpretieren des Requests");
	                            return;
	                        } catch (GenericException e1) {
                            	// Fehler nach oben weiterreichen
	                            exception = e1;
	                        } finally {
	                            SwingUtilities.invokeLater(() -> {
	                                panel.getFreeRequest().setEnabled(true);
	                                panel.getStatusLabel().setText("Bereit");
	                            });
	                        }
				            
	                        final GenericException finalException = exception;
	                        final GenericResponse finalResponse = response;
	                        
	                        SwingUtilities.invokeLater(() -> {
	                        	if (finalException != null) {
	                        		panel.getFreeResponse().setText(finalException.toJSON().toString(indent));
	                        	} else {
		                            // Unlike the schema variant, the whole response including its
		                            // envelope is shown, via toJSON, not only the body.
		                            panel.getFreeResponse().setText(finalResponse.toJSON().toString(indent));
		                            UIUtils.scrollToTop(panel.getFreeResponseScrollPane());
	                        	}
	                        });
	                    }
	        		}
	        	}.start();
			}
		});
		
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The size is saved on close and read back with an 800 x 650 default the next time
				// the tester opens.
				client.getConfig().setDimension("localTests.genericrequest.frame-size", frame.getSize());
			}
		});

		Dimension d = client.getConfig().getDimension("localTests.genericrequest.frame-size", new Dimension(800, 650));

		frame.setSize(d);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	private void startJassyImport() {
		try {
			// Takes the importer for the login session, server engine and DMS environment under
			// the name "jassyimport" and starts the import. A missing session throws before the
			// JassyException catch and is reported by actionPerformed.
			JassyFahrzeugimporter importer = JassyFahrzeugimporter.getInstance(getLoginSession(), client.getServerEngine(), client.getDMSEnvironment(), "jassyimport");
			importer.startImport();
			
		} catch (JassyException e) {
			LOG.error("Fehler beim Start", e);
			UIUtils.showMessageDialog(null, "Fehler beim Start: " + e.getLocalizedMessage(), "Fehler beim Start", 1);
		}
	}
	
	private void startJGenericRequestResponseTest() {
        // Sends hand-built JSON-RPC 2.0 requests as raw bytes over the comm engine and keeps a
        // history of up to MAX_HISTORY_SIZE recent requests, one per method. All settings live
        // under configPrefix.
        final StandardFrame frame = new StandardFrame();
        UIUtils.installEscapeCloseOperation(frame);
        frame.setTitle("JGenericRequest/-Response Texter");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        final int indent = 4;
        
        final JGenericRequestPanel panel = new JGenericRequestPanel();
        UIUtils.installStandardRightClickMenu(panel.getTargetParameter());
        UIUtils.installStandardRightClickMenu(panel.getResponse());
        frame.setMainComponent(panel);

        Config config = client.getConfig();
        
        // Every Config key of this tester starts with this prefix, which keeps its values apart
        // from those of the GenericRequest tester.
        String configPrefix = "localTests.jgenericrequest.";
        
        // Font ermitteln
        {
            String fontString = config.getString(configPrefix + "font");
         
            if (fontString != null) {
                Font font = Font.decode(fontString);
                if (font != null) {
                    panel.getTargetParameter().setFont(font);
                    panel.getResponse().setFont(font);
                }
            }
        }
        
        // Routing wiederherstellen
        {
            String routingString = config.getString(configPrefix + "formular:schema.routing");
         
            if (routingString != null) {
            	int routing = Integer.parseInt(routingString);
            	panel.getSchemaRoutingComboBox().setSelectedIndex(routing);
            }
        }

        // Caps the stored and shown history; with 10, an eleventh distinct method pushes the
        // oldest entry out.
        int MAX_HISTORY_SIZE = 10;
        JSONArray historyArray = new JSONArray(config.getString(configPrefix + "schema.last-requests", "[]"));
        DefaultComboBoxModel<JSONObject> historyModel = new DefaultComboBoxModel<>();
        
        for (int i = 0; i < historyArray.length(); i++) {
        	historyModel.addElement(historyArray.getJSONObject(i));
        }
        
        panel.getHistoryRequests().setModel(historyModel);
        // The history combo shows only the "method" member of each entry, and anything that is not
        // a JSONObject renders as empty text.
        panel.getHistoryRequests().setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof JSONObject) {
                    JSONObject json = (JSONObject) value;
                    String method = json.optString("method", "");
                    setText(method);
                } else {
                    setText("");
                }
                return this;
            }
        });

        panel.getHistoryRequests().addActionListener(e -> {
            // Choosing a history entry writes its method, parameters and routing back into the
            // form and clears the previous result.
            Object sel = panel.getHistoryRequests().getSelectedItem();
            if (!(sel instanceof JSONObject)) {
                return;
            }

            JSONObject json = (JSONObject) sel;

            String method = json.optString("method", "");
            Object paramsObj = json.opt("params");
            int routing = json.optInt("routing", 0);

            // Target/Methode befüllen
            panel.getRemoteTarget().setText(method);

            // Parameter befüllen
            if (paramsObj instanceof JSONObject) {
                panel.getTargetParameter().setText(((JSONObject) paramsObj).toString(indent));
            } else if (JSONObject.NULL.equals(paramsObj) || paramsObj == null) {
                panel.getTargetParameter().setText("");
            } else {
                panel.getTargetParameter().setText(String.valueOf(paramsObj));
            }

            // Routing setzen (falls vorhanden)
            if (routing >= 0 && routing < panel.getSchemaRoutingComboBox().getItemCount()) {
                panel.getSchemaRoutingComboBox().setSelectedIndex(routing);
            }
            
            panel.getResponse().setText("");
            panel.getResultType().setText("");
            panel.getResultType().setBackground(null);
        });
        
        panel.getRemoteTarget().setText(config.getString(configPrefix + "formular:schema.target"));
        panel.getTargetParameter().setText(config.getString(configPrefix + "formular:schema.parameter"));
        
        panel.getFontButton().addActionListener(e -> {
            String fontString = config.getString(configPrefix + "font");
            Font font = Font.decode(fontString);

            //Just create dialog object and show it as usual.
        	FontDialog dialog = new FontDialog(frame, "Schriftart wählen", true);
        	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        	dialog.setSelectedFont(font);
        	dialog.setVisible(true);
            
        	// FontDialog Objekt abfragen
            if (!dialog.isCancelSelected()) {
                Font selectedFont = dialog.getSelectedFont();
                String newFontString = selectedFont.getName() + "-" + selectedFont.getSize();
                
                panel.getTargetParameter().setFont(selectedFont);
                panel.getResponse().setFont(selectedFont);
                
                config.setString(configPrefix + "font", newFontString);
            }
        });

        FocusAdapter prettyPrintAdapter = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
            	JTextArea textArea = (JTextArea)e.getComponent();
            	
            	if (textArea.getText().length() == 0) {
            		return;
            	}
            	
            	try {
					JSONObject json = new JSONObject(textArea.getText());
					
					textArea.setText(json.toString(indent));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
            }
		};
        
		panel.getTargetParameter().addFocusListener(prettyPrintAdapter);

		panel.getSendButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
                // The old result is cleared on the event thread before the worker starts.
                panel.getResponse().setText("");
                panel.getResultType().setText("");
                panel.getResultType().setBackground(null);

                new Thread() {
					@Override
					public void run() {
	                    // Only the target is required; an empty parameter field is allowed and
	                    // becomes JSON null in the request.
	                    if (panel.getRemoteTarget().getText().length() == 0) {
	                        UIUtils.showMessageDialog(panel, "Kein Target angegeben", "Fehlende Angaben", 1);
	                        return;
	                    }
	                    
	                    // The form is saved before the routing check, so even an unknown routing
	                    // keeps the entered target and parameters.
	                    config.setString(configPrefix + "formular:schema.target", panel.getRemoteTarget().getText());
	                    config.setString(configPrefix + "formular:schema.parameter", panel.getTargetParameter().getText());
	                    int routing = panel.getSchemaRoutingComboBox().getSelectedIndex();
	                    config.setString(configPrefix + "formular:schema.routing", "" + routing);
	
	                    String destination = null;

	                    switch (routing) {
                        case 0: destination = "client::local"; break;
                        case 1: destination = "server::local"; break;
                        case 2: destination = "server::cobol"; break;

                        default:
                            UIUtils.showConfirmDialog(frame,  "Unbekanntes Routing: " + routing, "Routing unbekannt", "Routing unbekannt", 1);
                            return;
	                    }

	                    JSONObject params = null;
	                    // Non-empty parameter text must parse as a JSON object, otherwise a dialog
	                    // is shown and nothing is sent or recorded.
	                    if (panel.getTargetParameter().getText().length() != 0) {
                            try {
                            	params = new JSONObject(panel.getTargetParameter().getText());
                            } catch (JSONException e1) {
                                ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim interpretieren der Parameter");
                                return;
                            }
	                    }

	                    // Verlauf aktualisieren
	                    try {
	                        // Each history entry stores method, routing, params and a timestamp of
	                        // the send, which is what the history listener reads back.
	                        JSONObject historyEntry = new JSONObject();
	                        historyEntry.put("method", panel.getRemoteTarget().getText());
	                        historyEntry.put("routing", routing);
	                        historyEntry.put("params", params != null ? params : JSONObject.NULL);
	                        historyEntry.put("last-ts", System.currentTimeMillis());

	                        // The new entry goes first, followed by the stored entries whose
	                        // method differs, so each method appears once, newest first. For
	                        // example, history [a, b, c] and a send of b gives [b, a, c].
	                        JSONArray existing = new JSONArray(config.getString(configPrefix + "schema.last-requests", "[]"));
	                        JSONArray merged = new JSONArray();

	                        // Eigene Configs entfernen und oben einsortieren
	                        merged.put(historyEntry);

	                        for (int i = 0; i < existing.length(); i++) {
	                            JSONObject o = existing.getJSONObject(i);
	                            String m = o.optString("method", "");

	                            if (!m.equals(historyEntry.optString("method"))) {
	                                merged.put(o);
	                            }
	                        }

	                        // Max X Einträge
	                        JSONArray trimmed = new JSONArray();
	                        // After the merge only the first MAX_HISTORY_SIZE entries are kept and
	                        // saved.
	                        for (int i = 0; i < merged.length() && i < MAX_HISTORY_SIZE; i++) {
	                            trimmed.put(merged.getJSONObject(i));
	                        }

	                        config.setString(configPrefix + "schema.last-requests", trimmed.toString());

	                        // UI aktualisieren
	                        SwingUtilities.invokeLater(() -> {
	                            // The combo model is rebuilt on the event thread from the trimmed
	                            // list, and the entry just sent is selected.
	                            historyModel.removeAllElements();

	                            for (int index = 0; index < trimmed.length(); index++) {
	                                historyModel.addElement(trimmed.getJSONObject(index));
	                            }

	                            panel.getHistoryRequests().setSelectedItem(historyEntry);
	                        });
	                    } catch (JSONException ex) {
	                        // A failure while updating the history is only printed; the request
	                        // below is still sent.
	                        ex.printStackTrace();
	                    }

	                    // The body follows the JSON-RPC 2.0 shape: method, params, version and a
	                    // random UUID id. An extra ctx member carries the login session id as a
	                    // string and the routing destination.
	                    JSONObject jsonRpcRequest = new JSONObject();
	                    jsonRpcRequest.put("method", panel.getRemoteTarget().getText());
	                    jsonRpcRequest.put("params", params != null ? params : JSONObject.NULL);
	                    jsonRpcRequest.put("jsonrpc", "2.0");
	                    jsonRpcRequest.put("id", UUID.randomUUID().toString());

	                    JSONObject ctx = new JSONObject();
	                    // getLoginSession can throw here, before the UI is locked, and the
	                    // exception ends this thread uncaught.
	                    ctx.put("login-session-id", "" + getLoginSession().getSessionId());
	                    ctx.put("destination", destination);
	                    jsonRpcRequest.put("ctx", ctx);
	                    
	                    JSONObject response = null;
	
                        try {
                            SwingUtilities.invokeLater(() -> {
                                panel.getSchemaRoutingComboBox().setEnabled(false);
                                panel.getRemoteTarget().setEnabled(false);
                                panel.getTargetParameter().setEnabled(false);
                                panel.getSendButton().setEnabled(false);
                                panel.getStatusLabel().setText("Verarbeite ...");
                            });
                            
                            // The JSON text is encoded as UTF-8 and the reply bytes are decoded as
                            // UTF-8 before being parsed into a JSONObject.
                            response = new JSONObject(new String(client.getServerEngine().getCommEngine().callRemoteMethod("GenericService", (short) 2, jsonRpcRequest.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
                            
                        } catch (InterruptedException | RemoteException e1) {
                            ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler bei der Übermittlung der Nachricht");
                            return;
                        } catch (JSONException e1) {
                            ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim interpretieren des Requests");
                            return;
                        } finally {
                            SwingUtilities.invokeLater(() -> {
                                panel.getSchemaRoutingComboBox().setEnabled(true);
                                panel.getRemoteTarget().setEnabled(true);
                                panel.getTargetParameter().setEnabled(true);
                                panel.getSendButton().setEnabled(true);
                                panel.getStatusLabel().setText("Bereit");
                            });
                        }
	                    
                        final JSONObject finalResponse = response;
                        
                        SwingUtilities.invokeLater(() -> {
                        	// An error member in the reply takes precedence; otherwise the result
                        	// object is shown, or empty text when there is none.
                        	JSONObject result = JSONUtils.getJSONObjectOrNull(finalResponse, "result");
                        	JSONObject error = JSONUtils.getJSONObjectOrNull(finalResponse, "error");
                        	
                            if (error != null) {
                                panel.getResultType().setText("Fehler");
                                panel.getResultType().setBackground(new Color(255, 125, 125));
                                panel.getResponse().setText(error.toString(indent));
                                
                            } else {
                                panel.getResultType().setText("Erfolg");
                                panel.getResultType().setBackground(new Color(203, 239, 179));
                                
                                if (result != null) {
                                    panel.getResponse().setText(result.toString(indent));
                                    
                                    SwingUtilities.invokeLater(() -> UIUtils.scrollToTop(panel.getSchemaResponseScrollPane()));
                                } else {
                                    panel.getResponse().setText("");
                                    
                                    SwingUtilities.invokeLater(() -> UIUtils.scrollToTop(panel.getSchemaResponseScrollPane()));
                                }
                            }
                        });
					}
        		}.start();
			}
		});
		
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The window size is saved under the tester's prefix and restored with an 800 x
				// 650 default.
				config.setDimension(configPrefix + "frame-size", frame.getSize());
			}
		});

		Dimension d = config.getDimension(configPrefix + "frame-size", new Dimension(800, 650));

		frame.setSize(d);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	// Führt einen Ping über JSON RPC durch
	private void startJSONRPCPing() {
		// The ping runs on a new thread and reads the session field directly instead of going
		// through getLoginSession. It calls hello on the typed remote service with a fixed message
		// and logs the response() value.
		new Thread() {
			@Override
			public void run() {
				try {
					HelloWorldService.HelloOut response = session.getLoginSession().getRemoteService(HelloWorldService.class).hello(HelloWorldService.HelloIn.builder().message("Hallo Welt").build());
					
					LOG.info("Antwort vom JSON-RPC Ping: " + response.response());
				} catch (de.renvofen.jgeneric.RemoteException e) {
					ExceptionHandler.showUnexpectedErrordialog(frame, e, null, "Fehler beim JSON-RPC Ping");
				}

			}
		}.start();
	}

	private void startKonfigurationstest() {
        // Reads the server configuration, overrides two port settings and writes the result back
        // with setConfiguration, logging the server's reply.
        GenericRequest request = new GenericRequest("core");
        
        request.setMethod("getConfiguration");
        
        try {
            GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(getLoginSession(), request);
            JSONObject response = genericResponse.getResponse();
            
            Properties prop = new Properties();
            // The "config" member is properties-file text; getString throws JSONException when it
            // is missing, and the catch below shows that.
            StringReader in = new StringReader(response.getString("config"));
            
            prop.load(in);
            
            // The ports are written as bracketed list strings, the way they are put back into the
            // stored configuration.
            prop.setProperty("httpserver.ports", "[37269]");
            prop.setProperty("httpserver.ports.ssl", "[37270]");
            
            StringWriter writer = new StringWriter();
            
            // Properties.store writes a date comment line, escapes values by the properties rules
            // and keeps no key order, so the text sent back differs in layout from what was read.
            prop.store(writer, null);
    		
            JSONObject params = new JSONObject();
            
            params.put("version", 1);
            params.put("config", writer.toString());
            
            // The same request object is reused, and its method and params are replaced before the
            // second send.
            request.setMethod("setConfiguration");
            request.setParams(params);
            
            genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(getLoginSession(), request);
            response = genericResponse.getResponse();
            LOG.info(response.toString(3));
        } catch (Exception e) {
           ExceptionHandler.showUnexpectedErrordialog(null, e);
        }
    }
	
	private void startLicenseUpdate() {
		// Sends updateLicense to the license module with the login session and confirms with a
		// message once the send returns.
		GenericRequest request = new GenericRequest("Core::License");
		request.setMethod("updateLicense");
		
        try {
			client.getServerEngine().getGenericService().sendMessageWithReturn(getLoginSession(), request);
			UIUtils.showMessageDialog(frame, "Lizenz erfolgreich angefragt", "Erfolg", 2);
		} catch (Exception e) {
			ExceptionHandler.showUnexpectedErrordialog(null, e);
		}
	}
	
	private void startMassenSMSTest() {
		// Writes a temporary semicolon-separated CSV with a header and two sample rows and hands
		// it to sendMassSMS. A missing session throws from getLoginSession, which is not an
		// IOException, so actionPerformed reports it.
		File tmpCSV = null;
		PrintWriter out = null;
		
		try {
			final SMSSender smsSender;
			
			smsSender = new SMSSender(getLoginSession(), client.getServerEngine());
		
			tmpCSV = File.createTempFile("csv", ".csv");
			// deleteOnExit removes the file only when the JVM exits, so it still exists while
			// sendMassSMS reads it.
			tmpCSV.deleteOnExit();

			// Written as ISO8859-1 so the umlaut and ß in the header and rows are single bytes;
			// the serial-letter tests read their CSV sources in the same charset.
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmpCSV), "ISO8859-1"));
			
			out.println("NUMMER;NAME 1;NAME 2;STRAßE;LAND;PLZ;ORT;TELEFON PRIVAT;TELEFON GESCH.;MOBILTELEFON;ADRESSANREDE;BRIEFANREDE;TITEL/ANREDENAME;GEBURTSTAG");
			out.println("10001;Max Mustermann;;Musterstraße 1;Deutschland;12345;Musterort;030 000000;030 000000;0151 00000000;Herr;Sehr geehrter Herr;Mustermann;01.01.1980");
			out.println("10002;Elfriede Mustermann;;Musterstraße 1;Deutschland;12345;Musterort;030 000000;030 000000;0151 00000000;Frau;Sehr geehrte Frau;Mustermann;01.01.1978");
			// The writer is closed before sending so all rows are flushed to disk; the second
			// close in the finally block is harmless because PrintWriter ignores repeated closes.
			out.close();
			
			smsSender.sendMassSMS(tmpCSV);
		} catch (IOException e) {
			ExceptionHandler.showUnexpectedErrordialog(frame, e, null, "Fehler beim Versand der Massen-SMS");
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
	
	private void startMobileTransfer() {
		try {
			// Calls mobileTransfer with fixed account arguments and two true flags, and shows any
			// TransferException with the launcher frame as parent.
			client.getBoerseTransferService().mobileTransfer(getLoginSession(), "testuser1", "YOUR_PASSWORD", true, true);
		} catch (TransferException e) {
			ExceptionHandler.showUnexpectedErrordialog(frame, e, null, "Fehler bei der Übertragung an mobile.de");
		}
	}
	
	private void startSendMailTest() {
		// A small mail form that restores the last To, CC and BCC addresses, checks its inputs and
		// sends one plain-text part through the client's mail server.
		final StandardFrame frame = new StandardFrame();
		frame.setTitle("Mail Test");
		
		final EmailTestPanel panel = new EmailTestPanel();
		frame.setMainComponent(panel);
	
		{
			// Schreibe alte Angaben 
			String to = client.getConfig().getString("localTests.sendmail.to");
			if (to != null) {
				panel.getMailTo().setText(to);
			}
	
			String cc = client.getConfig().getString("localTests.sendmail.cc");
			if (cc != null) {
				panel.getMailCC().setText(cc);
			}
			
			String bcc = client.getConfig().getString("localTests.sendmail.bcc");
			if (bcc != null) {
				panel.getMailBCC().setText(bcc);
			}
		}
		
		ActionListener send = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Recipient, subject and body must all be non-empty. Each check shows a message
				// and returns before anything is sent.
				if ("".equals(panel.getMailTo().getText())) {
					UIUtils.showMessageDialog(frame, "Eine Empfängeradresse wäre klasse!", "Mh??", 1);
					return;
				}
				
				if ("".equals(panel.getSubject().getText())) {
					UIUtils.showMessageDialog(frame, "Ein Titel muss schon mal angegeben werden", "Mh??", 1);
					return;
				}
				
				if ("".equals(panel.getMessage().getText())) {
					UIUtils.showMessageDialog(frame, "Ohne Inhalt habe ich keine Luste eine Mail zu versenden", "Mh??", 1);
					return;
				}
				
				// Each field becomes a one-element array; CC and BCC stay null when empty instead
				// of holding an empty string.
				String to[] = new String[] { panel.getMailTo().getText() };
				String cc[] = null;
				String bcc[] = null;
				
				if (!"".equals(panel.getMailCC().getText())) {
					cc = new String[] { panel.getMailCC().getText() };
				}
				
				if (!"".equals(panel.getMailBCC().getText())) {
					bcc = new String[] { panel.getMailBCC().getText() };
				}
				
				try {
				    String subject = panel.getSubject().getText();
				    String plainMessage = panel.getMessage().getText();
				    // The body is encoded as UTF-8 to match the charset declared in the part's
				    // content type.
				    MailBodyPart textPart = new MailBodyPart("text/plain; charset=UTF-8", plainMessage.getBytes("UTF-8"));
				    
				    client.getMailServer().sendMail(null, to, cc, bcc, subject, new MailBodyPart[] { textPart }, null);
					
					// Adressen speichern
					client.getConfig().setString("localTests.sendmail.to", panel.getMailTo().getText());
					// The addresses are saved and the window closed only after sendMail returned
					// without an exception.
					client.getConfig().setString("localTests.sendmail.cc", panel.getMailCC().getText());
					client.getConfig().setString("localTests.sendmail.bcc", panel.getMailBCC().getText());
					frame.dispose();
				} catch (Exception e1) {
					LOG.error("Senden der Mail schlug fehl: " + e1.getLocalizedMessage(), e1);
					// Every failure, including the encoding call above, is logged and shown in the
					// form, which stays open for another try.
					UIUtils.showMessageDialog(frame, "Ging ned: " + e1.getLocalizedMessage(), "Kaputt", 1);
				}
			}
		};
		
		panel.getSendMail().addActionListener(send);

		frame.setSize(500, 400);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private void startSerienbrieftest() {
		// Runs a Word serial letter through the newer export API: a CSV file is fed into an
		// ExportContext that a SerialLetterView listens to.
		StandardFrame frame = new StandardFrame();
		frame.setTitle("Word-Serienbrief-Tester");
		
		WordSerienbriefTestPanel panel = new WordSerienbriefTestPanel();
		frame.setMainComponent(panel);
		
		String previousPathSerialLetterSource = client.getConfig().getString("localTests.wordSerienbrief.lastSerialLetterPath");		
		String previousPathDataSource = client.getConfig().getString("localTests.wordSerienbrief.lastDataSourcePath");
		
		if (previousPathSerialLetterSource != null) {
			panel.getSerialLetterSource().setText(previousPathSerialLetterSource);
		}
		
		if (previousPathDataSource != null) {
			panel.getDataSource().setText(previousPathDataSource);
		}
		
		panel.getOpenSerialLetterButton().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = null;
				
				// The chooser starts from the path read when the frame opened, not from a file
				// picked later in the same window, although each pick is saved to Config.
				if (previousPathSerialLetterSource != null) {
					chooser = new JFileChooser(previousPathSerialLetterSource);
				} else {
					chooser = new JFileChooser();
				}

				final FileNameExtensionFilter doc = new FileNameExtensionFilter("Word-Dokument (*.doc, *.docx, *.dot, *.dotx)", "doc", "docx", "dot", "dotx");

				chooser.setFileFilter(doc);
				
				int returnVal = chooser.showOpenDialog(null);
				
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					
					client.getConfig().setString("localTests.wordSerienbrief.lastSerialLetterPath", file.getAbsolutePath());
					panel.getSerialLetterSource().setText(file.getAbsolutePath());
				}
			}
		});
		
		panel.getOpenDataSourceButton().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = null;
				
				if (previousPathDataSource != null) {
					chooser = new JFileChooser(previousPathDataSource);
				} else {
					chooser = new JFileChooser();
				}

				final FileNameExtensionFilter csv = new FileNameExtensionFilter("CSV (MS-DOS) (*.csv)", "csv");

				chooser.setFileFilter(csv);
				
				int returnVal = chooser.showOpenDialog(null);
				
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					
					client.getConfig().setString("localTests.wordSerienbrief.lastDataSourcePath", file.getAbsolutePath());
					panel.getDataSource().setText(file.getAbsolutePath());
				}
			}
		});
		
		panel.getStartButton().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					File wordDocument = null;
					File csvDocument = null;
					
					// Both paths must be non-empty; whether the files exist shows only when the
					// CSV is opened below.
					if ("".equals(panel.getSerialLetterSource().getText())) {
						UIUtils.showMessageDialog(frame, "Nüscht! Serienbrief?", "Mh??", 1);
						return;
					}
					
					wordDocument = new File(panel.getSerialLetterSource().getText());
					
					if ("".equals(panel.getDataSource().getText())) {
						UIUtils.showMessageDialog(frame, "Nüscht! Datenquelle? Ne?? Nich??", "Mh??", 1);
						return;
					}
					
					csvDocument = new File(panel.getDataSource().getText());
					
					SerialLetterExecuteAction executeAction = null;
					
					// Index 1 opens and index 2 prints the letter; index 0 or any other index
					// leaves the action null.
					switch (panel.getFixedAction().getSelectedIndex()) {
					case 1: executeAction = SerialLetterExecuteAction.SerienbriefÖffnen; break; 
					case 2: executeAction = SerialLetterExecuteAction.SerienbriefDrucken; break;
					default: break;
					}
					
					// The source is read as ISO-8859-1, the same encoding startMassenSMSTest
					// writes. Opened first, so a missing source starts no export.
					final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(csvDocument), "ISO8859-1"));
					
					// The view listens to the context, and startSave writes the export to a
					// temporary CSV. That file is deleted only when the JVM exits.
					ExportContext context = ExportContext.createNewDataExportContext();
					
					SerialLetterView view = new SerialLetterView(context, null, wordDocument, "Serienbrieftest (Dieser Text kommt aus dem DMS)", executeAction);
					
					context.addExportListener(view);

					File tmpFile = File.createTempFile("export", ".csv");
					
					tmpFile.deleteOnExit();
					
					context.startSave(tmpFile, ExportFormat.CSV, -1);
					
					// The worker thread feeds the context line by line and sleeps 0 to 99 ms
					// before each line. The first line's columns become headers, followed by
					// startData, and every later line's columns become data.
					new Thread() {
						@Override
						public void run() {
							try {							
								boolean header = true;
								String line = null;
	
								while ((line = in.readLine()) != null) {
									Thread.sleep((long) (Math.random() * 100));

									// String.split drops trailing empty strings, so a line like
									// "1;2;;" yields only two values and that row gets fewer cells
									// than there are headers.
									String[] cols = line.split(";");
									
									for (String col : cols) {
										if (header) {
											context.appendHeader(col, 1, null, null);
										} else {
											context.appendData(col);
										}
									}
									
									if (header) {
										context.startData();
										
										header = false;
									}
									
									// createNewRow runs after every line, including the header
									// line. For example, "A;B" then "1;2" gives appendHeader A,
									// appendHeader B, startData, createNewRow, appendData 1,
									// appendData 2, createNewRow.
									context.createNewRow();
								}
							} catch (Exception e1) {
								LOG.error("Fehler beim Start: " + e1.getLocalizedMessage(), e1);
								UIUtils.showMessageDialog(null, "Fehler beim Start: " + e1.getLocalizedMessage(), "Fehler", 1);
							} finally {
								try {
									// Context and reader are closed on every path. Close errors
									// are ignored because the export is already finished or failed
									// at that point.
									context.close();
								} catch (ExportException e) {
									// Bei Fehlern wird das hier nichts nutzen :)
								}
								
								try {
									in.close();
								} catch (IOException e) {
									// Bei Fehlern wird das hier nichts nutzen :)
								}
							}
						}
					}.start();
					
					// The tester window closes at once while the worker thread keeps feeding the
					// export in the background.
					frame.dispose();
				} catch (Exception e1) {
					// Errors before the thread starts, such as a CSV path that does not exist, are
					// logged and shown here.
					LOG.error("Fehler beim Start: " + e1.getLocalizedMessage(), e1);
					UIUtils.showMessageDialog(null, "Fehler beim Start: " + e1.getLocalizedMessage(), "Fehler", 1);
				}
			}
		});

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	private void startSerienbrieftestAlt() {
		// The same form as the serial-letter test above, but driven by the older online exporter:
		// each raw CSV line goes whole to exportCSVLine, and the lines are not split here.
		StandardFrame frame = new StandardFrame();
		frame.setTitle("Word-Serienbrief-Tester");
		
		WordSerienbriefTestPanel panel = new WordSerienbriefTestPanel();
		frame.setMainComponent(panel);
		
		String previousPathSerialLetterSource = client.getConfig().getString("localTests.wordSerienbrief.lastSerialLetterPath");		
		String previousPathDataSource = client.getConfig().getString("localTests.wordSerienbrief.lastDataSourcePath");
		
		if (previousPathSerialLetterSource != null) {
			panel.getSerialLetterSource().setText(previousPathSerialLetterSource);
		}
		
		if (previousPathDataSource != null) {
			panel.getDataSource().setText(previousPathDataSource);
		}
		
		panel.getOpenSerialLetterButton().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = null;
				
				if (previousPathSerialLetterSource != null) {
					chooser = new JFileChooser(previousPathSerialLetterSource);
				} else {
					chooser = new JFileChooser();
				}

				final FileNameExtensionFilter doc = new FileNameExtensionFilter("Word-Dokument (*.doc, *.docx, *.dot, *.dotx)", "doc", "docx", "dot", "dotx");

				chooser.setFileFilter(doc);
				
				int returnVal = chooser.showOpenDialog(null);
				
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					
					client.getConfig().setString("localTests.wordSerienbrief.lastSerialLetterPath", file.getAbsolutePath());
					panel.getSerialLetterSource().setText(file.getAbsolutePath());
				}
			}
		});
		
		panel.getOpenDataSourceButton().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = null;
				
				if (previousPathDataSource != null) {
					chooser = new JFileChooser(previousPathDataSource);
				} else {
					chooser = new JFileChooser();
				}

				final FileNameExtensionFilter csv = new FileNameExtensionFilter("CSV (MS-DOS) (*.csv)", "csv");

				chooser.setFileFilter(csv);
				
				int returnVal = chooser.showOpenDialog(null);
				
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					
					client.getConfig().setString("localTests.wordSerienbrief.lastDataSourcePath", file.getAbsolutePath());
					panel.getDataSource().setText(file.getAbsolutePath());
				}
			}
		});
		
		panel.getStartButton().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					File wordDocument = null;
					File csvDocument = null;
					
					if ("".equals(panel.getSerialLetterSource().getText())) {
						UIUtils.showMessageDialog(frame, "Nüscht! Serienbrief?", "Mh??", 1);
						return;
					}
					
					wordDocument = new File(panel.getSerialLetterSource().getText());
					
					if ("".equals(panel.getDataSource().getText())) {
						UIUtils.showMessageDialog(frame, "Nüscht! Datenquelle? Ne?? Nich??", "Mh??", 1);
						return;
					}
					
					csvDocument = new File(panel.getDataSource().getText());
					
					de.bravania.client.dms.tools.onlineexporter.SerialLetterExecuteAction executeAction = null;
					
					// This switch has no default, so index 0 leaves the action null, as in the
					// other serial-letter test.
					switch (panel.getFixedAction().getSelectedIndex()) { 
					case 1: executeAction = de.bravania.client.dms.tools.onlineexporter.SerialLetterExecuteAction.SerienbriefÖffnen; break; 
					case 2: executeAction = de.bravania.client.dms.tools.onlineexporter.SerialLetterExecuteAction.SerienbriefDrucken; break;
					}
					
					final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(csvDocument), "ISO8859-1"));
					// The result of serielLetterExport is cast to SerialLetterExporter, so any
					// other return type throws ClassCastException, which the catch below shows.
					SerialLetterExporter exporter = (SerialLetterExporter) DMSTools.serielLetterExport(null, wordDocument, "Serienbrieftest (Dieser Text kommt aus dem DMS)", executeAction);
					
					new Thread() {
						@Override
						public void run() {
							try {							
								String line = null;
	
								try {
									while ((line = in.readLine()) != null) {
										Thread.sleep((long) (Math.random() * 100));
	
										// Lines are passed unparsed and unsplit, so splitting into
										// columns and telling the header apart are left to the
										// exporter.
										exporter.exportCSVLine(line);
									}
								} finally {
									// The exporter is closed before the reader; if close throws,
									// the reader's close is skipped and the outer catch reports
									// the error.
									exporter.close();
									in.close();
								}
							} catch (Exception e1) {
								LOG.error("Fehler beim Start: " + e1.getLocalizedMessage(), e1);
								UIUtils.showMessageDialog(null, "Fehler beim Start: " + e1.getLocalizedMessage(), "Fehler", 1);
							}
						}
					}.start();
					
					frame.dispose();
				} catch (Exception e1) {
					LOG.error("Fehler beim Start: " + e1.getLocalizedMessage(), e1);
					UIUtils.showMessageDialog(null, "Fehler beim Start: " + e1.getLocalizedMessage(), "Fehler", 1);
				}
			}
		});

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	private void startSMSTest() {
		final SMSSender smsSender;
		
		// Runs on the calling thread. A missing session throws from getLoginSession and is
		// reported by actionPerformed.
		smsSender = new SMSSender(getLoginSession(), client.getServerEngine());
		
		// Two receivers are given, each with a label, and sent together with fixed sample address
		// and salutation data in one sendSMS call.
		ReceiverNumber[] numbers = new ReceiverNumber[2];
		
		numbers[0] = new ReceiverNumber("+4915100000000", "Mobiltelefon");
		numbers[1] = new ReceiverNumber("+4930000000-25", "Arbeitsplatz");
		
		smsSender.sendSMS(null, "10203", true, "Beispielfirma GmbH", "Beispielweg 1", "12345", "Musterstadt", "Sehr geehrte Damen und Herren", null, "LocalTests", numbers);
	}
	
	private void startSubaruASP() {
		// Delegates to the connector pane, which either starts its single instance or shows the
		// one already open.
		ASPConnectorPane.startOrShowInstance(client, getLoginSession());
	}

	private void startSupportClient() {
		// Opens the support pane with the login session, 0 and two null arguments.
		SupportPane.showSupportPane(client, getLoginSession(), 0, null, null);
	}
	
	private void startTerminEmailTest() {
		// The context keeps the event's uid, sequence number and current and previous start dates
		// across three buttons: execute1 creates, execute2 moves and execute3 cancels. The
		// commands must match the panel's buttons.
		final TerminEmailTestContext context = new TerminEmailTestContext();
		final StandardFrame frame = new StandardFrame();
		frame.setTitle("Termin per Mail Test");
		
		final EmailTerminTestPanel panel = new EmailTerminTestPanel();
		frame.setMainComponent(panel);
	
		{
			// Schreibe alte Angaben 
			String x = client.getConfig().getString("localTests.terminemailtest.organizer-name");
			if (x != null) {
				panel.getOrganizerName().setText(x);
			}
			
			x = client.getConfig().getString("localTests.terminemailtest.organizer-mail");
			if (x != null) {
				panel.getOrganizerMail().setText(x);
			}
			
			x = client.getConfig().getString("localTests.terminemailtest.receiver-name");
			if (x != null) {
				panel.getReceiverName().setText(x);
			}
			
			x = client.getConfig().getString("localTests.terminemailtest.receiver-mail");
			if (x != null) {
				panel.getReceiverMail().setText(x);
			}
			
			x = client.getConfig().getString("localTests.terminemailtest.title");
			if (x != null) {
				panel.getTitle().setText(x);
			}
			
			x = client.getConfig().getString("localTests.terminemailtest.description");
			if (x != null) {
				panel.getDescription().setText(x);
			}
		}
		
		ActionListener executeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("execute1".equals(e.getActionCommand())) {
					// Create Termin
					context.setOrganizerName(panel.getOrganizerName().getText());
					context.setOrganizerMail(panel.getOrganizerMail().getText());
					context.setReceiverName(panel.getReceiverName().getText());
					context.setReceiverMail(panel.getReceiverMail().getText());
					context.setTitle(panel.getTitle().getText());
					context.setDescription(panel.getDescription().getText());
					
					// Only a future date is accepted, and its time is set to 11:30:00.000 local
					// time. A past or empty date leaves the start date unset, so the null check
					// below stops the send.
					if (panel.getCreateDateChooser().getDate() != null && panel.getCreateDateChooser().getDate().after(new Date())) {
						Calendar cal = Calendar.getInstance();
						
						cal.setTime(panel.getCreateDateChooser().getDate());
						cal.set(Calendar.HOUR_OF_DAY, 11);
						cal.set(Calendar.MINUTE, 30);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						
						context.setStartDate(cal.getTime());
					}
					
					// The form values are copied into the context before validation, so a rejected
					// attempt still updates the context.
					if ("".equals(context.getOrganizerMail())) {
						UIUtils.showMessageDialog(frame, "Eine Oranisatormail wäre klasse!", "Mh??", 1);
						return;
					}
					
					if ("".equals(context.getOrganizerName())) {
						UIUtils.showMessageDialog(frame, "Ein Oranisatorname wäre topstens!", "Mh??", 1);
						return;
					}

					if ("".equals(context.getReceiverMail())) {
						UIUtils.showMessageDialog(frame, "Eine Empfängeradresse wäre klasse!", "Mh??", 1);
						return;
					}
					
					if ("".equals(context.getReceiverName())) {
						UIUtils.showMessageDialog(frame, "Ein Empfängername wäre topstens!", "Mh??", 1);
						return;
					}
					
					if ("".equals(context.getTitle())) {
						UIUtils.showMessageDialog(frame, "Ein Titel wäre schön!", "Mh??", 1);
						return;
					}

					if ("".equals(context.getDescription())) {
						UIUtils.showMessageDialog(frame, "Ein Text wäre nicht zum aushalten!", "Mh??", 1);
						return;
					}
					
					if (context.getStartDate() == null) {
						UIUtils.showMessageDialog(frame, "Unfassbar klasse wäre es ein Datum für den Termin zu haben!", "Mh??", 1);
						return;
					}
					
					try {
						// The first call passes a null uid and keeps the uid returned, so later
						// moves and cancels refer to the same event. The duration argument is 90 *
						// 60 = 5400.
						String uid = DMSTools.sendCalendarByMail(client.getMailServer(), Method.request(), context.getUid(), context.getNextSequence(), context.getTitle(), context.getDescription(), context.getStartDate(), context.getPreviousStartDate(), 90 * 60, "Beispielweg 1, 12345 Musterstadt", context.getOrganizerName(), context.getOrganizerMail(), context.getReceiverName(), context.getReceiverMail());

						// The sequence number goes up after every successful mail, so each update
						// carries a higher sequence than the one before.
						context.setNextSequence(context.getNextSequence() + 1);
						context.setUid(uid);
						
						// After a successful create, move and cancel are enabled and every input
						// and the create button are locked, which pins the event to the values
						// just sent.
						panel.getMoveExecute().setEnabled(true);
						panel.getMoveDateChooser().setEnabled(true);
						panel.getCancelExecute().setEnabled(true);
						panel.getOrganizerName().setEditable(false);
						panel.getOrganizerMail().setEditable(false);
						panel.getReceiverName().setEditable(false);
						panel.getReceiverMail().setEditable(false);
						panel.getTitle().setEditable(false);
						panel.getDescription().setEditable(false);
						panel.getCreateDateChooser().setEnabled(false);
						panel.getCreateExecute().setEnabled(false);

						// Angaben speichern
						client.getConfig().setString("localTests.terminemailtest.organizer-name", context.getOrganizerName());
						client.getConfig().setString("localTests.terminemailtest.organizer-mail", context.getOrganizerMail());
						client.getConfig().setString("localTests.terminemailtest.receiver-name", context.getReceiverName());
						client.getConfig().setString("localTests.terminemailtest.receiver-mail", context.getReceiverMail());
						
						client.getConfig().setString("localTests.terminemailtest.title", panel.getTitle().getText());
						client.getConfig().setString("localTests.terminemailtest.description", panel.getDescription().getText());
					} catch (Exception e1) {
						LOG.error("Senden der Mail schlug fehl: " + e1.getLocalizedMessage(), e1);
						UIUtils.showMessageDialog(frame, "Ging ned: " + e1.getLocalizedMessage(), "Kaputt", 1);
					}
				} else if ("execute2".equals(e.getActionCommand())) {
					// Move Termin

					if (panel.getMoveDateChooser().getDate() != null && panel.getMoveDateChooser().getDate().after(new Date())) {
						// A move accepts only a future date and sets it to 09:00:00.000. The old
						// start becomes the previous start, which is passed along with the update.
						Calendar cal = Calendar.getInstance();
						
						cal.setTime(panel.getMoveDateChooser().getDate());
						cal.set(Calendar.HOUR_OF_DAY, 9);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						
						context.setPreviousStartDate(context.getStartDate());
						context.setStartDate(cal.getTime());
					}
					
					// Without a valid move date the previous start stays null and the move is
					// refused with a message.
					if (context.getPreviousStartDate() == null) {
						UIUtils.showMessageDialog(frame, "Nicht zum aushalten wäre es, wenn Du ein Datum für den verschobenen Termin festlegen könntest!", "Mh??", 1);
						return;
					}
					
					try {
						DMSTools.sendCalendarByMail(client.getMailServer(), Method.request(), context.getUid(), context.getNextSequence(), context.getTitle(), context.getDescription(), context.getStartDate(), context.getPreviousStartDate(), 90 * 60, "Beispielweg 1, 12345 Musterstadt", context.getOrganizerName(), context.getOrganizerMail(), context.getReceiverName(), context.getReceiverMail());

						context.setNextSequence(context.getNextSequence() + 1);
						// A successful move disables further moves and keeps cancel enabled.
						panel.getMoveExecute().setEnabled(false);
						panel.getMoveDateChooser().setEnabled(false);
						panel.getCancelExecute().setEnabled(true);
					} catch (Exception e1) {
						LOG.error("Senden der Mail schlug fehl: " + e1.getLocalizedMessage(), e1);
						UIUtils.showMessageDialog(frame, "Ging ned: " + e1.getLocalizedMessage(), "Kaputt", 1);
					}
				} else if ("execute3".equals(e.getActionCommand())) {
					// Cancel Termin
					
					try {
						// The cancel uses the same uid and the next sequence with METHOD CANCEL.
						// Afterwards move and cancel are disabled and create is still locked, so a
						// new event needs a new window.
						DMSTools.sendCalendarByMail(client.getMailServer(), Method.cancel(), context.getUid(), context.getNextSequence(), context.getTitle(), context.getDescription(), context.getStartDate(), context.getPreviousStartDate(), 90 * 60, "Beispielweg 1, 12345 Musterstadt", context.getOrganizerName(), context.getOrganizerMail(), context.getReceiverName(), context.getReceiverMail());
						context.setNextSequence(context.getNextSequence() + 1);
						panel.getMoveExecute().setEnabled(false);
						panel.getCancelExecute().setEnabled(false);
					} catch (Exception e1) {
						LOG.error("Senden der Mail schlug fehl: " + e1.getLocalizedMessage(), e1);
						UIUtils.showMessageDialog(frame, "Ging ned: " + e1.getLocalizedMessage(), "Kaputt", 1);
					}
				}
			}
		};
		
		panel.getCreateExecute().addActionListener(executeListener);
		panel.getMoveExecute().addActionListener(executeListener);
		panel.getCancelExecute().addActionListener(executeListener);

		frame.setSize(500, 400);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	private void startWordDokumentMitPlatzhalter() {
		// Opens a Word document and replaces up to eight placeholder keys with their values; the
		// fill button supplies a sample address set.
		StandardFrame frame = new StandardFrame();
		frame.setTitle("Word-Dokument-Tester");
		
		WordDokumentTestPanel panel = new WordDokumentTestPanel();
		frame.setMainComponent(panel);
		
		String previousPath = client.getConfig().getString("localTests.wordDokumentMitPlatzhaltern.lastDocumentPath");
		
		if (previousPath != null) {
			panel.getDateipfad().setText(previousPath);
		}
		
		panel.getOpenFileButton().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = null;
				
				// The chooser starts from the path read when the frame opened, even after a new
				// pick in the same window.
				if (previousPath != null) {
					chooser = new JFileChooser(previousPath);
				} else {
					chooser = new JFileChooser();
				}
				
				int answer = chooser.showOpenDialog(frame);

				if (answer == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();

					client.getConfig().setString("localTests.wordDokumentMitPlatzhaltern.lastDocumentPath", file.getAbsolutePath());
					panel.getDateipfad().setText(file.getAbsolutePath());
				}
			}
		});
		
		panel.getAutoDataAddress().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Fills all eight key/value pairs with sample address data; the empty value for
				// NAME2 shows that a value may be empty.
				panel.getTest1Key().setText("%ANREDE%");
				panel.getTest1Value().setText("Herr");
				panel.getTest2Key().setText("%NAME1%");
				panel.getTest2Value().setText("Max Mustermann");
				panel.getTest3Key().setText("%NAME2%");
				panel.getTest3Value().setText("");
				panel.getTest4Key().setText("%STRASSE%");
				panel.getTest4Value().setText("Musterstraße 19");
				panel.getTest5Key().setText("%PLZ%");
				panel.getTest5Value().setText("12345");
				panel.getTest6Key().setText("%ORT%");
				panel.getTest6Value().setText("Musterdorf");
				panel.getTest7Key().setText("%BRIEFANREDE%");
				panel.getTest7Value().setText("Sehr geehrter Herr");
				panel.getTest8Key().setText("%BRIEFANREDENAME%");
				panel.getTest8Value().setText("Mustermann");
			}
		});
		
		panel.getStartButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A path is required, but the file's existence is not checked before the worker
				// thread opens it.
				if ("".equals(panel.getDateipfad().getText())) {
					UIUtils.showMessageDialog(frame, "Nüscht! Dokument?", "Mh??", 1);
					return;
				}
				
				final File file = new File(panel.getDateipfad().getText());
				final List<DMSTools.Placeholder> platzhalter = new ArrayList<>();
				
				DMSTools.Placeholder ph;
				
				// A pair is used only when its key is non-empty, and an empty value is still
				// passed. Pairs keep the order of the fields, test1 to test8.
				if (!"".equals(panel.getTest1Key().getText())) {
					ph = new DMSTools.Placeholder(panel.getTest1Key().getText(), panel.getTest1Value().getText());
					platzhalter.add(ph);
				}
				
				if (!"".equals(panel.getTest2Key().getText())) {
					ph = new DMSTools.Placeholder(panel.getTest2Key().getText(), panel.getTest2Value().getText());
					platzhalter.add(ph);
				}
				
				if (!"".equals(panel.getTest3Key().getText())) {
					ph = new DMSTools.Placeholder(panel.getTest3Key().getText(), panel.getTest3Value().getText());
					platzhalter.add(ph);
				}

				if (!"".equals(panel.getTest4Key().getText())) {
					ph = new DMSTools.Placeholder(panel.getTest4Key().getText(), panel.getTest4Value().getText());
					platzhalter.add(ph);
				}

				if (!"".equals(panel.getTest5Key().getText())) {
					ph = new DMSTools.Placeholder(panel.getTest5Key().getText(), panel.getTest5Value().getText());
					platzhalter.add(ph);
				}

				if (!"".equals(panel.getTest6Key().getText())) {
					ph = new DMSTools.Placeholder(panel.getTest6Key().getText(), panel.getTest6Value().getText());
					platzhalter.add(ph);
				}

				if (!"".equals(panel.getTest7Key().getText())) {
					ph = new DMSTools.Placeholder(panel.getTest7Key().getText(), panel.getTest7Value().getText());
					platzhalter.add(ph);
				}

				if (!"".equals(panel.getTest8Key().getText())) {
					ph = new DMSTools.Placeholder(panel.getTest8Key().getText(), panel.getTest8Value().getText());
					platzhalter.add(ph);
				}
				
				// The Word call runs on a new thread so the event thread is free, and the frame
				// closes right away without waiting for the result.
				new Thread(new Runnable() {
					@Override
					public void run() {
						DMSTools.openDocumentInWordAndReplacePlaceholder(file, null, platzhalter.toArray(new DMSTools.Placeholder[0]));
					}
				}).start();
				
				frame.dispose();
			}
		});

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
