/*
 * Tests the update flow end to end. MainActivity posts its version, and the reply decides whether
 * an upgrade dialog appears and whether it can be declined. Accepting downloads the package
 * through AppUpdater behind a ProgressDialog, then opens the installer or shows an error toast.
 * Replies are registered on AppTest's server by path, and helpers wait on dialogs or logs because
 * the network runs on background threads.
 */
package com.torranix.tsgd;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.torranix.tsgd.dialog.ProgressDialog;
import com.torranix.tsgd.model.DataConstant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {

    private static String release(String version, int forced, String apkUrl) {
        // The version goes in unquoted so it parses as a number; after JSON decoding the notes
        // hold a literal backslash followed by n, which the dialog must show as a real line break.
        return "{\"code\":0,\"msg\":\"ok\",\"data\":{\"v\":" + version + ",\"t\":\"新版本\","
                + "\"c\":\"修复问题\\\\n优化体验\",\"u\":\"" + apkUrl + "\",\"f\":" + forced + "}}";
    }

    private AlertDialog upgradeDialog(String reply) throws InterruptedException {
        replies.put("/api/update", new MockResponse().setBody(reply));
        startMainActivity();
        // The dialog appears only after the background reply is parsed and posted to the main
        // thread, so wait for it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts MainActivity with this update reply and returns once updateCheck has had time to run. */
    private void startWithUpdateReply(String reply) throws InterruptedException {
        replies.put("/api/update", new MockResponse().setBody(reply));
        startMainActivity();
        // onSuccess logs the reply, then posts updateCheck to the main thread
        await(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> reply.equals(log.msg)));
        // The post can land just after the log, so a short pause and one more idle let it run
        // before the caller asserts.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionAsksToUpgrade() throws Exception {
        AlertDialog dialog = upgradeDialog(release("1.1", 0, "http://app.example/tsgd.apk"));
        // The update check is the first recorded request, a POST form carrying the installed
        // version.
        RecordedRequest posted = server.takeRequest();
        assertEquals("POST", posted.getMethod());
        assertEquals("version=1.0", posted.getBody().readUtf8());

        assertTrue(dialog.isShowing());
        assertEquals("新版本", shadowOf(dialog).getTitle());
        assertEquals("修复问题\n优化体验", shadowOf(dialog).getMessage());
        assertEquals("立即升级", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("残忍拒绝", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void forcedUpgradeAndRepliesWithoutANewerVersion() throws Exception {
        AlertDialog forced = upgradeDialog(release("2.0", 1, "http://app.example/tsgd.apk"));
        assertEquals(View.VISIBLE, forced.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // On a forced release the decline button is hidden, so the upgrade cannot be refused.
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Clears recorded dialogs so the null checks below see only dialogs from the loop.
        ShadowAlertDialog.reset();

        // None of these should prompt: an equal version, an older one, an error code with no data,
        // and a non-JSON body.
        String[] noUpgrade = {release("1.0", 0, "u"), release("0.9", 0, "u"),
                "{\"code\":1,\"msg\":\"version is missing\"}", "<html>502 Bad Gateway</html>"};
        for (String reply : noUpgrade) {
            startWithUpdateReply(reply);
            // The reply text is the assertion message, so a failure names its case.
            assertNull(reply, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void upgradeDownloadsTheApkAndOpensTheInstaller() throws Exception {
        // 100000 bytes cycling through all byte values, which takes about 13 reads of 8192 bytes
        // and many percent steps.
        byte[] apk = new byte[100000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        replies.put("/tsgd.apk", new MockResponse().setBody(new Buffer().write(apk)));
        AlertDialog dialog = upgradeDialog(release("1.1", 0, server.url("/tsgd.apk").toString()));
        Application app = RuntimeEnvironment.getApplication();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting shows the ProgressDialog before the download thread reports anything.
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        // Read from the application's shadow, where AppUpdater's startActivity lands.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        await(() -> !progress.isShowing());
        // The last progress shown is 100, from the final chunk's 100000*100/100000.
        assertEquals(100, progress.getProgress());
        File file = new File(DataConstant.FILE_DIR, "tsgd.apk");
        // The file saved under DataConstant.FILE_DIR must match the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void failedDownloadClosesTheProgressAndSaysSo() throws Exception {
        // Starting and then shutting down a server yields a URL on a port nothing listens on, so
        // the connection fails.
        MockWebServer down = new MockWebServer();
        down.start();
        down.shutdown();
        // Two failure kinds, a 404 from the dispatcher and a refused connection; both must close
        // the progress dialog and show the error toast.
        String[] apkUrls = {server.url("/missing.apk").toString(), down.url("/tsgd.apk").toString()};
        for (String apkUrl : apkUrls) {
            // Reset toasts and dialogs so each round checks only its own.
            ShadowToast.reset();
            ShadowAlertDialog.reset();
            upgradeDialog(release("1.1", 0, apkUrl)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog progress = ShadowDialog.getLatestDialog();
            await(() -> !progress.isShowing());
            assertEquals("下载出错", ShadowToast.getTextOfLatestToast());
        }
    }
}
