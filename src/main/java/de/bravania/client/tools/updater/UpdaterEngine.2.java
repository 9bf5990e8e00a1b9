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
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine für den Updater
 */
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
     * Takes one lifecycle reference, which shutdownEngine releases in its finally block. Every
     * constructed engine must therefore be shut down to keep the count balanced.
     */
    public UpdaterEngine(final LifecycleService lifecycleService, final User user, String endpointHost) {
        this.lifecycleService = lifecycleService;
        this.user = user;
        this.endpointHost = endpointHost;

        // Panels initialisieren
        this.frame = new StandardFrame();
        this.frame.setTitle("DMS Update-System");
        this.frame.setHeaderTitle("DMS Update-System");
        this.frame.addWindowListener(new MyWindowsListener(this));
        // The close button of the window does nothing by itself; closing is left to
        // MyWindowsListener, which receives this engine.
        this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        this.updatePanel = new UpdaterPanel();
        this.frame.setMainComponent(this.updatePanel);

        this.buttonPanel = new ButtonPanel();
        this.buttonPanel.getButton1().setText("Update starten");
        this.buttonPanel.getButton1().setVisible(true);
        // The start button stays disabled and gets no listener here. UIUpdaterImpl receives the
        // button panel in startEngine.
        this.buttonPanel.getButton1().setEnabled(false);
        this.buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/go-next.png"));
        this.buttonPanel.getButton2().setText("Beenden");
        this.buttonPanel.getButton2().setVisible(true);
        this.buttonPanel.getButton2().setEnabled(true);
        this.buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
        // Only button2 gets this listener, so actionPerformed does not check the event source.
        this.buttonPanel.getButton2().addActionListener(this);

        this.frame.setButtonPanel(this.buttonPanel);

        // Lifecyclereferenz erhöhen
        lifecycleService.incrementLifecycleReference();

        setEngineState(EngineState.INITIALIZED);
    }

    @Override
    public void startEngine() throws EngineException {
        setEngineState(EngineState.STARTING);
        LOG.info("Starte den UpdateClient");

        // Frame anzeigen
        this.frame.setSize(750, 750);
        // Passing null centres the frame on the screen.
        this.frame.setLocationRelativeTo(null);
        this.frame.setVisible(true);

        // Controller starten
        this.uiUpdater = new UIUpdaterImpl(this.updatePanel, this.buttonPanel);

        // Serververbindung anfragen
        boolean connectionSuccessful = false;
        // Connection order: the given endpoint host if there is one, then localhost, then the user
        // is asked until a connection succeeds or the dialog is cancelled. All three attempts use
        // port 37268.
        try {
            if (this.endpointHost != null) {
                this.serverConnection = new ServerconnectionImpl(endpointHost, 37268, this.uiUpdater);
                uiUpdater.printlog("Verbindung mit dem lokalen DMSServer hergestellt");
                connectionSuccessful = true;
            }
        } catch (UnknownHostException e) {
            LOG.info("Konnte keine Remote-Verbindung mit dem DMSServer herstellen: " + e.getLocalizedMessage());
        } catch (IOException e) {
            LOG.info("Konnte keine Remote-Verbindung mit dem DMSServer herstellen: " + e.getLocalizedMessage());
        } catch (Exception e) {
            // Only this first attempt also catches other exceptions. They are logged as errors and
            // the code falls through to the localhost attempt.
            LOG.error("Fehler bei der automatischen Ermittlung der Serveradresse", e);
        }

        if (!connectionSuccessful) {
            try {
                // Verbindungsversuch mit localhost
                this.serverConnection = new ServerconnectionImpl("localhost", 37268, this.uiUpdater);
                uiUpdater.printlog("Verbindung mit dem lokalen DMSServer hergestellt");
                connectionSuccessful = true;
            } catch (UnknownHostException e) {
                LOG.info("Konnte keine lokale Verbindung mit dem DMSServer herstellen: " + e.getLocalizedMessage());
            } catch (IOException e) {
                LOG.info("Konnte keine lokale Verbindung mit dem DMSServer herstellen: " + e.getLocalizedMessage());
            }
        }

        if (!connectionSuccessful) {
            String host;
            do {
                host = JOptionPane.showInputDialog("Bitte geben Sie den Namen oder die IP-Adresse des DMSServers ein");
                // Cancel returns null. An empty input is not null and is tried as a host name.
                if (host == null) {
                    // Abbruchwunsch
                    shutdownEngine(false);
                    // Returns before stateModel and workerThread exist, so the engine never
                    // reaches STARTED.
                    return;
                }

                try {
                    this.serverConnection = new ServerconnectionImpl(host, 37268, this.uiUpdater);
                    connectionSuccessful = true;
                } catch (UnknownHostException e) {
                    this.uiUpdater.printlog("Fehler bei der Verbindung: " + e.getLocalizedMessage());
                    this.uiUpdater.logException(e);
                    UIUtils.showMessageDialog(frame, "Fehler bei der Verbindung: " + e.getLocalizedMessage(), "Verbindungsfehler", JOptionPane.INFORMATION_MESSAGE);
                } catch (IOException e) {
                    this.uiUpdater.printlog("Fehler bei der Verbindung: " + e.getLocalizedMessage());
                    this.uiUpdater.logException(e);
                    UIUtils.showMessageDialog(frame, "Fehler bei der Verbindung: " + e.getLocalizedMessage(), "Verbindungsfehler", JOptionPane.INFORMATION_MESSAGE);
                }

            } while (!connectionSuccessful);
        }

        // StateController
        this.stateModel = new UpdateStateModel(this.uiUpdater, this.serverConnection, this.user);
        // The listener is registered before the worker starts, so no state change from the worker
        // is missed.
        this.stateModel.addUpdateStateListener(this);

        // Workerthread starten
        this.workerThread = new WorkerThread(this.stateModel);
        this.workerThread.start();

        setEngineState(EngineState.STARTED);
    }

    @Override
    public void setCurrentUpdateProcessState(UpdateStateListener.UpdateProcessState state) {
        // Can be called from the worker thread, so each change is posted to the Swing event
        // thread. While Processing, the quit button is disabled so the update cannot be left
        // halfway.
        switch (state) {
            case Processing:
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        UpdaterEngine.this.buttonPanel.getButton2().setEnabled(false);
                    }
                });
                break;
            case Aboard:
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        UpdaterEngine.this.buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
                        UpdaterEngine.this.buttonPanel.getButton2().setEnabled(true);
                    }
                });
                break;
            case Finished:
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        UpdaterEngine.this.buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
                        UpdaterEngine.this.buttonPanel.getButton2().setEnabled(true);
                    }
                });
                break;
            default:
                // nichts machen
                break;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nur der Beenden-Button hat diesen Listener
        try {
            // EngineException is dropped, because there is no caller to pass it on to.
            shutdownEngine(false);
        } catch (EngineException e1) {
        }
    }

    @Override
    public void shutdownEngine(boolean wait) throws EngineException {
        // Makes repeated shutdown calls return here without releasing the lifecycle reference a
        // second time.
        if (getEngineState() == EngineState.STOPPING
                || getEngineState() == EngineState.STOPPED) {
            return;
        }

        // An engine that was never started skips STOPPING but still ends in STOPPED below.
        if (getEngineState() != EngineState.INITIALIZED) {
            // Engine herunterfahren
            setEngineState(EngineState.STOPPING);
        }

        // bestehende Verbindung abbauen
        try {
            if (this.serverConnection != null && this.serverConnection.isConnected()) {
                try {
                    // A failing close is ignored, so the frame is still disposed.
                    this.serverConnection.closeConnection();
                } catch (IOException e) {
                }
            }

            // Fenster zerstören
            this.frame.dispose();
        } finally {
            // In finally, so the lifecycle reference is released and STOPPED is set even if
            // closing or disposing throws.
            lifecycleService.decrementLifecycleReference();
            setEngineState(EngineState.STOPPED);
        }
    }
}
