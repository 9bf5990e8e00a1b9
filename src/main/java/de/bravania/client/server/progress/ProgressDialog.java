/*
 * Shows a modeless Swing dialog for one server progress run, identified by a required progress ID.
 * The dialog has an overall bar with optional done/total work units, a stage section that appears
 * only when more than one stage is reported, a read-only detail log, and cancel and close buttons.
 * Callers push updates through the public setters, and each one stores its value in a volatile
 * field or widget, then refreshes the derived labels. applyFinish ends the run: it disables
 * cancel, enables close, and writes the outcome and any error into the message and detail area.
 * When a native parent handle is given, the dialog is centred over that window's screen rectangle
 * and made pseudo-modal each time it is shown.
 */
package de.bravania.client.server.progress;

import com.sun.jna.platform.win32.WinDef;

import de.renvofen.jgeneric.RemoteException;
import de.renvofen.jna.Modalizer;
import de.renvofen.jna.RECT;
import de.renvofen.jna.User32;
import de.kfz3000.jgeneric.api.progress.ProgressFinish;
import de.kfz3000.jgeneric.api.progress.ProgressOutcome;
import de.bravania.client.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Generisches Fortschritts-Dialog für Server-Calls.
 *
 * <p>Erweiterung für Segmente:
 * <ul>
 *   <li>Optionaler Bereich "Aktuelles Segment": Index/Anzahl/Name + eigener %-Balken</li>
 *   <li>Anzeige von workDone/totalWork (gesamt und pro Segment)</li>
 *   <li>Ohne Segment-Infos (bzw. bei höchstens einem Segment) ist der Stage-Bereich unsichtbar</li>
 * </ul>
 */
public final class ProgressDialog extends JDialog {

    /**
     * Identifies the run shown here; the constructor rejects null, and within this class the value
     * is only handed back through getProgressId.
     */
    private final String progressId;

    /**
     * Native Windows-Parent-Handle (AWT-HWND) für Modalisierung.
     */
    private final WinDef.HWND nativeParent;

    // --- UI ---
    private final JLabel titleLabel = new JLabel(" ");
    /**
     * Labels start with a single space rather than empty text, so they keep a line of height and
     * the layout does not jump when text arrives; nullSafe keeps that rule for null input.
     */
    private final JLabel messageLabel = new JLabel(" ");

    private final JLabel overallLabel = new JLabel("Gesamt");
    /**
     * Both bars use the range 0..100, which matches the values clampPercent produces.
     */
    private final JProgressBar overallBar = new JProgressBar(0, 100);
    private final JLabel overallText = new JLabel(" ");

    /**
     * Starts hidden in initUi; only updateStageVisibility shows it, and only when stageCount is
     * greater than 1.
     */
    private final JPanel stagePanel = new JPanel(new BorderLayout(8, 6));
    private final JLabel stageLabel = new JLabel(" ");
    private final JProgressBar stageBar = new JProgressBar(0, 100);
    private final JLabel stageText = new JLabel(" ");

    private final JTextArea detailArea = new JTextArea();

    private final JButton cancelButton = new JButton("Abbrechen");
    private final JButton closeButton = new JButton("Schließen");

    /**
     * Together with cancelAction and cancelRequested, this decides whether the cancel button is
     * enabled; see updateCancelButtonState.
     */
    private volatile boolean cancellable;
    private volatile RemoteAction cancelAction;
    /**
     * Never reset, so after the first accepted click the cancel button stays disabled for the life
     * of the dialog, even if a cancel action is set later.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    // Arbeitseinheiten (gesamt)
    private volatile Long totalWork;
    /**
     * A null totalWork means no total is known and hides the counts; workDone starts at 0, so "0 /
     * total" appears before the first work update.
     */
    private volatile long workDone;

    // Arbeitseinheiten und Infos (Segment)
    private volatile Long stageTotalWork;
    /**
     * Same rules as the overall counters, applied to the current stage.
     */
    private volatile long stageWorkDone;
    /**
     * Zero-based; updateStageLabel shows it plus one.
     */
    private volatile Integer stageIndex;
    private volatile Integer stageCount;
    private volatile String stageName;

