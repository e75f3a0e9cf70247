/*
 * Checks how a diagnosis run fails. Runs whose package, engine library or grant cannot be had end
 * on screen 14 with a specific EndMessage error code. A screen frame of type PT_PDF is answered
 * with KEY_ESC. When the DiagnosisMessage handler is removed, an engine started directly stops on
 * its first menu, locked, waiting for an answer. Each test opens its own DiagnosisPage, and
 * tearDown ends any leftover run and unbinds the download service.
 */
package com.draronex.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.msg.BaseMessage;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.SharedMessage;
import com.ralmezo.platform.StartParameter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the diagnosis does when a run cannot start or a screen cannot be shown. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisErrorTest {

    /**
     * Runs after every test, including one whose assertion failed, so a run still waiting on the
     * engine does not carry into the next test.
     */
    @After
    public void tearDown() {
        DiagnosisPage.finish();
    }

    @Test
    public void runsThatCannotStartEndWithTheirErrorCode() throws Exception {
        DiagnosisPage p = DiagnosisPage.open();
        p.run("runDiaZero", "{runType:0,runId:'<1,0,NONE>'}"); // no such package on the server
        // screen(14) skips any other screens the run sends first and waits up to 30 s for the end
        // screen, so the order of the earlier screens does not matter.
        assertEquals(EndMessage.ERROR_AUTO_SAN_SYSTEM, p.screen(14).getInt("errorCode"));

        p.run("runDiaZero", "{runType:0,runId:'<1,0,NOLIB>'}"); // a package without the engine library
        // The OSTNOLIB zip holds only readme.txt, so the package is found but has no engine
        // library; that case reports PARAMETERS_ERROR rather than a download error.
        assertEquals(EndMessage.ERROR_PARAMETERS_ERROR, p.screen(14).getInt("errorCode"));

        p.run("runDiaZero", "{runType:1,folder:BMW,file:'NONE.bin',scanType:6}"); // nothing to grant
        // Each run() replaces p.call, so this screen 14 is read from the newest run's callback,
        // not from the two earlier runs.
        assertEquals(EndMessage.ERROR_GET_GRANT_ERROR, p.screen(14).getInt("errorCode"));
    }

    @Test
    public void screenOfAnUnknownTypeIsLeftWithEsc() throws Exception {
        DiagnosisPage.open();
        // Builds by hand the frame the engine would send: a fixed header of type PT_PDF with a
        // title, written into the platform's ByteBuf and loaded into the shared area by
        // restoreFromData.
        SharedMessage.Header header = new SharedMessage.Header();
        header.setType(SharedMessage.PT_PDF);
        SharedMessage.MessageHeader messageHeader = new SharedMessage.MessageHeader();
        messageHeader.setFixedHeader(header);
        messageHeader.setTitle("Wiring diagram");
        SharedMessage frame = new SharedMessage();
        frame.setHeader(messageHeader);
        ByteBuf buf = DiagnoseUtils.getInstance().getByteBuf();
        frame.writeBuffer(buf);
        MyExport.restoreFromData(ByteBufUtil.getBytes(buf));

        // Dispatching the frame writes an answer back into the shared area; shareGetSel reads it,
        // and for this type it is KEY_ESC, so the engine is not left waiting.
        DiagnoseUtils.getInstance().onDiagnoseMessage();
        assertEquals(SharedMessage.KEY_ESC, MyExport.shareGetSel());
    }

    @Test
    public void withNoPageTheEngineWaitsOnItsFirstQuestion() throws Exception {
        DiagnosisPage.open();
        // MessageUtils keeps the page's message handlers in its private map, keyed by class name;
        // taking DiagnosisMessage's entry out leaves the screens with no handler.
        Map<String, BaseMessage> pages = ReflectionHelpers.getField(MessageUtils.getInstance(), "map");
        // The removed handler is kept so finally can put it back, because MessageUtils is shared
        // by the tests that follow.
        BaseMessage diagnosis = pages.remove(DiagnosisMessage.class.getName());
        try {
            StartParameter p = new StartParameter();
            p.executePath = RuntimeEnvironment.getApplication().getFilesDir().getPath();
            p.executeFileName = MyExport.libscan_x64;
            p.runType = 2;
            p.funcMenu = "OBD";
            assertEquals(0, DiagnoseUtils.getInstance().execute(p, false));
            // Polls every 20 ms for up to 10 s until the shared area holds a menu frame and is
            // locked, which is the engine waiting on its first question.
            long end = System.currentTimeMillis() + 10000;
            while (!(MyExport.shareGetType() == SharedMessage.PT_MENU && MyExport.shareIsLocked())
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(SharedMessage.PT_MENU, MyExport.shareGetType());
            assertTrue(MyExport.shareIsLocked());
            assertTrue(DiagnoseUtils.getInstance().isStartDiag());
        } finally {
            // The engine is stopped before the handler goes back; diagnosis is null if no handler
            // was registered, and then nothing is restored.
            DiagnoseUtils.getInstance().finish();
            if (diagnosis != null) {
                pages.put(DiagnosisMessage.class.getName(), diagnosis);
            }
        }
    }
}
