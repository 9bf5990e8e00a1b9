/*
 * Opens one chat window per contact, shows the conversation as HTML and sends typed text through
 * the client's message engine. A static map keyed by contact records which panes exist, and every
 * access goes through the ChatPane class lock. A pane is registered before its UI exists, because
 * the constructor only queues UI building, message replay, listener registration and display on
 * the Swing event thread. As a ContactListener the pane receives presence changes and new unread
 * messages and appends them to its HTMLDocument on that thread. Closing the window saves size,
 * position and divider, drops the map entry and the listener, and disposes the frame.
 */
package de.bravania.client.message;

import de.renvofen.commons.config.Config;
import de.bravania.client.Client;
import de.bravania.client.message.ui.ChatPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.components.KFZFrame;
import de.bravania.share.Utils;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatPane implements ContactListener {
  /**
   * Creates a pane only if none is registered for the contact; unlike showPane, it leaves an
   * existing window where it is.
   */
  public static synchronized void openPane(Client client, Contact contact) {
    // Frame holen
    ChatPane chatPane = ChatPane.contactOpenPanes.get(contact);

    // wenn nicht geöffnet: Pane öffnen
    if(chatPane == null) {
      // ein Pane wird nur geöffnet und keine Weiteren Aktionen durchgeführt
      chatPane = new ChatPane(client, contact);
      ChatPane.contactOpenPanes.put(contact, chatPane);
    }
  }
  
  /**
   * An existing pane whose frame is still null has not run its queued UI build yet; that build
   * shows the window, so nothing is brought to front here.
   */
  public static synchronized void showPane(Client client, Contact contact) {
    // Frame holen
    ChatPane chatPane = ChatPane.contactOpenPanes.get(contact);

    // wenn nicht geöffnet, öffnen
    if(chatPane == null) {
      // Pane öffnen
      chatPane = new ChatPane(client, contact);
      ChatPane.contactOpenPanes.put(contact, chatPane);
    }
    else if(chatPane.frame != null) {
      // Pane nach vorn holen (ohne Frame zeigt ihn der noch ausstehende Aufbau)
      UIUtils.bringToFront(chatPane.frame);
    }
  }
  
  /**
   * True from the moment a pane is registered, even before its window appears, until windowClosing
   * removes the entry.
   */
  public static synchronized boolean isPaneVisible(Contact contact) {
    return ChatPane.contactOpenPanes.containsKey(contact);
  }
  
  private final static Logger LOG = LoggerFactory.getLogger(ChatPane.class);
  /**
   * Entries are added by openPane and showPane and removed in windowClosing, all under the
   * ChatPane class lock.
   */
  private static Map<Contact, ChatPane> contactOpenPanes = new HashMap<Contact, ChatPane>();

  private Client client;
  private Contact contact;
  private Config config;
  private KFZFrame frame;
  private ChatPanel panel;
  private HTMLEditorKit htmlKit;
  private HTMLDocument htmlDoc;
  
  /**
   * Returns before any UI exists: frame, panel, htmlKit and htmlDoc stay null until the queued
   * runnable runs.
   */
  public ChatPane(Client client, Contact contact) {
    // init
    this.client = client;
    this.contact = contact;
    this.config = client.getConfig();

    // UI erzeugen, Events melden, alle ungelesenen Nachrichten anzeigen
    SwingUtilities.invokeLater(new Runnable() {
      // The listener is registered before unread messages are drained. A message arriving in
      // between is then released either here or by the listener's later runnable, which finds an
      // empty list and appends nothing.
      public void run() {
        initUI();
        
        // Nachrichten anzeigen
        appendMessages(contact.getReleasedChatMessages(), false);
        
        // Event weiterleiten
        contact.addContactListener(ChatPane.this);
        
        // alle ungelesenen Nachrichten anzeigen
        appendMessages(contact.releaseUnreadChatMessages(), false);
        
        // Onlinestatus aktualisieren
        revalidatePresenceIcon();

        // UI anzeigen
        showFrame();
      };
    });
  }

  /*
   * Contact - Listener
   * Reaktion auf Kontaktänderung
   */
  public void presenceStateChanged(Contact contact, PresenceStateDto oldState, PresenceStateDto newState) {
    // Onlinestatus aktualisieren
    revalidatePresenceIcon();    
    
    // Statusänderung im Verlauf anzeigen
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // {0} is the colour, {1} the current time, {2} the contact's name and {3} the state text.
        String pattern = "<div><font color=\"{0}\">[{1}] *** {2} ist {3}</font>";
        String color = "green";
        String name = contact.getMitarbeiter().getFullName();
        String presenceText = PresenceStateDto.stateIdToString(newState.getState());

        // Message noch mit dran hängen
        if(newState.getMessage() != null) {
          // The free-text status is escaped so markup shows literally; "a<b" becomes "a&lt;b".
          presenceText += " [" + escapeHtml(newState.getMessage()) + "]";
        }

        // Nachricht anzeigen
        try {
          // Inserting at the document length always appends below the existing history.
          htmlKit.insertHTML(htmlDoc, htmlDoc.getLength(), 
              MessageFormat.format(pattern, color, Utils.df_fullTime.format(new Date()), name, presenceText),
              0, 0, null);
        } catch (BadLocationException | IOException e) {
          // protokollieren, aber nicht abbrechen
          LOG.error("Fehler beim einfügen von Text", e);
        }
      }
    });
  }

  /**
   * Only type 2 is handled here; other types are ignored. The messages are appended with external
   * set, so an inactive window can be marked and raised.
   */
  public void newUnreadMessage(Contact contact, int type) {
    // nur von Interesse, wenn Type message ist
    if(2 == type) {
      // diese wieder im ANZEIGETHREAD ausführen
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          appendMessages(contact.releaseUnreadChatMessages(), true);
        }
      });
    }
  }
  
  public void unreadMessagesFlushed(Contact contact, int type) {
    // unbeachtet
  }
  
  /*
   * Private Methoden
   */
  static String escapeHtml(String text) {
    // text must not be null.
    StringBuilder sb = new StringBuilder(text.length());
    // Each of the five HTML-special characters becomes an entity, and all others are copied
    // unchanged; "Tom & 'J'" becomes "Tom &amp; &#39;J&#39;".
    for(char c: text.toCharArray()) {
      switch(c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Does nothing for a null or empty list. A message whose sender equals the contact's id is drawn
   * blue with the contact's name; any other sender is drawn red with the name from the contact's
   * login session.
   */
  private void appendMessages(List<MessageDto> messages, boolean external) {
    if(messages != null && messages.size() > 0) {
      // Nachrichten anzeigen
      for(MessageDto message: messages) {
        // The body goes through MessageEngine.replaceSpecialCodesToHTML rather than escapeHtml,
        // since it is meant to carry generated HTML.
        String pattern = "<div><font color=\"{0}\">[{1}] &lt;{2}&gt; {3}</font>";
        String color = "";
        String name = "";
        
        // Vom Kontakt empfangene oder selbst gesendete Nachricht
        if(message.getSender() == contact.getMitarbeiter().getId()) {
          // Feste Farben
          color = "blue";
          name = contact.getMitarbeiter().getFullName();
        }
        else {
          // selbst gesendet
          color = "red";
          name = contact.getLoginSession().getMitarbeiter().getFullName();
        }

        // Nachricht anzeigen
        try {
          htmlKit.insertHTML(
              htmlDoc, htmlDoc.getLength(), 
              MessageFormat.format(
                  pattern, 
                  color, 
                  Utils.df_fullTime.format(message.getSendTime()), 
                  name, 
                  MessageEngine.replaceSpecialCodesToHTML(message.getMessage())),
              0, 0, null);
        } catch (BadLocationException | IOException e) {
          // protokollieren, aber nicht abbrechen
          LOG.error("Fehler beim einfügen von Text", e);
        }
      }

      // wenn extern und nicht aktiv, dann Anzeigen
      if(external && !frame.isActive()) {
        // Signalisieren
        frame.setTitle("* " + contact.getMitarbeiter().getFullName());
        
        // Anzeige nur nach Konfiguration, nicht bei "nicht stören" (4)
        if(config.getBoolean("message.events.new-message.raise") && client.getMessageEngine().getCurrentPresenceState() != 4) {
          // The window is raised only when the config flag is set and the own presence state is
          // not 4; otherwise it only gets the "* " title marker, which windowActivated clears
          // again.
          UIUtils.bringToFront(frame);
        }
      }
    }
  }
  
  /**
   * Runs on the event thread because it touches Swing components and is also called from listener
   * callbacks. States 0 to 4 and 9 have icons; any other value keeps the previous icon. A null
   * status message removes the tooltip.
   */
  private void revalidatePresenceIcon() {
    // Onlinestatus aktualisieren diese wieder im ANZEIGETHREAD ausführen
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        PresenceStateDto presenceState = contact.getPresenceState();
        panel.getOnlineStateIcon().setToolTipText(presenceState.getMessage());
        switch(presenceState.getState()) {
          case 0:
            panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/offline.png"));
            break;
          case 1:
            panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/online.png"));
            break;
          case 2:
            panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/away.png"));
            break;
          case 3:
            panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/xa.png"));
            break;
          case 4:
            panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/dnd.png"));
            break;
          case 9:
            panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/invisible.png"));
            break;
        }
      }
    });
  }
  
  /**
   * Must run before anything that uses panel, frame or htmlDoc, because those fields are created
   * here.
   */
  private void initUI() {
    // Root-Panel
    panel = new ChatPanel();

    // Frame
    frame = new KFZFrame(contact.getMitarbeiter().getFullName());
    frame.setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
    
    // Close-Operation überschreiben um Events selbst zu bearbeiten
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // The close operation is DO_NOTHING_ON_CLOSE, so windowClosing alone saves state, unregisters
    // the pane and disposes the frame.
    frame.addWindowListener(new WindowAdapter() {
      public void windowActivated(WindowEvent e) {
        // Title wiederstellen
        frame.setTitle(contact.getMitarbeiter().getFullName());
      }
      
      public void windowClosing(WindowEvent e) {
        // Stand in die Konfiguration schreiben
        saveParameters();
        
        // Pane austragen und Contact-Listener entfernen
        synchronized(ChatPane.class) {
          contactOpenPanes.remove(contact);
        }
        contact.removeContactListener(ChatPane.this);
        frame.dispose();
      }
    });
    frame.addComponentListener(new ComponentListener() {
      public void componentShown(ComponentEvent e) {
      }
      public void componentHidden(ComponentEvent e) {
      }
      
      // Every resize or move writes to the config. saveParameters skips invisible frames, so
      // events before setVisible do not overwrite saved values.
      public void componentResized(ComponentEvent e) {
        // Stand in die Konfiguration schreiben
        saveParameters();
      }
      
      public void componentMoved(ComponentEvent e) {
        // Stand in die Konfiguration schreiben
        saveParameters();
      }
    });
    
    // Text für SHIFT
    panel.getMessage().addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent e) {
        // The modifiers must equal exactly SHIFT_MASK. Enter with Shift plus any other modifier
        // falls through to the send branch.
        if(e.getModifiers() == InputEvent.SHIFT_MASK && e.getKeyChar() == KeyEvent.VK_ENTER) {
          // Nur bei ShiftEnter behandeln
          try {
            panel.getMessage().getDocument().insertString(panel.getMessage().getCaretPosition(), "\n", null);
          } catch (BadLocationException e1) {
            LOG.error("Fehler beim einfügen von Text in das Dokument", e1);
          }
        }
        else if(e.getKeyChar() == KeyEvent.VK_ENTER) {
          // aktuelles ENTER löschen
          try {
            // Removes the character just before the caret, which is the line break the Enter key
            // left in the text, so it is not sent.
            panel.getMessage().getDocument().remove(panel.getMessage().getCaretPosition() - 1, 1);
          } catch (BadLocationException e1) {
            LOG.error("Fehler beim entfernen von Text aus dem Dokument", e1);
          }
          
          String text = panel.getMessage().getText();
          
          // am Ende alle \n löschen
          text = text.replaceAll("\n+$", "");
          
          // Prüfen, ob String leer ist
          if(text.length() == 0) {
            // Blank input sends nothing and leaves the field's content as it is.
            return;
          }
          
          // Eingabefeld löschen
          panel.getMessage().setText(null);

          // Generieren und Senden
          MessageDto message = new MessageDto();
          // The owner is the contact and the sender is the own login. Because the sender differs
          // from the contact's id, appendMessages draws the echo red with the own name.
          message.setOwner(contact.getMitarbeiter().getId());
          message.setSender(contact.getLoginSession().getMitarbeiter().getId());
          message.setType(2);
          message.setMessage(text);
          
          client.getMessageEngine().sendNormalMessage(contact, message);
          
          // List für Übergabe benötigt
          List<MessageDto> messages = new ArrayList<MessageDto>();
          messages.add(message);
          
          // Anzeigen
          appendMessages(messages, false);
        }
      }
    });
    
    // Emoticon-Klick
    panel.getEmoticonButton().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Anzeigen
        final JPopupMenu popupMenu = new JPopupMenu();
        
        // Container
        Collection<Emoticon> emoticons = Emoticon.getEmoticons();
        // Aims for a roughly square grid with rows added as needed: 20 emoticons give (int)4.47 +
        // 1 = 5 columns and 4 rows.
        int cols = (int) Math.sqrt(emoticons.size()) + 1;
        
        // Panel für Emoticons
        JPanel p = new JPanel(new GridLayout(0, cols));
        p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // MouseListener
        MouseListener listener = new MouseAdapter() {
          public void mousePressed(MouseEvent e) {
            try {
              JLabel l = (JLabel) e.getComponent();
              
              // Code des Emoticons in die Nachricht einfügen
              panel.getMessage().getDocument().insertString(panel.getMessage().getCaretPosition(), " " + l.getClientProperty("code") + " ", null);
              
              // Menu ausblenden
              popupMenu.setVisible(false);
              
              // Fokus auf Eingabeelement setzen
              panel.getMessage().requestFocusInWindow();
            } catch (BadLocationException e1) {
              LOG.error("Fehler beim einfügen von Text in das Dokument", e1);
            }
          };
          
          // Making the label opaque shows the white background set at creation as a hover
          // highlight; mouseExited removes it again.
          public void mouseEntered(MouseEvent e) {
            JLabel l = (JLabel) e.getComponent();
            l.setOpaque(true);
            l.repaint();
          };
          
          public void mouseExited(MouseEvent e) {
            JLabel l = (JLabel) e.getComponent();
            l.setOpaque(false);
            l.repaint();
          };
        };
        
        // Liste der Emoticons
        JLabel l = null;
        for(Emoticon emoticon: emoticons) {
          // Hinzufügen
          l = new JLabel(emoticon.getIcon());
          l.setBackground(Color.WHITE);
          l.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
          // The tooltip lists every code of the emoticon, while only the first is stored for
          // insertion.
          l.setToolTipText(Utils.joinArray(", ", (Object[]) emoticon.getCodes()));
          l.putClientProperty("code", emoticon.getCodes()[0]);
          l.addMouseListener(listener);
          p.add(l);
        }
        
        // Hinzufügen 
        popupMenu.add(p);
        
        // Anzeigen
        popupMenu.show(panel.getEmoticonButton(), 0, panel.getEmoticonButton().getHeight());
      }
    });
    
    // Panel dem Frame zuordnen
    frame.setContentPane(panel);
    
    // Empfänger setzen
    panel.getReceiver().setText(contact.getMitarbeiter().getFullName());
    
    // Verlaufsfeld
    this.htmlKit = new HTMLEditorKit();
    this.htmlDoc = new HTMLDocument();
    // setEditorKit replaces the pane's document with the kit's default one, so the custom document
    // must be set afterwards.
    panel.getHistoryPane().setEditorKit(htmlKit);
    panel.getHistoryPane().setDocument(htmlDoc);
    
    // Getrennt <div>, damit jede Nachricht neu angezeigt wird, <br> wäre sonst nur ein Umbruch
    String onlineState = null;
    // Only state 0 reads offline; every other state, including 9, is shown as online.
    if(contact.getPresenceState().getState() == 0) {
      onlineState = "offline";
    }
    else {
      onlineState = "online";
    }
    String initText = "<div><font color=\"green\">*** " + Utils.df_fullDate.format(new Date()) + "</font><br>";
    initText += "<font color=\"green\">[" + Utils.df_fullTime.format(new Date()) + "] *** &lt;" + contact.getMitarbeiter().getFullName() + "&gt; ist " + onlineState + "</font></div>"; 
    
    try {
      htmlKit.insertHTML(htmlDoc, htmlDoc.getLength(), initText, 0, 0, null);
    } catch (BadLocationException | IOException e) {
      LOG.error("Fehler beim einfügen von Text", e);
    }
    
    // Copy-Paste-Menu setzen
    UIUtils.installStandardRightClickMenu(panel.getMessage());
    UIUtils.installStandardRightClickMenu(panel.getHistoryPane());
    UIUtils.installStandardHyperlinkListener(panel.getHistoryPane());
  }
  
  /**
   * Called only after initUI. The defaults are 650x380, centred when no position is saved, with
   * the divider at 200.
   */
  private void showFrame() {
    // Größe des Frames laden
    Dimension size = config.getDimension("message.ui.chatpane.size", new Dimension(650, 380)); 
    frame.setSize(size);

    // Position setzen
    Point p = config.getPoint("message.ui.chatpane.position");
    if(p != null) {
      frame.setLocation(p);
    }
    else {
      // Standard ist zentriert
      frame.setLocationRelativeTo(null);
    }
    
    // Bereichsanpassung
    panel.getSplitPane().setDividerLocation(config.getInteger("message.ui.chatpane.devider.location", 200));

    // Fenster anzeigen
    frame.setVisible(true);
    
    // Fokus auf Eingabe Nachricht
    panel.getMessage().requestFocusInWindow();
  }
  
  /**
   * Reads the config again from the client before writing, so values go to the client's current
   * config object.
   */
  private void saveParameters() {
    if(frame.isVisible()) {
      config = client.getConfig();
      config.setDimension("message.ui.chatpane.size", frame.getSize());
      config.setPoint("message.ui.chatpane.position", frame.getLocation());
      config.setInteger("message.ui.chatpane.devider.location", panel.getSplitPane().getDividerLocation());
    }
  }
}
