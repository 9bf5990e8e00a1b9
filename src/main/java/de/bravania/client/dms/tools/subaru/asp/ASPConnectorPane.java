/*
 * Keeps one window per login session that connects to an ASP websocket endpoint and relays the
 * endpoint's lookup requests to the server. Logging in first asks the server for a lock on the
 * entered username; startNewConnection then runs a background thread that opens the socket with
 * the credentials in an x-auth header and blocks until the socket closes. Incoming messages go to
 * ASPWebSocket: a connection confirmation marks the pane logged in, vehicle and part lookups are
 * forwarded to the server and its answer is sent back, and anything else gets an error reply. When
 * the thread ends, loggedOut either schedules a reconnect after one second or releases the lock
 * and re-enables the login fields.
 */
package de.bravania.client.dms.tools.subaru.asp;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.dmsserver.api.comm.endpoint.ServiceException;
import de.renvofen.commons.DateUtils;
import de.renvofen.commons.JSONUtils;
import de.renvofen.commons.config.Config;
import de.ittecture.dmsserver.websocket.core.Message;
import de.ittecture.dmsserver.websocket.core.MessageType;
import de.ittecture.dmsserver.websocket.vehicle.VehiclesErrorMessage;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.kfz3000.globals.Interface;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASPConnectorPane extends ASPConnectorPanel {

    private static final Logger LOG = LoggerFactory.getLogger(ASPConnectorPane.class);
    /**
     * Open panes keyed by their login session; an entry is added when the window is first shown
     * and removed when it is disposed, so there is at most one pane per session.
     */
    private static Map<LoginSession, ASPConnectorPane> connectorPanes = new HashMap<>();
    private Client client;
    private LoginSession loginSession;
    private StandardFrame frame;
    /**
     * Non-null while a connection thread runs; startNewConnection refuses to start a second one
     * until the thread clears it.
     */
    private Thread connectionThread;
    private Session session;
    /**
     * Set only when the endpoint confirms the connection; logout closes the session only while
     * this is true.
     */
    private boolean loggedIn;
    /**
     * Marks a logout requested by the user, so loggedOut releases the lock instead of
     * reconnecting.
     */
    private boolean userLoggingOut;

    public static void startOrShowInstance(Client client, LoginSession loginSession) {
        // An existing pane for the same session is only brought to the front rather than rebuilt.
        ASPConnectorPane pane = connectorPanes.get(loginSession);
        if (pane == null) {
            pane = new ASPConnectorPane(client, loginSession);
            connectorPanes.put(loginSession, pane);
            pane.showFrame();
        } else {
            UIUtils.bringToFront(pane.frame);
        }
    }

    /**
     * Called when a DMS login starts: with "Automatisch anmelden" stored for its user, the connector opens and logs in with
     * the stored credentials, once for the user: while a connector of the same user and company is open, none opens.
     */
    public static void startIfAutologin(Client client, LoginSession loginSession) {
        Config config = loginSession.getConfig(Interface.ID0446);
        if (config != null && config.getBoolean("websocket.autologin", false)) {
            SwingUtilities.invokeLater(() -> {
                // Runs on the event thread, so the check sees the map as the other panes left it;
                // only the user's short code and the company code are compared, not the session
                // itself.
                if (connectorPanes.keySet().stream().anyMatch(open -> open.getUser().getKuerzel().equals(loginSession.getUser().getKuerzel())
                        && open.getMitarbeiter().getCompanyCode() == loginSession.getMitarbeiter().getCompanyCode())) {
                    return;
                }
                startOrShowInstance(client, loginSession);
                // startOrShowInstance has just stored the pane under this session, so the lookup
                // finds it, and doClick runs the login listener synchronously with the stored
                // credentials.
                connectorPanes.get(loginSession).loginButton.doClick();
            });
        }
    }

    /**
     * Counts reconnect attempts since the last confirmed connection; loggedIn and the final branch
     * of loggedOut reset it to zero.
     */
    private int retryCount = 0;

    private ASPConnectorPane(Client client, LoginSession loginSession) {
        this.client = client;
        this.loginSession = loginSession;
        initUI();
    }

    private void initUI() {
        frame = new StandardFrame();
        // Disposing the frame fires windowClosed, which logs out and drops the pane from the map.
        closeButton.addActionListener(e -> frame.dispose());
        loginButton.addActionListener(e -> {
            // With an empty username or password the click does nothing.
            if (username.getText().length() != 0 && password.getPassword().length != 0) {
                // The entered credentials and the autologin choice are written to the config
                // before the lock request, so they are kept even when the lock is refused.
                Config config = loginSession.getConfig(Interface.ID0446);
                config.setString("websocket.username", username.getText());
                config.setString("websocket.password", new String(password.getPassword()));
                config.setBoolean("websocket.autologin", autostartCheckBox.isSelected());
                try {
                    // This server call runs on the event thread, so the window waits for the
                    // reply.
                    boolean approved = requestLoginLock(username.getText());
                    if (!approved) {
                        UIUtils.showMessageDialog(frame, "Es ist bereits ein Anwender mit diesem Login angemeldet", "Login abgelehnt", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }

                    username.setEnabled(false);
                    password.setEnabled(false);
                    loginButton.setEnabled(false);
                    // The logout button stays disabled until loggedIn enables it after the
                    // endpoint confirms the connection.
                    logoutButton.setEnabled(false);
                    startNewConnection();

                } catch (JSONException | ServiceException | GenericException ex) {
                    LOG.error("Fehler während der Kommuniation mit dem Server", ex);
                    ExceptionHandler.showUnexpectedErrordialog(frame, ex);
                } catch (RuntimeException ex) {
                    LOG.error("Fehler während der Kommuniation mit dem Server", ex);
                    ExceptionHandler.showUnexpectedErrordialog(frame, ex);
                }
            }
        });
        logoutButton.addActionListener(e -> logout());
        Config properties = loginSession.getConfig(Interface.ID0446);
        username.setText(properties.getString("websocket.username"));
        password.setText(properties.getString("websocket.password"));
        autostartCheckBox.setSelected(properties.getBoolean("websocket.autologin", false));
        // The company code goes into title and header, for example company 3 gives "Subaru ASP
        // (Firma 3)".
        frame.setTitle(String.format("Subaru ASP (Firma %d)", loginSession.getMitarbeiter().getCompanyCode()));
        frame.setHeaderTitle(String.format("Subaru ASP (Firma %d)", loginSession.getMitarbeiter().getCompanyCode()));
        frame.addWindowListener(new WindowAdapter() {
            // Closing the window only minimizes it; the connection keeps running.
            @Override
            public void windowClosing(WindowEvent e) {
                frame.setExtendedState(Frame.ICONIFIED);
            }

            // Reached after frame.dispose() from the close button. Removing the entry lets the
            // next startOrShowInstance build a new pane.
            @Override
            public void windowClosed(WindowEvent e) {
                logout();
                connectorPanes.remove(loginSession);
            }
        });
    }

    protected boolean requestLoginLock(String username) throws GenericException, ServiceException {

        // Asks the server whether this username may connect; a missing "approved" field in the
        // response counts as refused.
        GenericRequest genericRequest = new GenericRequest("Subaru::ASP", "aquireLoginLock");
        genericRequest.put("username", username);
        GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, genericRequest);
        return JSONUtils.getBooleanOrDefault(genericResponse.getResponse(), "approved", false);
    }

    protected void releaseLoginLock() throws GenericException, ServiceException {

        GenericRequest genericRequest = new GenericRequest("Subaru::ASP", "releaseLoginLock");
        client.getServerEngine().getGenericService().sendMessageWithVoidReturn(loginSession, genericRequest);
    }

    public void showFrame() {
        // With DO_NOTHING_ON_CLOSE the window's close box only triggers the windowClosing
        // listener, which iconifies the frame.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setMainComponent(this);
        frame.setSize(700, 550);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private void appendLog(String log) {
        log(log, null);
    }

    /**
     * Called from the connection, timer and websocket threads, so off the event thread the call is
     * re-posted to it before the document is touched.
     */
    private void log(String log, Throwable t) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> log(log, t));
            return;
        }
        try {
            logPane.getDocument().insertString(logPane.getDocument().getLength(),
                    String.format("%s %s\n", LocalTime.now().format(DateUtils.dateTimeFormatter_HH_mm_ss), log), null);
            if (t != null) {
                StringWriter writer = new StringWriter();
                try (PrintWriter out = new PrintWriter(writer)) {
                    t.printStackTrace(out);
                }
                logPane.getDocument().insertString(logPane.getDocument().getLength(), writer.toString(), null);
            }
            UIUtils.scrollToBottom(logScrollPane);
        } catch (BadLocationException e) {
            LOG.error("Log fehlgeschlagen", e);
        }
    }

    protected void logout() {
        userLoggingOut = true;
        // The button change is posted because logout can be called from outside the event thread.
        SwingUtilities.invokeLater(() -> logoutButton.setEnabled(false));
        if (loggedIn) {
            // Closing the session makes onWebSocketClose release the connection thread, which then
            // calls loggedOut with userLoggingOut set.
            session.close();
        }
    }

    protected void loggedOut() {
        // Reached when the connection thread ends, whether a handshake failed or an established
        // socket closed. With retryCount starting at 0, the test passes at 0, 1, 2 and 3, so up to
        // four reconnects are tried before giving up.
        if (!userLoggingOut && retryCount <= 3) {
            aspLoginStatus.setText("Verbindung getrennt - Neuversuch...");
            appendLog("Verbindung wurde unerwartet geschlossen. Neuverbindung...");
            retryCount++;
            Utils.getTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // A logout during the delay ends the retries instead of reconnecting.
                    if (userLoggingOut) {
                        // Calling loggedOut with userLoggingOut set takes the final branch and
                        // releases the lock.
                        loggedOut();
                    } else {
                        startNewConnection();
                    }
                }
            }, 1000);
        } else {
            loggedIn = false;
            userLoggingOut = false;
            retryCount = 0;
            // Failures to release the lock are ignored so the login fields are still re-enabled.
            try {
                releaseLoginLock();
            } catch (ServiceException | GenericException e) {
                ;
            }
            SwingUtilities.invokeLater(() -> {
                username.setEnabled(true);
                password.setEnabled(true);
                loginButton.setEnabled(true);
                logoutButton.setEnabled(false);
                aspLoginStatus.setText("Verbindung getrennt");
            });
        }
    }

    protected void loggedIn() {
        loggedIn = true;
        userLoggingOut = false;
        retryCount = 0;
        SwingUtilities.invokeLater(() -> {
            username.setEnabled(false);
            password.setEnabled(false);
            loginButton.setEnabled(false);
            logoutButton.setEnabled(true);
            aspLoginStatus.setText("Verbunden");
        });
    }

    private void startNewConnection() throws IllegalStateException {
        if (connectionThread != null) {
            throw new IllegalStateException("Es läuft bereits eine Verbindung");
        }

        connectionThread = new Thread("SubaruASP Connection") {
            public void run() {
                SwingUtilities.invokeLater(() -> aspLoginStatus.setText("Verbinde ..."));
                appendLog("Login...");
                // The endpoint comes from the "websocket.url" config entry, with a built-in
                // default.
                URI uri = URI.create(loginSession.getConfig(Interface.ID0446).getString("websocket.url", "wss://asp.dealer-portal.example/dms/event-emitter"));
                ClientUpgradeRequest request = new ClientUpgradeRequest();
                // The header value is a JSON object built from the current fields, for example
                // username "abc" and password "xyz" give {"username":"abc","password":"xyz"}.
                request.setHeader("x-auth", new ObjectMapper().createObjectNode()
                        .put("username", ASPConnectorPane.this.username.getText())
                        .put("password", new String(ASPConnectorPane.this.password.getPassword()))
                        .toString());
                // This local WebSocketClient shadows the pane's Client field inside run;
                // ASPWebSocket's server calls use the pane's field.
                WebSocketClient client = new WebSocketClient();
                try {
                    client.start();

                    ASPWebSocket socket = new ASPWebSocket();
                    Future<Session> future = client.connect(socket, uri, request);
                    // Blocks until the handshake completes; a failed handshake surfaces as an
                    // ExecutionException and ends this attempt.
                    session = future.get();

                    appendLog("Verbindung erfolgreich aufgebaut");
                    // Blocks this thread until onWebSocketClose counts down the latch.
                    socket.awaitClosure();
                    session.close();
                } catch (InterruptedException | ExecutionException | IOException ex) {
                    log("Fehler beim Verbindungsaufbau", ex);
                    LOG.error("Fehler beim Verbindungsaufbau", ex);
                } catch (Exception ex) {
                    log("Fehler beim Verbindungsaufbau", ex);
                    LOG.error("Fehler beim Verbindungsaufbau", ex);
                } finally {
                    try {
                        // Errors while stopping the client are ignored so the cleanup below still
                        // runs.
                        client.stop();
                    } catch (Exception e) {; }
                    appendLog("Verbindung wurde geschlossen");
                }
                // Both fields must be cleared before loggedOut(): the scheduled retry calls
                // startNewConnection, which throws while connectionThread is still set. Without a
                // session, a logout during the retry delay has nothing to close.
                session = null;
                connectionThread = null;
                loggedIn = false;
                loggedOut();
            }
        };
        connectionThread.start();
    }

    class ASPWebSocket extends WebSocketAdapter {

        /**
         * Starts at one and is released once, by onWebSocketClose.
         */
        private final CountDownLatch closureLatch = new CountDownLatch(1);

        @Override
        public void onWebSocketConnect(Session sess) {
            // WebSocketAdapter stores the session here, and sendString later uses it through
            // getSession.
            super.onWebSocketConnect(sess);
        }

        public void onWebSocketText(String message) {
            appendLog("Eingegangene Nachricht: " + message);
            VehiclesErrorMessage response = null;

            ObjectMapper objectMapper = new ObjectMapper();
            try {
                Message msg = objectMapper.readValue(message, Message.class);
                // A message that cannot be parsed throws before this switch and gets an error
                // reply from the catch below.
                switch (msg.getType()) {
                    case CONFIRM_CONNECTION:
                        loggedIn();
                        return;
                    case GET_STOCK_INFORMATION_BY_PART_NUMBERS:
                    case GET_VEHICLE_BY_CUSTOMER_EMAIL:
                    case GET_VEHICLE_BY_CUSTOMER_LASTNAME:
                    case GET_VEHICLE_BY_CUSTOMER_PHONE_NUMBER:
                    case GET_VEHICLE_BY_LICENSE_PLATE:
                    // Lookups are passed to the server as the raw message text and answered with
                    // the server's "asp-response" string unchanged; a failing server call or send
                    // falls into the catch and produces an error reply instead.
                    case GET_VEHICLE_BY_VIN: {
                        GenericRequest genericRequest = new GenericRequest("Subaru::ASP", "aspRequest");
                        genericRequest.put("asp-request", message);
                        GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, genericRequest);
                        sendString(genericResponse.getResponse().getString("asp-response"));
                        return;
                    }
                    default:
                        // Any other type, including ones the server sends for its own use, is
                        // answered with "Methode nicht implementiert".
                        response = VehiclesErrorMessage.builder().type(MessageType.VEHICLES_ERROR).errorMessage("Methode nicht implementiert").build();
                }
            } catch (Exception e) {
                response = VehiclesErrorMessage.builder().type(MessageType.VEHICLES_ERROR).errorMessage("Fehler: " + e.getLocalizedMessage()).build();
            }

            // Reached only with an error response set, because the handled cases return early.
            try {
                StringWriter writer = new StringWriter();
                objectMapper.writeValue(writer, response);
                sendString(writer.toString());
            } catch (Exception e) {
                // A failed send of the error reply is only printed and not retried.
                e.printStackTrace();
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            System.out.println("CLOSE");
            super.onWebSocketClose(statusCode, reason);
            LOG.debug(String.format("Socket Closed: [%d] %s", statusCode, reason));
            // Lets the connection thread continue to its cleanup and to loggedOut.
            closureLatch.countDown();
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            System.out.println("ERROR");
            super.onWebSocketError(cause);
            // An error is only printed; the latch is released by onWebSocketClose alone.
            cause.printStackTrace(System.err);
        }

        public void awaitClosure() throws InterruptedException {
            LOG.debug("Awaiting closure from remote");
            closureLatch.await();
        }

        public void sendString(String message) throws IOException {
            appendLog("Ausgehende Nachricht: " + message);
            // Each outgoing message is written to the log pane first, then sent through the
            // session stored at connect.
            getSession().getRemote().sendString(message);
        }
    }
}
