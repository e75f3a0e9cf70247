package local.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.draronex.ad10.PageCall;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: one stand-in server for the test JVM, started in-process on a free port over a
 * folder holding an app version, a firmware, a diagnosis package, a granted file and the diagnose
 * tables, with the app's setting (draronex.server) pointed at it. Call get() before anything loads
 * com.draronex.common.Constants.
 */
public final class TestServer {
    /**
     * There is one server for the whole test JVM, shared by every test and started on the first
     * get().
     */
    private static AppServer server;
    private static File folder;

    private TestServer() {
    }

    public static synchronized AppServer get() {
        if (server == null) {
            try {
                folder = Files.createTempDirectory("appserver").toFile();
                // There are two app versions, 169_1.6.9 and 999_9.9.9; only the latter has a notes
                // file.
                write("app/169_1.6.9.apk", "older apk");
                write("app/999_9.9.9.apk", "apk 9.9.9");
                write("app/999_9.9.9.txt", "notes 9.9.9");
                write("firmware/12.bin", "firmware 12");
                write("packages/AD_OBD/V1.02.zip", "package AD_OBD V1.02");
                write("grant/BMW/ENG.bin", "granted ENG");
                // The diagnose tables are tab-separated, one row per line.
                write("diagnose/dtc.txt", "*\tID01\tP0100\tMass air flow circuit\tCheck the sensor\n");
                write("diagnose/match.txt", "12\tWBA\tBMW,ENG.bin\n");
                // Port 0 lets the system pick a free port.
                server = AppServer.start(0, folder);
            } catch (IOException e) {
                // The error is wrapped unchecked so that callers of get() need no throws clause.
                throw new IllegalStateException(e);
            }
            // The property is set only after start, so the URL holds the real port.
            System.setProperty("draronex.server", server.url());
        }
        return server;
    }

    /** The server's folder (uploads/ holds what was posted). */
    public static File folder() {
        get();
        return folder;
    }

    /** Signs in through the page's calls (UserMessage 09 then 10, with the code the server would send); the user's JSON. */
    public static JSONObject signIn(PageCall page, String phone) throws Exception {
        page.call("UserMessage", new JSONObject().put("func", "09").put("data", new JSONObject().put("phone", phone))).json(5000);
        // The check code is taken from the server's smsCode for this phone instead of from an SMS.
        JSONObject login = new JSONObject().put("phone", phone).put("loginType", 1).put("checkCode", get().smsCode(phone));
        return page.call("UserMessage", new JSONObject().put("func", "10").put("data", login)).json(5000).getJSONObject("data");
    }

    /** FileDownloader's download service bound in-process: its snapshots go on to the app's receiver. */
    public static void bindDownloader() {
        Application app = RuntimeEnvironment.getApplication();
        Class<?> service = FileDownloadService.SeparateProcessService.class;
        // The receiver is read before binding and set again afterwards; when none was set, nothing
        // is restored.
        MessageSnapshotFlow.MessageReceiver receiver = ReflectionHelpers.getField(MessageSnapshotFlow.getImpl(), "receiver");
        // Binding to the service's component yields this in-process binder, so no separate process
        // is started.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get()
                        .onBind(new Intent(app, service)));
        if (receiver != null) {
            MessageSnapshotFlow.getImpl().setReceiver(receiver);
        }
    }

    private static void write(String path, String text) throws IOException {
        File f = new File(folder, path);
        // Creates the subfolders a path names, such as packages/AD_OBD.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
