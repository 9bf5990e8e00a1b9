/*
 * Shows a Swing progress window for one export by listening to events of its ExportContext.
 * Nothing is built until started(), which reads the row count and auto-open flag from the context;
 * before that the other callbacks return early. Row, closing and closed events arriving on other
 * threads are re-posted to the event dispatch thread, where the row counter, progress bar, ETA and
 * rate are updated. When the export closes, the chosen auto action decides whether the file is
 * opened, the window closed, or a finished display with open buttons shown; after an abort the
 * window is only disposed. The cancel button asks the user and then calls prepareInternalAboard on
 * the context.
 */
package de.bravania.client.dms.tools.dataexport;

import de.bravania.client.dms.tools.dataexport.ui.DataExportProgressPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.Utils;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View zur Anzeige des Fortschritts beim Datenexport
 */
public class ExportProgressView implements ExportListener {
	
	/** logger fuer die Klasse */
	private static final Logger LOG=LoggerFactory.getLogger(ExportProgressView.class);
	
	/** Kontext, zu dem die View gehoert */
	private ExportContext context;
	
	/** Hauptpanel */
	private DataExportProgressPanel progressPanel=null;
	
	/**
	 * Its buttons are set up in started(): button1 cancels and later closes, button2 opens the
	 * folder, button3 opens the file; actionPerformed tells them apart by their button text.
	 */
	private ButtonPanel buttonPanel=null;
	
	/** Hauptframe */
	private StandardFrame frame=null;
	
	/** Anzahl der zu exportierenden Reihen */
	private int rows;
	
	/** Anzahl der exportierten Reihen */
	private int exportedRows;
	
	/** Zeitpunkt, zu dem mit dem Export begonnen wurde */
	private long startTime=0;
	
	/** zeitpunkt des letzten Berechnens */
	private long lastCalculate=0;
	
	/** Autopen */
	private boolean autoOpen;
	
	/** Flag, dass angibt, dass der Export abgebrochen wurde */
	private boolean aboardSignal=false;
	
	/** Flag fuer started */
	private boolean started=false;
	
	/** Konstruktor mit Angabe des contexts */
	public ExportProgressView(ExportContext context){
		// The context is read later for rows, auto-open, export file and format, and used to
		// request cancellation.
		this.context=context;
	}
	
	/**
	 * @see de.bravania.client.dms.tools.dataexport.ExportListener#started()
	 */
	@Override
	public void started() {
		// Set first so the guards in the other callbacks let their events through from now on.
		started=true;
		/* Werte aus dem Context holen */
		rows=context.getRows();
		autoOpen=context.isAutoOpen();
		
		/* View erzeugen */
		progressPanel=new DataExportProgressPanel();
		buttonPanel=new ButtonPanel();
		
		frame=new StandardFrame();
		frame.setResizable(false);
		// One listener for all buttons; it forwards to the private actionPerformed, which branches
		// on the action command.
		ActionListener l=new ActionListener(){
			/** leitet die Button-Events an die View weiter */
			@Override
			public void actionPerformed(ActionEvent e){
				ExportProgressView.this.actionPerformed(e);
			}
		};
		
		// Start point for the elapsed-time math in rowClosed; taken when the window is built, not
		// when the context was created.
		startTime=System.currentTimeMillis();
		// Without auto-open, the open-file and open-folder buttons are shown but stay disabled
		// until closed() enables them; with auto-open, the auto-action chooser and its label are
		// hidden instead.
		if(!autoOpen){
			buttonPanel.getButton3().setVisible(true);
			buttonPanel.getButton3().setEnabled(false);
			buttonPanel.getButton3().setText("Öffnen");
			buttonPanel.getButton3().setIcon(IconUtils.loadIcon("/icons/16x16/actions/document-open.png"));
			
			buttonPanel.getButton2().setVisible(true);
			buttonPanel.getButton2().setEnabled(false);
			buttonPanel.getButton2().setText("Ordner Öffnen");
			buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/document-open-folder.png"));
			
			buttonPanel.getButton3().addActionListener(l);
			buttonPanel.getButton2().addActionListener(l);
		}else{
			progressPanel.getAutoAction().setVisible(false);
			progressPanel.getAutoActionLabel().setVisible(false);
		}
		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().setEnabled(true);
		buttonPanel.getButton1().setText("Abbrechen");
		buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
		buttonPanel.getButton1().addActionListener(l);
		
		// The window's close button does nothing, so the window is closed only through the buttons
		// or by the closed() handling.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setButtonPanel(buttonPanel);
		frame.setTitle("Datenexport...");
		frame.setHeaderTitle("Datenexport aus BRAVANIA");
		
		// A negative row count means the total is unknown: the bar runs indeterminate and the ETA
		// reads unknown; otherwise the bar's maximum equals the row count, so one step per row
		// fills it.
		if(rows<0){
			progressPanel.getProgressLabel().setText("Datensatz 0");
			progressPanel.getProgressBar().setIndeterminate(true);
			progressPanel.getEtaLabel().setText("Unbekannt");
		}else{
			progressPanel.getProgressLabel().setText("Datensatz 0 von "+rows);
			progressPanel.getProgressBar().setMaximum(rows);
		}
		
		frame.setMainComponent(progressPanel);
		
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		// If the window cannot be brought to the front natively, only a warning with the native
		// error code is logged; the window stays open.
		boolean success=UIUtils.bringToFrontNative(frame);
		if(!success){
			int lastError=UIUtils.getLastErrorNative();
			LOG.warn("Konnte das Fenster nicht mittels windows-API in den Vordergrund holen. Fehler: "+lastError);
		}
		
	}
	
