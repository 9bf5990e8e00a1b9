/*
 * Modal dialog content for picking a service package from a menu tree that a remote JSON service
 * delivers level by level. showSelectionDialog loads the top level, shows it and blocks. Opening
 * an entry either requests the next level with that entry's hierarchyCode and pushes it onto two
 * parallel stacks, or, for an entry of type PACKAGE, stores it as the result and closes the
 * dialog. Back pops both stacks together, and showLevel renders the top of levels with a path
 * built from openedEntries. Each request carries a bearer token that getBearerToken obtains with a
 * configured access token and caches.
 */
package de.bravania.client.dms.tools.ford.vlm;

import de.renvofen.commons.config.Config;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.tools.BearerToken;
import de.bravania.client.tools.BearerTokenException;
import de.bravania.client.tools.RequestWithTimeouts;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.hc.client5.http.fluent.Form;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auswahl eines Servicepakets aus dem Ford VIN Level Menu. Der VLM-Dienst liefert das Menue Ebene fuer Ebene (VIN,
 * Marktcode, Sprache und der Hierarchiecode der geoeffneten Ebene); die Blaetter sind die Servicepakete. Die Adressen und
 * der ifmAccessToken, gegen den der Dienst das Bearer-Token ausgibt, sind Einstellungen des Clients.
 */
public class VLMPane extends JPanel
{
	private static final long serialVersionUID = 1L;

	private Client client;

	private LoginSession loginSession;

	private String vin;
	private String marketCode;
	private String language;
	/**
	 * Cached across the requests of one pane; null until the first request.
	 */
	private BearerToken bearerToken;

	/** Die geladenen Ebenen, die angezeigte zuoberst */
	private final Deque<JSONArray> levels = new ArrayDeque<>();
	/** Die Eintraege, ueber die die Ebenen geoeffnet wurden */
	private final Deque<JSONObject> openedEntries = new ArrayDeque<>();

	/**
	 * Rows shown in entryList, rebuilt from the top of levels on each showLevel call.
	 */
	private final DefaultListModel<JSONObject> entries = new DefaultListModel<>();
	private final JList<JSONObject> entryList = new JList<>(entries);
	private final JLabel pathLabel = new JLabel();
	private final JButton backButton = new JButton("Zurück");
	private final JButton approveButton = new JButton("Öffnen");
	private final JButton cancelButton = new JButton("Abbrechen");

	private StandardDialog dialog;
	/**
	 * Starts as CANCELLED, and only choosing a package replaces it. Closing the dialog in any
	 * other way therefore returns this value.
	 */
	private VLMReturn result = new VLMReturn(VLMReturn.ReturnType.CANCELLED, null);

