/*
 * Holds the state of one running data export and hands each export call to a swappable state
 * object, which decides what the call means at the current stage. Each context gets an id from a
 * static counter and is registered in a static map, so other code can find it by id until aboard()
 * or close() removes it. Each public export method first calls the state and then notifies the
 * registered listeners. An ExportException or RuntimeException at any step aborts the export
 * internally, informs the listeners and reaches the caller as an ExportException. shutdown()
 * deletes a set temp file, marks the context closed and switches to a closed state.
 */
package de.bravania.client.dms.tools.dataexport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enthält alle Daten, die zum aktuellen Export notwendig sind (zustand etc.)
 */
public class ExportContext implements ExportState {
	
	/** Logger fuer die Klasse */
	private static final Logger LOG=LoggerFactory.getLogger(ExportContext.class);
	
	/** der naechste verfuegbare Id */
	private static int nextContextId=1;

	/** erzeugt eine neue Id fuer den nachsten DataExportContext */
	private synchronized static int createContextId(){
		// Post-increment returns the current value and then advances it, so the first context gets
		// 1 and the next gets 2; synchronized on the class so two threads never receive the same
		// id.
		return nextContextId++;
	}
	

	
	/**
	 * Registry of live contexts keyed by id; every access is synchronized on ExportContext.class,
	 * including the removals in aboard() and close(), because HashMap itself does not guard
	 * concurrent access.
	 */
	private static Map<Integer,ExportContext>dataExportContextMap=new HashMap<Integer,ExportContext>();
	
	public static synchronized ExportContext getDataExportContext(int id){
		// Returns null for an id that was never issued or whose context was already removed by
		// aboard() or close().
		return dataExportContextMap.get(id);
	}

	/**
	 * The only way to obtain a context, since the constructor is private; registering it here
	 * makes it reachable through getDataExportContext until it is aborted or closed.
	 */
	public static synchronized ExportContext createNewDataExportContext(){
		ExportContext context=new ExportContext();
		dataExportContextMap.put(context.getId(), context);
		return context;
	}
	
	
	/** Id des Contexts */
	private int id;
	
	/** Startzeit des aktuellen Exports */
	private long start=System.currentTimeMillis();
	/**
	 * Timestamp in ms of the last accepted row or value; it starts at creation time and is
	 * refreshed only after the state accepted createNewRow or appendData.
	 */
	private long lastUpdate=System.currentTimeMillis();
	
	/** Flag, das anzeigt, dass der Context geschlossen wurde */
	private boolean closed=false;
	
	/** Der aktuelle Status des Exports */
	private AbstractExportState state=new StateCreated(this);
	
	/** Flag, das anzeigt, dass nach dem Export die Datei automatisch geoeffnet wird */
	private boolean autoOpen=false;
	
	/** die zu erzeugende Datei */
	private File exportFile=null;
	
	/** temporaere Datei (z.B. fuer xslx-Export ) */
	private File tempFile=null;
	
	/** Das Exportformat */
	private ExportFormat exportFormat;
	
	/** Anzahl der zu exportierenden Reihen */
	private int rows;
	
	/** Informationen ueber die Spalten */
	private List<HeaderInformation>headerInformations=new ArrayList<HeaderInformation>();
	
	/** Listener, die ueber Ereignisse des Exports informiert werden */
	private List<ExportListener>exportListeners=new CopyOnWriteArrayList<ExportListener>();
	
	/**
	 * Private, so every context passes through createNewDataExportContext and is registered with
	 * its id.
	 */
	private ExportContext(){
		this.id=createContextId();
	}
	
	public int getId(){
		return id;
	}
	
	public boolean isClosed(){
		return closed;
	}
	
	public void setClosed(boolean closed){
		this.closed=closed;
	}
	
	/** holt die Startzeit des Vorgangs (in ms) */
	public long getStart(){
		return start;
	}
	
	/** holt die Zeit des letztes Updates (in ms) */
	public long getLastUpdate(){
		return lastUpdate;
	}
	
	public void addExportListener(ExportListener listener){
		/* pruefen, ob der Listener schon registriert ist */
		boolean isAlreadyRegistered=false;
		// Duplicates are detected by identity (==) rather than equals, so the same listener object
		// is added at most once.
		for(ExportListener l:exportListeners){
			if(l==listener){
				isAlreadyRegistered=true;
				break;
			};
		}
		if(!isAlreadyRegistered){
			exportListeners.add(listener);
		}
	}
	
	public void removeExportListener(ExportListener listener){
		// Removing a listener that was never added leaves the list unchanged.
		exportListeners.remove(listener);
	}
	
	/**
	 * @param currentState the currentState to set
	 */
	void setState(AbstractExportState currentState) {
		// Package-private: switching to another state object changes how every later public call
		// is handled, since all of them delegate to the current state.
		this.state = currentState;
	}
	
