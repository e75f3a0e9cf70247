/*
 * Drives one native diagnosis run at a time. execute builds a start frame from StartParameter,
 * connects, loads the vehicle library and sets startDiag. The engine then calls onDiagnoseMessage
 * once per screen, and that call blocks until the single worker has handed the screen to the
 * processor. The page answers through reply or shareUnlock, which release the engine. finish or
 * onDiagnoseFinish clears startDiag and exits the processor. Downloaded packages are unzipped
 * under filesDir/Vehicles/key before the library path inside them is looked up.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.common.ContextHolder;
import com.draronex.common.FileHelper;
import com.draronex.diagnosis.EndMessage;
import com.draronex.diagnosis.V1DiagnosisProcessor;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.utils.FileUtil;
import com.draronex.utils.LogUtil;
import com.draronex.utils.SharedUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Bridge between the diagnosis engine (MyExport) and the page processors: prepares the packages
 * the engine runs, starts a run, takes each screen the engine shows and hands it to the
 * V1DiagnosisProcessor, and sends the page's answers back to the engine.
 */
public class DiagnoseUtils implements IDiagnoseResult {
    private static final String TAG = "DiagnoseUtils";
    /**
     * Created eagerly, so every caller shares one processor, one worker thread and one startDiag
     * flag.
     */
    private static final DiagnoseUtils instance = new DiagnoseUtils();

    private final V1DiagnosisProcessor processor = new V1DiagnosisProcessor();
    /**
     * Screens are processed one after another off the UI thread; the engine waits until its
     * screen is processed, so a late answer never lands on the next screen.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "diagnose");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile, because it is set in execute and cleared in finish or onDiagnoseFinish, which may
     * run on other threads, and the next execute must see the change.
     */
    private volatile boolean startDiag;

    public static DiagnoseUtils getInstance() {
        return instance;
    }

    public ByteBuf getByteBuf() {
        // Each call returns a new unpooled heap buffer that the caller owns.
        return Unpooled.buffer();
    }

    /**
     * The page processor that dispatches each screen and the user's input.
     */
    public V1DiagnosisProcessor getShowProcessor() {
        return processor;
    }

    public boolean isStartDiag() {
        return startDiag;
    }

    /**
     * A whole edited screen back to the engine, which then goes on.
     */
    public void reply(byte[] frame) {
        // The frame is restored into the engine's shared data before the unlock, so the engine
        // reads the edited values as soon as it wakes.
        MyExport.restoreFromData(frame);
        MyExport.shareUnlock();
    }

    /**
     * {selected key, item index, focus} back to the engine, which then goes on.
     */
    public void reply(int[] para) {
        // para needs at least three entries in this order; a shorter array throws before
        // shareUnlock is reached.
        MyExport.shareSetSel(para[0]);
        MyExport.shareSetIndex(para[1]);
        MyExport.shareSetFocus(para[2]);
        MyExport.shareUnlock();
    }

    /**
     * Answers with a key alone; for example, process sends KEY_ESC here when no page takes a
     * screen.
     */
    public void shareUnlock(int key) {
        MyExport.shareSetSel(key);
        MyExport.shareUnlock();
    }

    /**
     * Private protocol: the engine library is kept in filesDir/device, where the grant files are
     * downloaded too.
     */
    public RunDiagModel initDiagnose(String device, String soName) {
        File dir = new File(ContextHolder.getContext().getFilesDir(), device);
        dir.mkdirs();
        RunDiagModel model = new RunDiagModel();
        // diagPath points at soName inside the device folder whether or not the file has been
        // downloaded yet.
        model.diagPath = new File(dir, soName).getAbsolutePath();
        model.title = device;
        return model;
    }

    /**
     * Unzips the downloaded package for key into filesDir/Vehicles/key/zip name/ (the zip name
     * carries the version) and gives the path of soName in it, or "" when the package has none.
     */
    public RunDiagModel initDiagnoseTemp(String pkgDir, String key, String soName) {
        File dir = unZip(pkgDir, key);
        String path = FileHelper.queryFile2(dir.getPath(), soName);
        RunDiagModel model = new RunDiagModel();
        // A null from queryFile2 is turned into an empty path, so callers always get a non-null
        // string.
        model.diagPath = path == null ? "" : path;
        // The title drops a leading AD_, so key AD_X1 gives title X1.
        model.title = key.startsWith("AD_") ? key.substring(3) : key;
        return model;
    }