	public VLMPane(Client client, LoginSession loginSession)
	{
		super(new BorderLayout(0, 5));
		this.client = client;
		this.loginSession = loginSession;

		entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		entryList.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				JSONObject entry = (JSONObject) value;
				// Packages show their code and labour time, e.g. 'Oil service (PK1, 1.5 Std.)'. A
				// missing labourTime prints NaN, because optDouble defaults to NaN. Other entries
				// end in '...' to mark them as levels that can be opened.
				String text = isPackage(entry)
						? entry.getString("name") + " (" + entry.optString("packageCode") + ", " + entry.optDouble("labourTime") + " Std.)"
						: entry.getString("name") + " ...";
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		entryList.addListSelectionListener(e -> updateButtons());
		entryList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double-click does the same as the approve button, for a package as well as for
				// a level.
				if (e.getClickCount() == 2)
				{
					openSelectedEntry();
				}
			}
		});
		backButton.addActionListener(e -> {
			// Both stacks are popped together, so each open level stays matched with the entry
			// that opened it. The button is enabled only while openedEntries is not empty, which
			// keeps the top level in levels.
			levels.pop();
			openedEntries.pop();
			showLevel();
		});
		approveButton.addActionListener(e -> openSelectedEntry());
		// Cancel only disposes the dialog, so result keeps its CANCELLED value.
		cancelButton.addActionListener(e -> dialog.dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(backButton);
		buttons.add(approveButton);
		buttons.add(cancelButton);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(pathLabel, BorderLayout.NORTH);
		add(new JScrollPane(entryList), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Zeigt das VIN Level Menu zur VIN an und wartet auf die Auswahl des Benutzers
	 * 
	 * @return das gewaehlte Paket (APPROVED_PACKAGE) oder CANCELLED
	 * @throws VLMException der Dienst lieferte die oberste Ebene nicht, z.B. weil es zur VIN kein Menue gibt
	 */
	public VLMReturn showSelectionDialog(String vin, String marketCode, String language) throws VLMException
	{
		this.vin = vin;
		this.marketCode = marketCode;
		this.language = language;
		// The top level is loaded before the dialog exists. A service error is therefore thrown to
		// the caller instead of an empty dialog being shown.
		levels.push(requestHierarchy(null));
		showLevel();

		dialog = new StandardDialog((Frame) null);
		dialog.setMainComponent(this);
		dialog.setLeftHeaderIcon(IconUtils.loadIcon("/pics/ford-logo.png"));
		dialog.setTitle("Ford VIN Level Menu");
		dialog.setHeaderTitle("Servicepaket zur VIN " + vin + " auswählen");
		// Application modality makes the setVisible call below block the calling thread until
		// dispose is called.
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		UIUtils.installEscapeOperation(dialog, cancelButton);
		dialog.setSize(600, 450);
		dialog.setLocationRelativeTo(null);
		// Blockiert, bis einer der Knoepfe oder das Schliessen den Dialog beendet
		dialog.setVisible(true);
		return result;
	}

	private void showLevel()
	{
		entries.clear();
		JSONArray level = levels.peek();
		for (int i = 0; i < level.length(); i++)
		{
			entries.addElement(level.getJSONObject(i));
		}
		StringBuilder path = new StringBuilder("VIN " + vin);
		// descendingIterator walks the stack from the first opened entry to the latest, e.g. 'VIN
		// X › Engine › Oil'.
		openedEntries.descendingIterator().forEachRemaining(entry -> path.append(" › ").append(entry.getString("name")));
		pathLabel.setText(path.toString());
		updateButtons();
	}

	private void updateButtons()
	{
		JSONObject selected = entryList.getSelectedValue();
		// Back needs an opened level. Approve needs a selection, and its label tells whether a
		// package will be applied or a level opened.
		backButton.setEnabled(!openedEntries.isEmpty());
		approveButton.setEnabled(selected != null);
		approveButton.setText(selected != null && isPackage(selected) ? "Übernehmen" : "Öffnen");
	}

	/**
	 * Ein Paket beendet die Auswahl, eine Ebene wird beim Dienst erfragt und angezeigt.
	 */
	private void openSelectedEntry()
	{
		JSONObject selected = entryList.getSelectedValue();
		if (selected == null)
		{
			return;
		}
		if (isPackage(selected))
		{
			result = new VLMReturn(VLMReturn.ReturnType.APPROVED_PACKAGE, selected);
			dialog.dispose();
			return;
		}
		try
		{
			// The level is pushed only after the request succeeds, and openedEntries follows it. A
			// failed request leaves both stacks and the view unchanged and only shows the error.
			levels.push(requestHierarchy(selected.getString("hierarchyCode")));
			openedEntries.push(selected);
			showLevel();
		}
		catch (VLMException e)
		{
			UIUtils.showMessageDialog(this, e.getMessage(), "Ford VIN Level Menu", 0);
		}
	}

	private static boolean isPackage(JSONObject entry)
	{
		return "PACKAGE".equals(entry.optString("type"));
	}

	/**
	 * @param hierarchyCode die Ebene; null fuer die oberste
	 * @return die Eintraege der Ebene
	 */
	private JSONArray requestHierarchy(String hierarchyCode) throws VLMException
	{
		Config config = client.getConfig();
		JSONObject request = new JSONObject();
		request.put("marketCode", marketCode);
		request.put("language", language);
		// The top level is requested without a hierarchyCode; deeper levels send the code of the
		// entry being opened.
		if (hierarchyCode != null)
		{
			request.put("hierarchyCode", hierarchyCode);
		}
		request.put("vin", vin);
		try
		{
			Request post = RequestWithTimeouts
					.post(config.getString("ford.vlm.url", "https://menus-api-europe.superservice.com/ford-vlm/v1/vinLevelMenu/hierarchy"))
					.addHeader("Accept", "application/json")
					.addHeader("Authorization", "Bearer " + getBearerToken(config).getToken())
					.bodyString(request.toString(), ContentType.APPLICATION_JSON);
			// The body of a successful response must be a JSON array. Anything else raises a
			// JSONException and is reported as a wrongly encoded answer.
			return new JSONArray(getServerResponse(post));
		}
		catch (BearerTokenException e)
		{
			throw new VLMException("Kein gültiges Token für das VIN Level Menu: " + e.getLocalizedMessage(), e);
		}
		catch (JSONException e)
		{
			throw new VLMException("Falsch kodierte Antwort vom Server", e);
		}
	}

	/**
	 * @return der Inhalt einer Antwort mit Status 200
	 * @throws VLMException mit der Meldung des Dienstes ({error, status, message}) oder dem HTTP-Status
	 */
	private static String getServerResponse(Request request) throws VLMException
	{
		try (ClassicHttpResponse response = (ClassicHttpResponse) request.execute().returnResponse())
		{
			// The body is read first so an error text can be inspected. Without a body it stays
			// empty and the generic status message is used.
			String resultString = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (response.getCode() == HttpStatus.SC_OK)
			{
				return resultString;
			}
			// Only bodies containing the key "error" are parsed as the service's error object,
			// whose status and message form the text, e.g. 'Fehler 404 / Not found'.
			if (resultString.contains("\"error\""))
			{
				try
				{
					JSONObject serverError = new JSONObject(resultString);
					throw new VLMException("Fehler " + serverError.getInt("status") + " / " + serverError.getString("message"));
				}
				catch (JSONException e)
				{
					throw new VLMException("Falsch kodierte Fehlernachricht vom Server", e);
				}
			}
			throw new VLMException("Unbekannte Fehlernachricht vom Server. Fehler " + response.getCode() + " / " + response.getReasonPhrase());
		}
		catch (IOException | ParseException e)
		{
			throw new VLMException("Kommunikationsfehler mit dem VIN Level Menu", e);
		}
	}

	/**
	 * Holt gegen den ifmAccessToken ein Bearer-Token ({accessToken: "Bearer …", expiresInSeconds}), wenn keines da ist oder
	 * es erneuert werden muss.
	 */
	private BearerToken getBearerToken(Config config) throws BearerTokenException
	{
		// A token is fetched only when none is cached or the cached one reports it must be
		// renewed. Otherwise the same token is reused for each level.
		if (bearerToken == null || bearerToken.mustBeRenewed())
		{
			Request request = RequestWithTimeouts.post(config.getString("ford.vlm.auth.url", "https://login.superservice.com/api/v1/auth/login"))
					.bodyForm(Form.form().add("ifmAccessToken", config.getString("ford.vlm.ifm-access-token", "")).build());
			try (ClassicHttpResponse response = (ClassicHttpResponse) request.execute().returnResponse())
			{
				if (response.getCode() != HttpStatus.SC_OK)
				{
					throw new BearerTokenException("Die Gegenstelle meldete den Status " + response.getCode() + ". Meldung: " + response.getReasonPhrase());
				}
				JSONObject loginResponse = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
				String token = loginResponse.getString("accessToken");
				int expiresIn = loginResponse.getInt("expiresInSeconds");
				// The service returns the token with its scheme prefix. substring(7) removes the
				// seven characters of 'Bearer ', because the requests add that prefix again.
				if (!token.startsWith("Bearer "))
				{
					throw new BearerTokenException("Unbekannter Token-Typ");
				}
				LocalDateTime now = LocalDateTime.now();
				// The fourth time lies at three quarters of the lifetime, truncated to whole
				// seconds, e.g. a validity of 3600 s gives 2700 s.
				bearerToken = new BearerToken(token.substring(7), now, now.plusSeconds(expiresIn), now.plusSeconds((int) (expiresIn * .75)));
			}
			catch (JSONException e)
			{
				throw new BearerTokenException("Syntaxfehler bei der Serverantwort des Login-Servers", e);
			}
			catch (IOException | ParseException e)
			{
				throw new BearerTokenException("Kommunikationsfehler mit dem Login-Server", e);
			}
		}
		return bearerToken;
	}
}
