/*
 * Drives the COM object created from the "Word.Application" ProgID as a process-wide singleton.
 * getInstance creates it lazily under globalLock; the constructor reads the version and starts an
 * EventThread that receives application events. Application, Options, Documents and ActiveWindow
 * handles are fetched on first use and cached. The expected order is addDocument, optionally
 * mailMerge with a spreadsheet source, then mailMergeToNewDocument or mailMergePrintAndWait, and
 * finally closeDocument. doQuit, also triggered by the Quit event, clears the singleton, so
 * isInstanceValid turns false and the inherited guarded helpers start throwing.
 */
package de.bravania.client.nativetools.windows.office;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchEvents;
import com.jacob.com.Variant;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import de.renvofen.jna.User32;
import de.kfz3000.globals.Version;
import de.bravania.client.nativetools.windows.AbstractComObject;
import de.bravania.client.nativetools.windows.ComException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Word extends AbstractComObject {

    private static final Logger LOG = LoggerFactory.getLogger(Word.class);

    /**
     * The singleton, read and written only under globalLock. After doQuit it is null, so the next
     * getInstance creates a new component.
     */
    private static Word instance = null;
    private static Object globalLock = new Object();

    public static Word getInstance() {
        synchronized(globalLock) {
            if(instance == null) {
                ActiveXComponent word = new ActiveXComponent("Word.Application");
                instance = new Word(word);
            }
            return instance;
        }
    }

    private ActiveXComponent word = null;
    private Dispatch application;
    private Dispatch options;
    private Dispatch documents;
    private Dispatch document;
    private Dispatch mailMerge;
    private Dispatch activeWindow;
    /**
     * DefaultFilePath value captured on the first setDocumentsPath and written back by doQuit;
     * null means there is nothing to restore.
     */
    private String originalSaveAsPath = null;
    /**
     * Visibility as last set through setVisible; it starts false and is not read back from the
     * server.
     */
    private boolean visible = false;
    private Version version;

    private Word(ActiveXComponent word) {
        super(word.getObject());
        this.word = word;
        try {
            // If reading or parsing fails, version falls back to 0.0.0, so the major-version check
            // in bringToFront is false and that method returns false without a COM call.
            version = Version.parseString(getVersionString());
        } catch(Exception e) {
            LOG.error("Konnte die Word-Version nicht ermitteln", e);
            version = new Version(0,0,0,null,0);
        }
        // Started last, after the fields are set, because its run registers this object's dispatch
        // for events.
        new EventThread().start();
    }

    private Dispatch getApplication() {
        if(application == null) {
            application = word.getProperty("Application").toDispatch();
        }
        return application;
    }

    private Dispatch getOptions() {
        if(options == null) {
            options = Dispatch.get(getApplication(), "Options").toDispatch();
        }
        return options;
    }

    private Dispatch getDocuments() {
        if(documents == null) {
            documents = Dispatch.get(getApplication(), "Documents").toDispatch();
        }
        return documents;
    }

    /**
     * Needs a document from addDocument. The handle is cached until closeDocument resets it, then
     * fetched again for the next document.
     */
    private Dispatch getActiveWindow() {
        if(activeWindow == null) {
            if(document == null) {
                throw new ComException("Um ein Window zu beziehen muss ein Document existieren. Dies wurde offensichtlich noch nicht hinzugefügt");
            }
            activeWindow = invoke(document, "ActiveWindow", Dispatch.Get, new Object[] {}).toDispatch();
        }
        return activeWindow;
    }

    private void registerForEvents(Object eventReceiver) {
        // JACOB's DispatchEvents calls public methods of eventReceiver whose names match the event
        // names and that take a Variant array, such as Quit and DocumentBeforeSave.
        new DispatchEvents(thisDispatch, eventReceiver, "Word.Application");
    }

    /**
     * A second call does nothing because instance is already null.
     */
    public void doQuit() {
        synchronized(globalLock) {
            if(instance == null) {
                return;
            }
            if(originalSaveAsPath != null) {
                LOG.trace("Wiederherstellung des orignalen Dokumentenpfads: "+originalSaveAsPath);
                // This restore must run before instance is cleared: invoke checks isInstanceValid
                // and would throw afterwards.
                invoke(getOptions(), "DefaultFilePath", Dispatch.Put, new Object[] {Integer.valueOf(0), originalSaveAsPath});
                originalSaveAsPath = null;
            }
            instance = null;
        }
    }

    public void setDocumentsPath(String path) {
        // Only the first call saves the current path, so repeated calls cannot overwrite the saved
        // original with a path this class set itself.
        if(originalSaveAsPath == null) {
            originalSaveAsPath = invoke(getOptions(), "DefaultFilePath", Dispatch.Get, new Object[] {Integer.valueOf(0)}).toString();
            LOG.trace("Originaler Dokumentenpfad wird gesichert: "+originalSaveAsPath);
        }
        LOG.trace("Setze den Dokumentenpfad auf "+path);
        invoke(getOptions(), "DefaultFilePath", Dispatch.Put, new Object[] {Integer.valueOf(0), path});
    }

    /**
     * A failure or the 10 s timeout from setPropertyInDispatch is only logged; the caller gets no
     * signal.
     */
    public void setAutoPrinter(String autoprintPrinter) {
        try {
            setPropertyInDispatch(getApplication(), "ActivePrinter", autoprintPrinter);
        } catch(RuntimeException e) {
            LOG.error("Fehler beim Setzen von ActivePrinter", e);
        } catch(InterruptedException e) {
            LOG.error("Fehler beim Setzen von ActivePrinter", e);
        }
    }

    public void mailMergePrintAndWait() throws InterruptedException, ComException {
        if(mailMerge == null) {
            throw new ComException("Es wurde kein Seriendruck gestartet");
        }
        // Needs mailMerge first. It sets the printer destination, executes, then returns only when
        // BackgroundPrintingStatus reports 0 pending jobs, polling every 250 ms with no upper time
        // limit.
        Dispatch.put(mailMerge, "Destination", wdSendToPrinter);
        Dispatch.invoke(mailMerge, "Execute", Dispatch.Method, new Object[0], new int[1]);
        // Warten, bis alle Aufträge erledigt sind
        for(Variant printJobs = Dispatch.get(application, "BackgroundPrintingStatus"); printJobs.getInt() > 0; printJobs = Dispatch.get(application, "BackgroundPrintingStatus")) {
            Thread.sleep(250);
        }
    }

    /**
     * Requires mailMerge to have been called first. The letters go into a new document, which
     * becomes the active one.
     */
    public void mailMergeToNewDocument() throws ComException {
        if(mailMerge == null) {
            throw new ComException("Es wurde kein Seriendruck gestartet");
        }
        // Unlike the print variant, this returns right after Execute without waiting.
        Dispatch.put(mailMerge, "Destination", wdSendToNewDocument);
        Dispatch.invoke(mailMerge, "Execute", Dispatch.Method, new Object[0], new int[1]);
    }

    /**
     * Saves the document from addDocument under the given file name.
     */
    public void saveAs(File file) {
        if(document == null) {
            throw new ComException("Es wurde kein Dokument hinzugefügt");
        }
        invoke(document, "SaveAs", Dispatch.Method, new Object[] {file.getAbsolutePath()});
    }

    public void closeDocument(boolean save) {
        if(document == null) {
            return;
        }
        // The save flag is passed as a Variant to Close. A null document is a no-op.
        Variant f = new Variant(save);
        Dispatch.call(document, "Close", new Object[] {f});
        document = null;
        // Both handles belong to the closed document. Clearing them makes a later print or merge
        // fail with "no mail merge started", and makes getActiveWindow fetch afresh.
        mailMerge = null;
        activeWindow = null;
    }

    public String getVersionString() {
        return word.getProperty("Version").toString();
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Destination codes written to the MailMerge object before Execute.
     */
    static final int wdSendToNewDocument = 0;
    static final int wdSendToPrinter = 1;

    @Override
    public boolean isInstanceValid() {
        // True until doQuit clears the singleton; every inherited guarded helper checks this.
        synchronized(globalLock) {
            return instance != null;
        }
    }

    /**
     * A null name calls Add with no arguments. Otherwise the name is passed with three further
     * arguments. The new document replaces the stored reference; any earlier one is not closed.
     */
    public void addDocument(String document) {
        Object[] AddParams = null;
        if(document != null) {
            AddParams = new Object[] {document, false, null, null};
        } else {
            AddParams = new Object[] {};
        }
        LOG.trace("Aufruf von 'Add' auf dem Documents-Objekt. Hiermit wird das Dokument eingeladen...");
        this.document = invoke(getDocuments(), "Add", Dispatch.Method, AddParams).toDispatch();
    }

    public void mailMerge(File xlsFile) {
        if(document == null) {
            throw new ComFailException("Vor einem MailMerge muss mit addDocument ein Dokument geöffnet werden");
        }
        // Stores the MailMerge handle that both execute methods need, then attaches xlsFile as the
        // data source. The query reads every row of the sheet Tabelle1.
        mailMerge = Dispatch.invoke(document, "MailMerge", Dispatch.Get, new Object[0], new int[1]).toDispatch();

        //now open the mail merge source
        Object[] OpenDataSourceParams = new Object[]{
                xlsFile.getAbsolutePath(),  //Name - the file to be attached to the main document of the mail merge
                6,                          //Format - open format of the data source
                false,
                true,
                true,
                false,
                "",
                "",
                true,
                "",
                "",
                "",
                "SELECT * FROM `Tabelle1$`"
        };
        Dispatch.invoke(mailMerge, "OpenDataSource", Dispatch.Method, OpenDataSourceParams, new int[1]);
    }

    public void setVisible(boolean visible) {
        // The COM property is written only when the requested state differs from the cached one,
        // so repeated calls with the same value cost nothing.
        if(this.visible != visible) {
            word.setProperty("Visible", new Variant(visible));
            this.visible = visible;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void findAndReplace(String find, String replace) {
        Dispatch Selection = Dispatch.get(getApplication(),"Selection").toDispatch();
        Dispatch Find = Dispatch.get(Selection, "Find").toDispatch();
        // Positional Find.Execute arguments. placeCursor passes the same list apart from the
        // replacement text and the eleventh value, which is 2 here and 1 there.
        Object[] ExecuteParams = new Object[]{find, false, true, false, false, false, true, 1, false, replace, 2, false, false, false, false};
        invoke(Find, "Execute", Dispatch.Method, ExecuteParams);
    }

    public boolean bringToFront() {
        // Returns true only when the window is visible, the major version is at least 15, and
        // SetForegroundWindow succeeds. COM failures are logged and also yield false.
        if(isVisible() && version.getMajor() >= 15) {
            try {
                Variant v = invoke(getActiveWindow(), "Hwnd", Dispatch.Get, new Object[] {});
                // The window handle arrives as an int from the Hwnd property and is wrapped as a
                // native pointer for the User32 call.
                WinDef.HWND hwnd = new WinDef.HWND(new Pointer(v.getInt()));
                WinDef.BOOL b = User32.INSTANCE.SetForegroundWindow(hwnd);
                if(!b.booleanValue()) {
                    LOG.warn("Konnte das Fenster nicht in den Vordergrund holen. Möglicherweise verhindert Windows den Aufruf von SetForegroundWindow");
                }
                return b.booleanValue();
            } catch(ComException e) {
                LOG.error("Konnte das Fenster nicht in den Vordergrund bringen", e);
            }
        }
        return false;
    }
    
    public void placeCursor(String find) {
        Dispatch Selection = Dispatch.get(getApplication(),"Selection").toDispatch();
        Dispatch Find = Dispatch.get(Selection, "Find").toDispatch();
        Object[] ExecuteParams = new Object[]{find, false, true, false, false, false, true, 1, false, "", 1, false, false, false, false};
        invoke(Find, "Execute", Dispatch.Method, ExecuteParams);
    }

    public class EventThread extends Thread {

        @Override
        public synchronized void run() {
            registerForEvents(this);
            try {
                wait();
            } catch(InterruptedException e) {
            }
        }

        /**
         * Must hold the same monitor as run to call notify, hence synchronized.
         */
        public synchronized void shutdown() {
            notify();
        }

        /**
         * A Quit from the application clears the singleton, restoring any saved documents path,
         * and then lets the event thread finish.
         */
        public void Quit(Variant[] arg) {
            logEvent("Quit", arg);
            doQuit();
            shutdown();
        }

        public void DocumentBeforeSave(Variant[] arg) {
            logEvent("DocumentBeforeSave", arg);
        }

        /**
         * Unlike the inherited logEvent, this builds the string even when trace logging is off and
         * does not skip any event name.
         */
        private void logEvent(String event, Variant[] args) {
            StringBuilder buf = new StringBuilder();
            buf.append("Event: ").append(event).append("(");
            boolean isSubsequentCall = false;
            for(int i = 0; i < args.length; i++) {
                if(isSubsequentCall) {
                    buf.append(", ");
                } else {
                    isSubsequentCall = true;
                }
                buf.append(args[i]);
            }
            buf.append(")");
            LOG.trace(buf.toString());
        }

    };

}