    /**
     * Unzips the package for key and returns the folder holding fileName ("" when none does).
     */
    public String unZipMDB(String pkgDir, String key, String fileName) {
        String path = FileHelper.queryFile2(unZip(pkgDir, key).getPath(), fileName);
        // Returns the folder that holds the found file, not the file itself.
        return path == null ? "" : new File(path).getParent();
    }

    private File unZip(String pkgDir, String key) {
        File target = new File(ContextHolder.getContext().getFilesDir(), "Vehicles" + File.separator + key);
        // Matching uses the key without AD_, so AD_X1 matches any zip in pkgDir whose name
        // contains X1.
        String name = key.startsWith("AD_") ? key.substring(3) : key;
        File zip = null;
        File[] files = new File(pkgDir).listFiles();
        // listFiles gives null for a missing or unreadable folder; that case is treated as empty,
        // and no zip is found.
        for (File f : files == null ? new File[0] : files) {
            // When several matching zips are present, the one modified most recently wins.
            if (f.isFile() && f.getName().endsWith(".zip") && f.getName().contains(name)
                    && (zip == null || f.lastModified() > zip.lastModified())) {
                zip = f;
            }
        }
        if (zip == null) {
            // With no zip found, the folder is returned as it stands, so a package unpacked
            // earlier is still the one used.
            return target;
        }
        // The whole key folder is cleared before extracting, so only one unpacked version remains
        // under it.
        FileUtil.getInstance().deleteAllFile(target.getPath(), true);
        // Drops the four-character .zip suffix; for example, X1_V2.zip is unpacked into the folder
        // X1_V2.
        File dir = new File(target, zip.getName().substring(0, zip.getName().length() - 4));
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(zf.entries())) {
                File out = new File(dir, e.getName());
                // Entries whose canonical path would lie outside the package folder, such as ../x,
                // are skipped. The trailing separator stops a sibling folder whose name only
                // starts with the same text from passing the check.
                if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    LogUtil.e(TAG, "skip entry outside package folder: " + e.getName());
                    continue;
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // The parent is created here because a zip may list a file without listing its
                // directory entry first.
                out.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(e); OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the entry.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                    }
                }
            }
        } catch (Exception e) {
            // A failure is only logged, so the folder may hold part of the package, and the key
            // folder is still returned.
            LogUtil.e(TAG, "unzip " + zip + ": " + e);
        }
        // Returns the key folder, not the version folder, so the later queryFile2 lookup searches
        // everything under the key.
        return target;
    }

    /**
     * Starts the engine on p.executePath/p.executeFileName. Returns 0 when it runs, else an
     * EndMessage error code (the engine runs one vehicle library at a time).
     */
    public int execute(StartParameter p, boolean privateProtocol) {
        // A second start while a run is active is refused with ERROR_LOADERROR before anything is
        // touched.
        if (startDiag) {
            return EndMessage.ERROR_LOADERROR;
        }
        if (p == null || TextUtils.isEmpty(p.executePath) || TextUtils.isEmpty(p.executeFileName)) {
            return EndMessage.ERROR_PARAMETERS_ERROR;
        }
        Context context = ContextHolder.getContext();
        DiagnosisStartParameter sp = new DiagnosisStartParameter();
        // Private-protocol runs take scanType as the run mode; all other runs take runType.
        sp.setRunMode(privateProtocol ? p.scanType : p.runType);
        sp.setDisplayDir(TextUtils.isEmpty(p.diagPath) ? "" : p.diagPath);
        sp.setDiagnosisDir(p.executePath);
        sp.setUserDir(context.getFilesDir().getAbsolutePath());
        sp.setLinkDir(p.linkDir);
        // The culture falls back to EN when the caller gives none.
        sp.setCulture(TextUtils.isEmpty(p.culture) ? "EN" : p.culture);
        sp.setTitle(p.title);
        sp.setSerialNo((String) SharedPreferencesHelper.getInstance().get("SERIALNO", ""));
        sp.setVin(p.vin);
        sp.setVehicleInfo(p.vehicleInfo);
        sp.setSystemId(p.systemId);
        sp.setFuncId(p.funcId);
        sp.setFuncMenuParm(p.funcMenu);
        sp.setXlsFile(p.xlsFile);
        sp.setStrIDM(p.strIDM);
        byte[] data = sp.serialize();
        // A parameter set that fails to serialize is reported before any connection is attempted.
        if (data == null) {
            return EndMessage.ERROR_PARAMETERS_ERROR;
        }
        // Callbacks and context are registered before connecting and loading, so the first screen
        // the library sends reaches this object.
        MyExport.setDiagnoseResult(this);
        MyExport.setContext(context, context.getAssets());
        if (!MyExport.initConnect(MyExport.CURRENT_CONNECT_TYPE, SharedUtils.getMac())) {
            return EndMessage.ERROR_CONNECT_ERROR;
        }
        MyExport.setDynamicLibraryPath(p.executePath);
        ByteBuf buf = getByteBuf();
        // The PT_START frame, with the serialized parameters as its body, is placed in the
        // engine's shared data before the library loads, so it is already there when the engine
        // starts.
        newMessage(SharedMessage.PT_START, p.title, data).writeBuffer(buf);
        MyExport.restoreFromData(ByteBufUtil.getBytes(buf));
        // The processor is entered before the library loads, so a screen sent during loading finds
        // it ready. If loading fails, exit undoes this and startDiag is cleared, so the next
        // execute may try again.
        processor.enter(-1);
        startDiag = true;
        String file = p.executePath + File.separator + p.executeFileName;
        // Only a file named exactly libscan_x64 goes through the 64-bit loader.
        boolean loaded = p.executeFileName.equals(MyExport.libscan_x64)
                ? MyExport.loadDynamicLibraryX64(file) : MyExport.loadDynamicLibrary(file);
        if (!loaded) {
            startDiag = false;
            processor.exit(-1);
            return EndMessage.ERROR_LOADERROR;
        }
        return 0;
    }

    /**
     * Ends the run; the engine shows no more screens.
     */
    public void finish() {
        // The library is closed first, then the flag is cleared and the processor exits, in the
        // same order that onDiagnoseFinish uses for the last two steps.
        MyExport.closeDynamicLibrary();
        startDiag = false;
        processor.exit(-1);
    }

    /**
     * Shows the end screen although the engine sent none (the adapter went away).
     */
    public void finishToPtEnd() {
        // Builds a PT_END message with an empty title and no body, and processes it on the calling
        // thread rather than on the worker.
        processor.execute(SharedMessage.PT_END, newMessage(SharedMessage.PT_END, "", null));
    }

    @Override
    public void onDiagnoseMessage() {
        final SharedMessage message = SharedMessage.readNativeMessage();
        // With no message to read, nothing is processed and no key is sent from here.
        if (message == null) {
            return;
        }
        try {
            // get() holds the engine's callback thread until the worker has finished this screen,
            // so screens are never processed out of order.
            worker.submit(() -> process(message)).get();
        } catch (Exception e) {
            LogUtil.e(TAG, "screen not processed: " + e);
        }
    }

    private void process(SharedMessage message) {
        int type = message.getHeader().getFixedHeader().getType();
        boolean shown;
        try {
            processor.onProcess(message);
            // A screen counts as shown only when the processor now current handles this screen's
            // type.
            shown = processor.getCurrentProcessor() != null && processor.getCurrentProcessor().getPtType() == type;
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "screen " + type + ": " + e);
            shown = false;
        }
        // A screen no page takes (no processor for its type, or its processor failed) is left
        // with ESC, so the engine goes on.
        if (!shown) {
            shareUnlock(SharedMessage.KEY_ESC);
        }
    }

    @Override
    public void onDiagnoseFinish() {
        // The engine ended the run by itself; clearing the flag lets the next execute start.
        startDiag = false;
        processor.exit(-1);
    }

    /**
     * The info text is always empty; the title and body may be empty or null as the caller passes
     * them.
     */
    private static SharedMessage newMessage(int type, String title, byte[] body) {
        SharedMessage.Header header = new SharedMessage.Header();
        header.setType(type);
        SharedMessage.MessageHeader messageHeader = new SharedMessage.MessageHeader();
        messageHeader.setFixedHeader(header);
        messageHeader.setTitle(title);
        messageHeader.setInfo("");
        SharedMessage message = new SharedMessage();
        message.setHeader(messageHeader);
        message.setBody(body);
        return message;
    }
}