	boolean isAutoOpen(){
		return autoOpen;
	}
	
	void setAutoOpen(boolean autoOpen){
		this.autoOpen=autoOpen;
	}

	File getExportFile() {
		return exportFile;
	}

	void setExportFile(File exportFile) {
		this.exportFile = exportFile;
	}

	/**
	 * @return the tempFile
	 */
	File getTempFile() {
		return tempFile;
	}

	/**
	 * @param tempFile the tempFile to set
	 */
	void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}

	/**
	 * @return the exportFormat
	 */
	ExportFormat getExportFormat() {
		return exportFormat;
	}

	/**
	 * @param exportFormat the exportFormat to set
	 */
	void setExportFormat(ExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}

	/**
	 * @return the rows
	 */
	int getRows() {
		return rows;
	}

	/**
	 * @param rows the rows to set
	 */
	void setRows(int rows) {
		this.rows = rows;
	}
	

	void appendColumnInformation(HeaderInformation columnInformation){
		// Entries keep the order of the calls; nothing here removes or reorders them.
		headerInformations.add(columnInformation);
	}
	
	List<HeaderInformation> getHeaderInformations(){
		// Returns the live list, so changes by a caller are seen by this context.
		return headerInformations;
	}

	
	
	@Override
	public void startSaveAs(int rows) throws ExportException {
		// All public export methods share this pattern: an ExportException is logged, the export
		// is aborted internally and the same exception rethrown; a RuntimeException is logged,
		// aborted and wrapped in an ExportException, so callers handle one exception type.
		try{
			state.startSaveAs(rows);
		}catch(ExportException e){
			LOG.error("Fehler in startSaveAs(): "+e.getLocalizedMessage(),e);
			// internalAboard runs before rethrowing, so the state can react and listeners get
			// aboardedInternal before the caller sees the exception.
			internalAboard();
			throw e;
		}catch(RuntimeException e){
			LOG.error("Runtime-Fehler in startSaveAs(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw new ExportException("Interner Fehler: "+e.getLocalizedMessage(),e);
		}
	}

	@Override
	public void startOpen(int rows) throws ExportException {
		try{
			state.startOpen(rows);
		}catch(ExportException e){
			LOG.error("Fehler in startOpen(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw e;
		}catch(RuntimeException e){
			LOG.error("Runtime-Fehler in startOpen(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw new ExportException("Interner Fehler: "+e.getLocalizedMessage(),e);
		}
	}

	@Override
	public void startSave(File file, ExportFormat exportFormat, int rows) throws ExportException {
		try{
			state.startSave(file, exportFormat, rows);
		}catch(ExportException e){
			LOG.error("Fehler in startSave(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw e;
		}catch(RuntimeException e){
			LOG.error("Runtime-Fehler in startOpen(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw new ExportException("Interner Fehler: "+e.getLocalizedMessage(),e);
		}
	}
	

	@Override
	public void appendHeader(String name, int dataType, String javaFormat, String excelFormat)
			throws ExportException {
		try{
			state.appendHeader(name,dataType,javaFormat,excelFormat);
			// Listeners hear of the header only after the state accepted it; if the state throws,
			// no headerAppended event is sent.
			fireHeaderAppended(name,dataType,javaFormat,excelFormat);
		}catch(ExportException e){
			LOG.error("Fehler in appendHeader(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw e;
		}catch(RuntimeException e){
			LOG.error("Runtime-Fehler in appendHeader(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw new ExportException("Interner Fehler: "+e.getLocalizedMessage(),e);
		}
	}

	@Override
	public void startData() throws ExportException {
		try{
			state.startData();
			// started is fired only after the state accepted startData; listeners such as the
			// progress view read rows and autoOpen from the context at this point, so those must
			// be set before.
			fireStarted();
		}catch(ExportException e){
			LOG.error("Fehler in startData(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw e;
		}catch(RuntimeException e){
			LOG.error("Runtime-Fehler in startData(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw new ExportException("Interner Fehler: "+e.getLocalizedMessage(),e);
		}
	}

	@Override
	public void createNewRow() throws ExportException {
		try{
			state.createNewRow();
			// The timestamp is taken after the state call succeeded and before listeners run, so a
			// listener already sees the new value.
			lastUpdate=System.currentTimeMillis();
			fireRowClosed();
		}catch(ExportException e){
			LOG.error("Fehler in createNewRow(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw e;
		}catch(RuntimeException e){
			LOG.error("Runtime-Fehler in createNewRow(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw new ExportException("Interner Fehler: "+e.getLocalizedMessage(),e);
		}
	}

	@Override
	public void appendData(String value) throws ExportException {
		try{
			state.appendData(value);
			lastUpdate=System.currentTimeMillis();
			fireDataAppended(value);
		}catch(ExportException e){
			LOG.error("Fehler in appendData(String): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw e;
		}catch(RuntimeException e){
			LOG.error("Runtime-Fehler in appendData(String): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw new ExportException("Interner Fehler: "+e.getLocalizedMessage(),e);
		}
	}

	@Override
	public void appendData(String value, int dataType, String javaFormat, String excelFormat) throws ExportException {
		try{
			// Only the value goes to the state; the type and the two formats reach the listeners
			// alone.
			state.appendData(value);
			lastUpdate=System.currentTimeMillis();
			fireDataAppended(value,dataType,javaFormat,excelFormat);
		}catch(ExportException e){
			LOG.error("Fehler in appendData(String, int, String, String): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw e;
		}catch(RuntimeException e){
			LOG.error("Runtime-Fehler in appendData(String, int, String, String): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw new ExportException("Interner Fehler: "+e.getLocalizedMessage(),e);
		}
	}

	@Override
	public void aboard(String reason) throws ExportException {
		try{
			state.aboard(reason);
			fireAboarded(reason);
			// The context leaves the registry only after the state and all listeners handled the
			// abort; if either throws, it stays registered and internalAboard runs instead.
			synchronized(ExportContext.class){
				dataExportContextMap.remove(getId());
			}
		}catch(ExportException e){
			LOG.error("Fehler in aboard(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw e;
		}catch(RuntimeException e){
			LOG.error("Runtime-Fehler in aboard(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw new ExportException("Interner Fehler: "+e.getLocalizedMessage(),e);
		}
	}

	@Override
	public void close() throws ExportException {
		try{
			// closing is sent before the state finishes and closed after it, so a listener can
			// show a finishing display first; both happen before the context is unregistered.
			fireClosing();
			state.close();
			fireClosed();
			synchronized(ExportContext.class){
				dataExportContextMap.remove(getId());
			}
		}catch(ExportException e){
			LOG.error("Fehler in close(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw e;
		}catch(RuntimeException e){
			LOG.error("Runtime-Fehler in close(): "+e.getLocalizedMessage(),e);
			internalAboard();
			throw new ExportException("Interner Fehler: "+e.getLocalizedMessage(),e);
		}
	}
	
	/** Bereitet das Cleanup fuer einen abort durch eine interne Exception vor */
	protected void prepareInternalAboard(){
		// Only the state is told; no listener event is fired, and what the preparation does is up
		// to the current state.
		state.prepareInternalAboard();
	}
	
	/** Bricht den vorgang intern ab */
	private void internalAboard(){
		// Unlike aboard(), this leaves the context in the registry.
		state.internalAboard();
		fireAboardedInternal();
	}
	
	
	private void fireHeaderAppended(String name, int dataType, String javaFormat, String excelFormat){
		// Iterating a CopyOnWriteArrayList walks a snapshot, so a listener can unregister itself
		// inside its callback without a ConcurrentModificationException; the other fire methods
		// rely on the same property.
		for (ExportListener exportListener : exportListeners) {
			exportListener.headerAppended(name, dataType, javaFormat, excelFormat);
		}
	}
	
	private void fireRowClosed(){
		for (ExportListener exportListener : exportListeners) {
			exportListener.rowClosed();
		}
	}
	
	private void fireDataAppended(String value){
		for (ExportListener exportListener : exportListeners) {
			exportListener.dataAppended(value);
		}
	}
	
	private void fireDataAppended(String value, int dataType, String javaFormat, String excelFormat){
		for (ExportListener exportListener : exportListeners) {
			exportListener.dataAppended(value,dataType,javaFormat,excelFormat);
		}
	}
	
	private void fireAboarded(String reason){
		for (ExportListener exportListener : exportListeners) {
			exportListener.aboarded(reason);
		}
	}

	private void fireClosed() throws ExportException{
		for (ExportListener exportListener : exportListeners) {
			exportListener.closed();
		}
	}

	private void fireAboardedInternal(){
		for (ExportListener exportListener : exportListeners) {
			exportListener.aboardedInternal();
		}
	}
	
	private void fireClosing(){
		for (ExportListener exportListener : exportListeners) {
			exportListener.closing();
		}
	}
	
	private void fireStarted(){
		for (ExportListener exportListener : exportListeners) {
			exportListener.started();
		}
	}

	
	void shutdown(){
		/* falls noch eine temp-datei vorhanden ist, diese loeschen */
		if(tempFile!=null)tempFile.delete();
		// Marks the context closed and installs StateClosed, so later export calls are handled by
		// that state; the context is not removed from the registry here.
		closed=true;
		this.state=new StateClosed();
	}
	
	
}