    /**
     * Erzeugt einen modeless Fortschritts-Dialog.
     *
     * <p>Wenn {@code nativeParent} gesetzt ist, wird der Dialog über
     * {@link Modalizer#makePseudoModal} nativ pseudo-modal gemacht
     * und über dem Parent-Fenster zentriert.</p>
     *
     * @param nativeParent optionales natives Owner-Handle (AWT-HWND)
     * @param owner optionales Swing-Owner-Window für die Positionierung
     * @param progressId Fortschritts-ID aus dem Server-Start
     */
    public ProgressDialog(WinDef.HWND nativeParent, Window owner, String progressId) {
        // Modeless, so the Swing owner stays usable; any blocking comes only from the native
        // pseudo-modal step in setVisible.
        super(owner, ModalityType.MODELESS);
        this.nativeParent = nativeParent;
        this.progressId = Objects.requireNonNull(progressId, "progressId");

        setTitle("Fortschritt");
        // The window's own close control does nothing; the dialog is hidden by the close button,
        // which stays disabled until applyFinish, or by closeDialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(560, 320));

        initUi();
        // Packing first fixes the dialog's size, which the centring below needs.
        pack();
        if (nativeParent != null) {
            RECT rect = new RECT();
            // Fills rect with the parent window's screen bounds; if the call fails, placement
            // falls back to the Swing owner.
            WinDef.BOOL result = User32.INSTANCE.GetWindowRect(nativeParent, rect);
            if (result.booleanValue()) {
                // For example, left 100 and right 900 give a width of 800; the height comes from
                // top and bottom in the same way.
                Dimension dimParent = new Dimension(rect.right.intValue() - rect.left.intValue(), rect.bottom.intValue() - rect.top.intValue());
                Point pointParent = new Point(rect.left.intValue(), rect.top.intValue());
                Rectangle rectParent = new Rectangle(pointParent, dimParent);
                UIUtils.centerOverRectClamped(this, rectParent);
            } else {
                setLocationRelativeTo(owner);
            }
        } else {
            setLocationRelativeTo(owner);
        }
    }

    /**
     * Fügt eine Zeile an die Detail-Bereich an.
     *
     * @param line Detailzeile
     */
    public void appendDetailLine(String line) {
        // If the current detail text is blank, the line replaces it, so no leading newline
        // appears.
        setDetail(appendLine(getDetail(), line));
    }

    /**
     * Zeigt eine Abschlusszusammenfassung und sperrt Abbrechen.
     *
     * @param finish Finish-Event
     */
    public void applyFinish(ProgressFinish finish) {
        // After the finish event, cancelling makes no sense and closing becomes the only way out.
        cancelButton.setEnabled(false);
        closeButton.setEnabled(true);

        String summary = finish.summary();
        if (summary != null && !summary.isBlank()) {
            setMessage(summary);
        }

        ProgressOutcome outcome = finish.outcome();
        if (outcome != null) {
            switch (outcome) {
                case OK -> {
                    // Only OK forces the bar to 100 and leaves the indeterminate state; CANCELED
                    // and FAILED leave the bar where it stopped.
                    overallBar.setIndeterminate(false);
                    overallBar.setValue(100);
                    overallText.setText("Abgeschlossen");
                }
                case CANCELED -> overallText.setText("Abgebrochen");
                case FAILED -> overallText.setText("Fehlgeschlagen");
            }
        }

        if (finish.error() != null) {
            // Builds "Fehler: <code>\n<message>", adding "\n<details>" only when details exist; a
            // null code or message becomes a single space.
            String err = "Fehler: " + nullSafe(finish.error().code()) + "\n" + nullSafe(finish.error().message()) + (finish.error().details() != null ? "\n" + finish.error().details() : "");
            // A blank detail area receives only the error; otherwise a blank line separates the
            // error from the earlier details.
            setDetail(getDetail().isBlank() ? err : getDetail() + "\n\n" + err);
        }
    }

