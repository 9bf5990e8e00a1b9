/*
 * Runs the updater window. The constructor builds the frame and its two buttons and takes a
 * lifecycle reference. startEngine shows the frame, opens a server connection and hands it to an
 * UpdateStateModel that a WorkerThread drives, trying endpointHost first, then localhost, then
 * hosts the user types in until one connects or the prompt is cancelled. State reports from the
 * model come back through setCurrentUpdateProcessState, which only changes the Beenden button.
 * shutdownEngine closes the connection, disposes the frame and releases the lifecycle reference;
 * both the Beenden button and a cancelled host prompt lead there.
 */
package de.bravania.client.tools.updater;

import de.bravania.client.AbstractEngine;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.LifecycleService;
import de.bravania.client.beans.user.User;
import de.bravania.client.tools.updater.state.UpdateStateListener;
import de.bravania.client.tools.updater.state.UpdateStateModel;
import de.bravania.client.tools.updater.ui.UIUpdater;
import de.bravania.client.tools.updater.ui.UIUpdaterImpl;
import de.bravania.client.tools.updater.ui.UpdaterPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterEngine extends AbstractEngine implements Engine, UpdateStateListener, ActionListener {
	private static final Logger LOG = LoggerFactory.getLogger(UpdaterEngine.class);

	private LifecycleService lifecycleService;
	
	private User user;
	private String endpointHost;
	private UIUpdater uiUpdater;
	private WorkerThread workerThread;
	private ServerConnection serverConnection;
	private UpdateStateModel stateModel;
	private ButtonPanel buttonPanel;
	private StandardFrame frame;
	private UpdaterPanel updatePanel;
	
	/**
	 * Builds the UI but does not show it; startEngine must be called for the frame to appear and a
	 * connection to be opened.
	 */
	public UpdaterEngine(LifecycleService lifecycleService, User user, String endpointHost) {
		this.lifecycleService = lifecycleService;
		this.user = user;
		this.endpointHost = endpointHost;
		
		frame = new StandardFrame();
		frame.setTitle("DMS Update-System");
		frame.setHeaderTitle("DMS Update-System");
		frame.addWindowListener(new MyWindowsListener(this));
		// With DO_NOTHING_ON_CLOSE the frame goes away only where code calls dispose, such as in
		// shutdownEngine.
		frame.setDefaultCloseOperation(StandardFrame.DO_NOTHING_ON_CLOSE);
		
		updatePanel = new UpdaterPanel();
		frame.setMainComponent(updatePanel);
		
		buttonPanel = new ButtonPanel();
		buttonPanel.getButton1().setText("Update starten");
		buttonPanel.getButton1().setVisible(true);
		// Starts disabled. This class never enables it.
		// The start button stays disabled and gets no listener here. UIUpdaterImpl receives the
		// button panel in startEngine.
		buttonPanel.getButton1().setEnabled(false);
		buttonPanel.getButton1().setIcon(IconUtils.loadIcon(IconUtils.PATH_ICON_16x16_ACTIONS_GONEXT));
		
		buttonPanel.getButton2().setText("Beenden");
		buttonPanel.getButton2().setVisible(true);
		buttonPanel.getButton2().setEnabled(true);
		buttonPanel.getButton2().setIcon(IconUtils.loadIcon(IconUtils.PATH_ICON_16x16_ACTIONS_DIALOGCLOSE));
		buttonPanel.getButton2().addActionListener(this);
		frame.setButtonPanel(buttonPanel);
		
		// Paired with the decrement in the finally block of shutdownEngine, which runs once
		// because that method returns early when the state is already STOPPING or STOPPED.
		lifecycleService.incrementLifecycleReference();
		setEngineState(EngineState.INITIALIZED);
	}
	
	@Override
	public void startEngine() throws EngineException {
		setEngineState(EngineState.STARTING);
		LOG.info("Starte den UpdateClient");
		
		frame.setSize(750, 750);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		
		// Created anew on each start; the connection attempts below log through it, so it must
		// exist before them.
		uiUpdater = new UIUpdaterImpl(updatePanel, buttonPanel);
		
		/* Versuche eine Verbindung auf Basis der automatischen Serveranschrift herzustellen */
		boolean connectionSuccessful = false;
		try {
			// A null endpointHost skips straight to the localhost attempt. The same port 37268 is
			// used for all three ways of connecting.
			if (endpointHost != null) {
				serverConnection = new ServerconnectionImpl(endpointHost, 37268, uiUpdater);
				uiUpdater.printlog("Verbindung mit dem lokalen DMSServer hergestellt");
				connectionSuccessful = true;
			}
		} catch (UnknownHostException e) {
			LOG.info("Konnte keine Remote-Verbindung mit dem DMSServer herstellen: " + e.getLocalizedMessage());
		} catch (IOException e) {
			LOG.info("Konnte keine Remote-Verbindung mit dem DMSServer herstellen: " + e.getLocalizedMessage());
		} catch (Exception e) {
			LOG.error("Fehler bei der automatischen Ermittlung der Serveradresse", e);
		}

		/* Versuche eine Verbindung zu locahlhost herzustellen */
		if (!connectionSuccessful) {
			try {
				serverConnection = new ServerconnectionImpl("localhost", 37268, uiUpdater);
				uiUpdater.printlog("Verbindung mit dem lokalen DMSServer hergestellt");
				connectionSuccessful = true;
			} catch (UnknownHostException e) {
				LOG.info("Konnte keine lokale Verbindung mit dem DMSServer herstellen: " + e.getLocalizedMessage());
			} catch (IOException e) {
				LOG.info("Konnte keine lokale Verbindung mit dem DMSServer herstellen: " + e.getLocalizedMessage());
			}
		}
		
		if (!connectionSuccessful) {
			// Loops until a typed host connects; each failure shows a dialog and asks again.
			// Cancelling the prompt gives null, which shuts the engine down and returns before the
			// state model or worker thread exist, so the state never reaches STARTED.
			while (true) {
				String host = JOptionPane.showInputDialog("Bitte geben Sie den Namen oder die IP-Adresse des DMSServers ein");
				if (host == null) {
					shutdownEngine(false);
					return;
				}
				
				try {
					serverConnection = new ServerconnectionImpl(host, 37268, uiUpdater);
					break;
				} catch (UnknownHostException e) {
					uiUpdater.printlog("Fehler bei der Verbindung: " + e.getLocalizedMessage());
					uiUpdater.logException(e);
					UIUtils.showMessageDialog(frame, "Fehler bei der Verbindung: " + e.getLocalizedMessage(), 
							"Verbindungsfehler", JOptionPane.INFORMATION_MESSAGE);
					continue;
				} catch (IOException e) {
					uiUpdater.printlog("Fehler bei der Verbindung: " + e.getLocalizedMessage());
					uiUpdater.logException(e);
					UIUtils.showMessageDialog(frame, "Fehler bei der Verbindung: " + e.getLocalizedMessage(), 
							"Verbindungsfehler", JOptionPane.INFORMATION_MESSAGE);
					continue;
				}
			}
		}
				
		stateModel = new UpdateStateModel(uiUpdater, serverConnection, user);
		stateModel.addUpdateStateListener(this);
		
		workerThread = new WorkerThread(stateModel);
		workerThread.start();
		
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void setCurrentUpdateProcessState(final UpdateProcessState state) {
		switch (state) {
		case Processing:
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					buttonPanel.getButton2().setEnabled(false);
				}
			});
			break;
		case Aboard:
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					buttonPanel.getButton2().setIcon(IconUtils.loadIcon(IconUtils.PATH_ICON_16x16_ACTIONS_DIALOGCANCEL));
					buttonPanel.getButton2().setEnabled(true);
				}
			});
			break;
		case Finished:
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					buttonPanel.getButton2().setIcon(IconUtils.loadIcon(IconUtils.PATH_ICON_16x16_ACTIONS_DIALOGOKAPPLY));
					buttonPanel.getButton2().setEnabled(true);
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Nur der Beenden-Button hat diesen Listener
		// A failed shutdown is ignored here. The button has no other effect.
		try {
			shutdownEngine(false);
		} catch (EngineException e1) {
		}
	}
	
	@Override
	public void shutdownEngine(boolean wait) throws EngineException {
		if (getEngineState() == EngineState.STOPPING || 
				getEngineState() == EngineState.STOPPED) {
			return;
		}
		if (getEngineState() != EngineState.INITIALIZED) setEngineState(EngineState.STOPPING);
		
		try {
			// serverConnection is null when startEngine never connected, for example after a
			// cancelled host prompt; a failed close is ignored so the frame is still disposed.
			if (serverConnection != null && serverConnection.isConnected()) {
				try {
					serverConnection.closeConnection();
				} catch (IOException e) {
				}
			}
			frame.dispose();
		} finally {
			// In finally so the reference is released and the state set to STOPPED even if dispose
			// throws.
			lifecycleService.decrementLifecycleReference();
			setEngineState(EngineState.STOPPED);
		}
	}
}
