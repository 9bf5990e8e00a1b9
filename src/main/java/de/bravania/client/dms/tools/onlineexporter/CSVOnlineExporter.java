package de.bravania.client.dms.tools.onlineexporter;

import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sammelt die CSV-Zeilen eines Online-Exports in einer temporaeren Datei und zeigt dabei den
 * Fortschritt an. Beim Abschluss wird die Datei unter dem gewaehlten Ziel gespeichert oder, ohne
 * Ziel, mit der zugeordneten Anwendung geoeffnet.
 */
public class CSVOnlineExporter implements OnlineExporter {
	
	/** Meldung, mit der Zeilen nach einem Abbruch durch den Benutzer abgelehnt werden */
	public static final String USER_ABOARD_MESSAGE="Vorgang vom Benutzer abgebrochen";
	
	private static final Logger LOG=LoggerFactory.getLogger(CSVOnlineExporter.class);
	
	/** Zieldatei, null: die Datei wird geoeffnet */
	private final File target;
	
	/** erwartete Zeilenzahl, negativ wenn unbekannt */
	private final int rows;
	
	/** Datei, in der die Zeilen gesammelt werden */
	private final File tmpFile;
	
	private final Writer writer;
	
	private int exportedRows=0;
	
	/** gesetzt, sobald der Benutzer abgebrochen hat */
	private volatile boolean aboardSignal=false;
	
	private StandardFrame frame;
	
	private JLabel progressLabel;
	
	private JProgressBar progressBar;
	
	/**
	 * @param target die Zieldatei, oder null zum Oeffnen mit der zugeordneten Anwendung
	 * @param rows die erwartete Zeilenzahl, -1 wenn unbekannt
	 */
	public CSVOnlineExporter(File target, int rows) throws IOException {
		this.target=target;
		this.rows=rows;
		tmpFile=File.createTempFile("csvexport", ".csv");
		tmpFile.deleteOnExit();
		writer=Files.newBufferedWriter(tmpFile.toPath(), Charset.defaultCharset());
		SwingUtilities.invokeLater(this::showProgress);
	}
	
	private void showProgress() {
		progressLabel=new JLabel();
		progressBar=new JProgressBar();
		progressBar.setIndeterminate(rows<0);
		progressBar.setMaximum(Math.max(rows, 0));
		JPanel panel=new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(progressLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		
		ButtonPanel buttonPanel=new ButtonPanel();
		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().setText("Abbrechen");
		buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
		buttonPanel.getButton1().addActionListener(e -> {
			LOG.info("CSV-Export vom Benutzer abgebrochen");
			aboardSignal=true;
			frame.dispose();
		});
		
		frame=new StandardFrame();
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setTitle("CSV-Export...");
		frame.setHeaderTitle("CSV-Export aus BRAVANIA");
		frame.setMainComponent(panel);
		frame.setButtonPanel(buttonPanel);
		updateProgress(exportedRows);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	private void updateProgress(int count) {
		if(progressLabel==null) return;
		progressLabel.setText(rows<0 ? "Datensatz "+count : "Datensatz "+count+" von "+rows);
		progressBar.setValue(count);
	}
	
	@Override
	public void exportCSVLine(String csvLine) throws ExportException {
		if(aboardSignal){
			discard();
			throw new ExportException(USER_ABOARD_MESSAGE);
		}
		try{
			writer.write(csvLine);
			writer.write("\r\n");
		}catch(IOException e){
			discard();
			throw new ExportException("Die Zeile konnte nicht geschrieben werden: "+e.getLocalizedMessage(), e);
		}
		final int count=++exportedRows;
		SwingUtilities.invokeLater(() -> updateProgress(count));
	}
	
	@Override
	public void aboard(String reason) {
		LOG.info("CSV-Export abgebrochen: "+reason);
		discard();
	}
	
	@Override
	public void close() throws ExportException {
		if(aboardSignal){
			discard();
			throw new ExportException(USER_ABOARD_MESSAGE);
		}
		try{
			writer.close();
			hideProgress();
			if(target!=null){
				Files.move(tmpFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}else{
				UIUtils.open(tmpFile);
			}
		}catch(IOException e){
			discard();
			throw new ExportException(e.getLocalizedMessage(), e);
		}
	}
	
	/** Schliesst das Fenster und verwirft die gesammelten Zeilen */
	private void discard() {
		hideProgress();
		try{
			writer.close();
		}catch(IOException e){
			LOG.warn("Die temporäre Exportdatei konnte nicht geschlossen werden: "+e.getLocalizedMessage(), e);
		}
		tmpFile.delete();
	}
	
	private void hideProgress() {
		SwingUtilities.invokeLater(() -> {
			if(frame!=null) frame.dispose();
		});
	}
	
}