    /**
     * Schließt den Dialog sauber (z.B. nach Abschlussbehandlung).
     */
    public void closeDialog() {
        // Hiding first goes through the overridden setVisible, which does nothing extra for false;
        // dispose then releases the window.
        setVisible(false);
        dispose();
    }

    /**
     * Liefert den aktuellen Detail-Text.
     *
     * @return Detailtext
     */
    public String getDetail() {
        return detailArea.getText();
    }

    /**
     * Liefert die ProgressId für diesen Dialog.
     *
     * @return progressId
     */
    public String getProgressId() {
        return progressId;
    }

    /**
     * Hinterlegt die Cancel-RPC-Action.
     *
     * @param cancelAction Cancel-Call
     */
    public void setCancelAction(RemoteAction cancelAction) {
        this.cancelAction = cancelAction;
        // The button state is recomputed, because a missing action keeps cancel disabled even when
        // the run is cancellable.
        updateCancelButtonState();
    }

    /**
     * Aktiviert/Deaktiviert den Abbrechen-Button.
     *
     * @param cancellable true => cancel erlaubt
     */
    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        updateCancelButtonState();
    }

    /**
     * Setzt den Detailbereich.
     *
     * @param detail Detailtext
     */
    public void setDetail(String detail) {
        this.detailArea.setText(detail != null ? detail : "");
        // Moving the caret to 0 keeps the scroll view at the first line instead of following the
        // end of the text.
        this.detailArea.setCaretPosition(0);
    }

    /**
     * Setzt die Nutzermeldung.
     *
     * @param message Meldungstext
     */
    public void setMessage(String message) {
        this.messageLabel.setText(nullSafe(message));
    }

    /**
     * Setzt den Gesamtfortschritt als indeterminate (ohne %).
     *
     * @param indeterminate true => indeterminate
     */
    public void setOverallIndeterminate(boolean indeterminate) {
        overallBar.setIndeterminate(indeterminate);
        if (indeterminate) {
            // Work counts are blanked while indeterminate; switching back to false does not
            // restore them until the next overall percent or work update.
            overallText.setText(" ");
        }
    }

    /**
     * Setzt den Gesamtfortschritt in Prozent (null => 0).
     *
     * @param percent 0..100 oder null
     */
    public void setOverallPercent(Integer percent) {
        overallBar.setIndeterminate(false);
        // For example, 140 becomes 100, -5 becomes 0, and null becomes 0; setting a percent also
        // ends the indeterminate state.
        overallBar.setValue(clampPercent(percent));
        updateOverallText();
    }

    /**
     * Setzt die Gesamtarbeit in Arbeitseinheiten.
     *
     * @param totalWork total
     */
    public void setOverallTotalWork(Long totalWork) {
        this.totalWork = totalWork;
        updateOverallText();
    }

    /**
     * Setzt Fortschritt in Arbeitseinheiten.
     *
     * @param workDone done
     */
    public void setOverallWorkDone(Long workDone) {
        // Null keeps the previous count instead of resetting it.
        if (workDone != null) this.workDone = workDone;
        updateOverallText();
    }

    /**
     * Setzt den Segment-Fortschritt als indeterminate.
     *
     * @param indeterminate true => indeterminate
     */
    public void setStageIndeterminate(boolean indeterminate) {
        stageBar.setIndeterminate(indeterminate);
        if (indeterminate) {
            stageText.setText(" ");
        }
        // Visibility depends only on stageCount, so an indeterminate stage bar stays hidden when
        // there is at most one stage.
        updateStageVisibility();
    }

    /**
     * Setzt Infos zum aktuellen Segment.
     *
     * @param stageIndex 0-basiert (für UI: +1)
     * @param stageCount Anzahl Segmente
     * @param stageName optionaler Name/Label
     */
    public void setStageInfo(Integer stageIndex, Integer stageCount, String stageName) {
        this.stageIndex = stageIndex;
        this.stageCount = stageCount;
        this.stageName = stageName;
        updateStageLabel();
        // Stage info is the only input that changes stageCount, so this is the call that actually
        // shows or hides the stage section.
        updateStageVisibility();
    }

    /**
     * Setzt Segment-Fortschritt in Prozent (null => 0).
     *
     * @param stagePercent 0..100 oder null
     */
    public void setStagePercent(Integer stagePercent) {
        stageBar.setIndeterminate(false);
        stageBar.setValue(clampPercent(stagePercent));
        updateStageText();
        updateStageVisibility();
    }

    /**
     * Setzt die Segment-Gesamtarbeit in Arbeitseinheiten.
     *
     * @param stageTotalWork total
     */
    public void setStageTotalWork(Long stageTotalWork) {
        this.stageTotalWork = stageTotalWork;
        updateStageText();
        updateStageVisibility();
    }

    /**
     * Setzt Segment-Fortschritt in Arbeitseinheiten.
     *
     * @param stageWorkDone done
     */
    public void setStageWorkDone(Long stageWorkDone) {
        if (stageWorkDone != null) this.stageWorkDone = stageWorkDone;
        updateStageText();
        updateStageVisibility();
    }

    /**
     * Setzt den Titeltext.
     *
     * @param title Titeltext
     */
    public void setTitleText(String title) {
        this.titleLabel.setText(nullSafe(title));
        // Sets the bold header label and the window title bar to the same text.
        setTitle(nullSafe(title));
    }

    @Override
    public void setVisible(boolean visible) {
        // The native step runs after super.setVisible, so the window is already shown when it is
        // passed on; every show repeats it, and hiding does nothing extra.
        super.setVisible(visible);
        if (visible) {
            // Modalisierung direkt nach dem Sichtbarwerden
            if (this.nativeParent != null) {
                Modalizer.makePseudoModal(this, this.nativeParent);
            } else {
                UIUtils.bringToFrontNative(this);
            }
        }
    }

    /**
     * Zeigt den Dialog modeless an, falls noch nicht sichtbar.
     */
    public void showDialog() {
        // Skipping setVisible on an already visible dialog avoids repeating the pseudo-modal step,
        // while toFront still raises the window.
        if (!isVisible()) {
            setVisible(true);
        }
        toFront();
    }

    private static String appendLine(String text, String line) {
        if (text == null || text.isBlank()) return line;
        return text + "\n" + line;
    }

    /**
     * Maps null and negative values to 0 and anything above 100 to 100, matching the bars' range.
     */
    private static int clampPercent(Integer p) {
        if (p == null) return 0;
        if (p < 0) return 0;
        if (p > 100) return 100;
        return p;
    }

    private void initUi() {
        JPanel root = new JPanel(new BorderLayout(12, 12));
        root.setBorder(new EmptyBorder(12, 12, 12, 12));
        setContentPane(root);

        // The title is bold and two points larger than the default label font.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2));
        JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
        header.add(titleLabel);
        header.add(messageLabel);
        root.add(header, BorderLayout.NORTH);

        // Center: overall + stage + details
        JPanel center = new JPanel();
        // Overall section, stage panel and detail log are stacked vertically in this order.
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        root.add(center, BorderLayout.CENTER);

        center.add(overallLabel);
        center.add(Box.createVerticalStrut(4));
        center.add(overallBar);
        // Wrapping the text in a BorderLayout panel keeps it left-aligned inside the vertical box.
        JPanel overallLine = new JPanel(new BorderLayout(8, 0));
        overallLine.add(overallText, BorderLayout.WEST);
        center.add(Box.createVerticalStrut(4));
        center.add(overallLine);

        center.add(Box.createVerticalStrut(10));

        // Stage panel
        JPanel stageHeader = new JPanel(new BorderLayout(8, 0));
        stageHeader.add(stageLabel, BorderLayout.WEST);
        stagePanel.add(stageHeader, BorderLayout.NORTH);
        stagePanel.add(stageBar, BorderLayout.CENTER);
        JPanel stageLine = new JPanel(new BorderLayout(8, 0));
        stageLine.add(stageText, BorderLayout.WEST);
        stagePanel.add(stageLine, BorderLayout.SOUTH);
        center.add(stagePanel);

        center.add(Box.createVerticalStrut(10));

        detailArea.setEditable(false);
        detailArea.setLineWrap(true);
        detailArea.setWrapStyleWord(true);
        // Five rows set the preferred height of the log; longer text scrolls.
        detailArea.setRows(5);
        center.add(new JScrollPane(detailArea));

        // Buttons
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        cancelButton.addActionListener(e -> onCancelClicked());
        // Closing only hides the dialog; closeDialog is the method that also disposes it.
        closeButton.addActionListener(e -> setVisible(false));
        closeButton.setEnabled(false);

        buttons.add(cancelButton);
        buttons.add(closeButton);
        root.add(buttons, BorderLayout.SOUTH);

        // Defaults
        overallBar.setStringPainted(false);
        stageBar.setStringPainted(false);
        stagePanel.setVisible(false);
        // At this point cancellable is false and no action is set, so cancel starts disabled.
        updateCancelButtonState();
    }

    private void onCancelClicked() {
        if (!cancellable) return;
        // compareAndSet lets only the first click through, even if several click events are
        // queued.
        if (!cancelRequested.compareAndSet(false, true)) return;

        // The button is disabled before the remote call, so a slow call cannot be triggered again.
        cancelButton.setEnabled(false);
        appendDetailLine("Abbruch angefordert…");

        RemoteAction action = this.cancelAction;
        if (action == null) {
            // The request flag stays set here, so a cancel action set later cannot re-enable the
            // button.
            appendDetailLine("Abbruch nicht verfügbar (kein Server-Endpunkt).");
            return;
        }
        try {
            // Runs on the thread handling the click, which for a Swing button is the event
            // dispatch thread.
            action.execute();
        } catch (RemoteException ex) {
            appendDetailLine("Abbruch konnte nicht gesendet werden (Verbindung verloren).");
        } catch (Exception ex) {
            appendDetailLine("Abbruch konnte nicht gesendet werden: " + ex.getMessage());
        }
    }

    private static String nullSafe(String s) {
        return s != null ? s : " ";
    }

    private void updateCancelButtonState() {
        // All three conditions must hold: cancelling is allowed, an action exists and no cancel
        // has been requested yet.
        cancelButton.setEnabled(cancellable && cancelAction != null && !cancelRequested.get());
    }

    private void updateOverallText() {
        // While the bar is indeterminate, the counts stay blank.
        if (overallBar.isIndeterminate()) return;
        // For example, workDone 3 and totalWork 10 show "3 / 10"; a null or zero total shows a
        // blank line.
        if (totalWork != null && totalWork > 0) {
            overallText.setText(workDone + " / " + totalWork);
        } else {
            overallText.setText(" ");
        }
    }

    private void updateStageLabel() {
        // With no stage count or a single stage, the label is blanked.
        if (stageCount != null && stageCount > 1) {
            StringBuilder sb = new StringBuilder("Abschnitt");
            if (stageIndex != null) {
                // For example, index 1 of 4 named "Import" gives "Abschnitt 2/4: Import"; a null
                // index gives "Abschnitt ?/4".
                sb.append(" ").append(stageIndex + 1).append("/").append(stageCount);
            } else {
                sb.append(" ?/").append(stageCount);
            }
            if (stageName != null && !stageName.isBlank()) {
                sb.append(": ").append(stageName);
            }
            stageLabel.setText(sb.toString());
        } else {
            stageLabel.setText(" ");
        }
    }

    private void updateStageText() {
        if (stageBar.isIndeterminate()) return;
        // Same format as the overall text, for example "25 / 100"; a null or zero stage total
        // shows a blank line.
        if (stageTotalWork != null && stageTotalWork > 0) {
            stageText.setText(stageWorkDone + " / " + stageTotalWork);
        } else {
            stageText.setText(" ");
        }
    }

    private void updateStageVisibility() {
        boolean show = stageCount != null && stageCount > 1;
        stagePanel.setVisible(show);
        // Revalidating and repainting the containing panel lets the vertical layout claim or
        // release the space of the stage section.
        if (stagePanel.getParent() != null) {
            stagePanel.getParent().revalidate();
            stagePanel.getParent().repaint();
        }
    }
}