	/**
	 * @see de.bravania.client.dms.tools.dataexport.ExportListener#headerAppended(java.lang.String, int, java.lang.String, java.lang.String)
	 */
	@Override
	public void headerAppended(String name, int dataType, String javaFormat, String excelFormat) {
		// nichts zu tun
	}
	
	/**
	 * @see de.bravania.client.dms.tools.dataexport.ExportListener#rowClosed()
	 */
	@Override
	public void rowClosed() {
		// Events before started() are ignored because the panels and frame do not exist yet.
		if(!started)return; // dataexport noch nicht gestared
		// Re-posts itself to the event dispatch thread, so the exportedRows counter and the Swing
		// components change only there; the call on the export thread returns at once.
		if(!SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(new Runnable(){
				/**
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					rowClosed();
				}
			});
			return;
		}
		/* update der Anzeige */
		exportedRows++;
		progressPanel.getProgressBar().setValue(exportedRows);
		
		if(rows<0){
			progressPanel.getProgressLabel().setText("Datensatz "+exportedRows);
		}else{
			progressPanel.getProgressLabel().setText("Datensatz "+exportedRows+" von "+rows);
		}
		
		
		/* Bestimmen der verstrichenen Zeit, wenn die Zeit zulaenglich lang ist, dann ein update durchfuehren. So ist es nicht so sehr ruckelnd */
		long timeElapsed=(System.currentTimeMillis()-startTime);
		// The figures are refreshed only after 2 s of work and then at most once per second;
		// lastCalculate keeps the elapsed time of the last refresh.
		if(timeElapsed>2000 && (timeElapsed-lastCalculate)>1000){
			// wenn mindestens 2 sekunden gearbeitet wird, anzeigen
			long perLineDuration=timeElapsed/exportedRows;
			
			/* Eta berechnen, wenn rows>0 */
			if(rows>0){
				// Example: 500 rows in 5000 ms give 10 ms per row; with 2000 rows in total the ETA
				// is 1500 × 10 = 15000 ms. Skipped when the total is unknown or zero.
				long eta=(rows-exportedRows)*perLineDuration;
				progressPanel.getEtaLabel().setText(Utils.humanReadableTime(eta));
			}
			
			// Whole seconds with integer division: 500 rows after 5400 ms give 500 / 5 = 100
			// rows/s; elapsed time is above 2000 ms here, so the divisor is at least 2.
			long rowsPerSecond=exportedRows/(timeElapsed/1000);
			progressPanel.getTransferRateLabel().setText(rowsPerSecond+" Datensätze/s");
			
			lastCalculate=timeElapsed;
		}
		
	}

	/**
	 * @see de.bravania.client.dms.tools.dataexport.ExportListener#dataAppended(java.lang.String)
	 */
	@Override
	public void dataAppended(String value) {
		// nichts zu tun
	}
	
	/**
	 * @see de.bravania.client.dms.tools.dataexport.ExportListener#dataAppended(java.lang.String, int, java.lang.String, java.lang.String)
	 */
	@Override
	public void dataAppended(String value, int dataType, String javaFormat, String excelFormat) {
		// nichts zu tun
	}
	
	/**
	 * @see de.bravania.client.dms.tools.dataexport.ExportListener#aboarded(java.lang.String)
	 */
	@Override
	public void aboarded(String reason) {
		// Only an abort from outside shows a dialog; the flag makes closing() and closed() skip
		// their normal finish.
		if(!started)return; // dataexport noch nicht gestared
		this.aboardSignal=true;
		UIUtils.showMessageDialog(null, "Der Exportvorgang wurde von außen abgebrochen.\n\nUrsache: "+reason, "Abbruch", 1);
	}
	
	/**
	 * @see de.bravania.client.dms.tools.dataexport.ExportListener#aboardedInternal()
	 */
	@Override
	public void aboardedInternal() {
		// aboard wurde bereits durch ein event angezeigt
		this.aboardSignal=true;
	}
	
	/**
	 * @see de.bravania.client.dms.tools.dataexport.ExportListener#closing()
	 */
	@Override
	public void closing() {
		if(!started)return; // dataexport noch nicht gestared
		if(!SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(new Runnable(){
				/**
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					closing();
				}
			});
			return;
		}
		// Without an abort the bar turns indeterminate and cancel is disabled while the context
		// finishes.
		if(!aboardSignal){
			progressPanel.getProgressAction().setText("Vorgang wird abgeschlossen...");
			progressPanel.getEtaLabel().setText("Wenige Augenblicke");
			progressPanel.getTransferRateLabel().setText("-");
			progressPanel.getProgressBar().setIndeterminate(true);
			buttonPanel.getButton1().setEnabled(false);
		}
	}
	
	
	/**
	 * @see de.bravania.client.dms.tools.dataexport.ExportListener#closed()
	 */
	@Override
	public void closed(){
		if(!started)return; // dataexport noch nicht gestared
		if(!SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(new Runnable(){
				/**
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					closed();
				}
			});
			return;
		}
		// Auto-action index 2 disposes the window and opens the export file, index 1 only disposes
		// the window, any other index keeps it and shows the finished state.
		if(!aboardSignal){
			/* je nach gewaehlter Aktion die Datei oeffnen, das Fenster schliessen oder den Abschluss anzeigen */
			try{
				if(progressPanel.getAutoAction().getSelectedIndex()==2){
					frame.dispose();
					Desktop.getDesktop().open(context.getExportFile());
				}else if(progressPanel.getAutoAction().getSelectedIndex()==1){
					frame.dispose();
				}else{
					// Already on the event dispatch thread; invokeLater queues the finished
					// display as a later event.
					SwingUtilities.invokeLater(new Runnable(){
						/**
						 * @see java.lang.Runnable#run()
						 */
						@Override
						public void run() {
							progressPanel.getAutoAction().setEnabled(false);
							
							progressPanel.getProgressAction().setText("Vorgang abgeschlossen!");
							progressPanel.getEtaLabel().setText("Abgeschlossen");
							progressPanel.getTransferRateLabel().setText("-");
							progressPanel.getProgressBar().setIndeterminate(false);
							progressPanel.getProgressBar().setValue(progressPanel.getProgressBar().getMaximum());
							
							// Enables opening the file and folder; button1 turns into a close
							// button whose new text is the command actionPerformed matches.
							buttonPanel.getButton3().setEnabled(true);
							buttonPanel.getButton2().setEnabled(true);
							
							buttonPanel.getButton1().setEnabled(true);
							buttonPanel.getButton1().setText("Schließen");
							buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
						}
					});
				}
			}catch(IOException e){
				// Only Desktop.open under index 2 can throw here; the dialog names the file type
				// from the export format, text files for TXT and CSV, Excel files for XLS and
				// XLSX.
				LOG.error("Fehler beim Öffnen der Ausgabedatei: "+e.getLocalizedMessage(),e);
				String fileTypeName=null;
				switch(context.getExportFormat()){
					case TXT:
					case CSV:
						fileTypeName="Textdateien";
						break;
					case XLS:
					case XLSX:
						fileTypeName="Excel-Dateien";
						break;
					default:
						break;
				}
				UIUtils.showMessageDialog(null, "Fehler beim Öffnen der Ausgabedatei\n\nBitte stellen Sie sicher, dass ein Programm zum öffnen von "+fileTypeName+" auf Ihrem System installiert ist", "Fehler beim Öffnen", 1);
			}
		}else{
			// After any abort, closed() only disposes the window; frame may be null if the window
			// was never built.
			if(frame!=null)frame.dispose();
		}
	}
	
	
	private void actionPerformed(ActionEvent e){
		// Branches on the button text, so any text set in started() or closed() must match these
		// strings.
		if("Abbrechen".equals(e.getActionCommand())){
			Utils.playInternalSound("/sounds/notify.wav");
			int answer=UIUtils.showConfirmDialog(frame, "<html><body><b>Der Export läuft noch.</b><br>Möchten Sie den Vorgang wirklich abbrechen?</body></html>", "Frage", "Vorgang abbrechen", 3, 4);
			// An answer of 1 is taken as confirmation; the export is then only marked for abort
			// through the context, and the view shows an indeterminate aborting state with cancel
			// disabled.
			if(answer==1){
				context.prepareInternalAboard();
				buttonPanel.getButton1().setEnabled(false);
				progressPanel.getProgressBar().setIndeterminate(true);
				progressPanel.getProgressAction().setText("Vorgang wird abgebrochen...");
			}
		}else if("Schließen".equals(e.getActionCommand())){
			frame.dispose();
		}else if("Öffnen".equals(e.getActionCommand())){
			try{
				frame.dispose();
				// The window is disposed before the file opens; on failure the error dialog still
				// uses that frame as parent.
				Desktop.getDesktop().open(context.getExportFile());
			}catch(IOException e1){
				UIUtils.showMessageDialog(frame, "Fehler beim Öffnen der Ausgabedatei: "+e1.getLocalizedMessage(), "Fehler", 1);
			}
		}else if("Ordner Öffnen".equals(e.getActionCommand())){
			try{
				frame.dispose();
				// Opens the directory that holds the export file rather than the file itself.
				Desktop.getDesktop().open(context.getExportFile().getParentFile());
			}catch(IOException e1){
				UIUtils.showMessageDialog(frame, "Fehler beim Öffnen des Ordners: "+e1.getLocalizedMessage(), "Fehler", 1);
			}
		}
	}
	
}
