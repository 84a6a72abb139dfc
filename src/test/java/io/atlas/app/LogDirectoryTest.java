/*
 * Checks the atlas/log_directory channel, which turns a file path into an external-storage
 * document and opens it in a documents UI. Paths map as /storage/emulated/<user>/x to primary:x
 * and /storage/<volume>/x to <volume>:x, with repeated and trailing slashes dropped. Paths with
 * nothing below the volume, blank paths and paths outside /storage answer false and start nothing.
 */
package io.atlas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LogDirectoryTest {
    private static final String CHANNEL = "atlas/log_directory";

    @Test
    public void storagePathsOpenAsTheirDocumentsInTheDocumentsUi() throws Exception {
        DartSide dart = new DartSide();
        dart.installDocumentsUi();
        // For example, /storage/emulated/0/logs/app// loses its trailing slashes to give
        // primary:logs/app, and user 10 still maps to primary.
        Map<String, String> documentIds = Map.of(
            "/storage/emulated/0/logs/app//", "primary:logs/app",
            "/storage/emulated/10/logs", "primary:logs",
            "/storage//SD1/logs", "SD1:logs");
        for (Map.Entry<String, String> path : documentIds.entrySet()) {
            assertEquals(true, dart.call(CHANNEL, "openLogDirectory", Map.of("path", path.getKey())).value);
            Intent opened = shadowOf(dart.activity.get()).getNextStartedActivity();
            assertEquals("vnd.android.document/directory", opened.getType());
            assertEquals(path.getValue(), DocumentsContract.getDocumentId(opened.getData()));
        }
    }

    @Test
    public void pathsWithoutADocumentAnswerFalse() throws Exception {
        DartSide dart = new DartSide();
        dart.installDocumentsUi();
        for (String path : new String[] {" ", "/storage/SD1", "/storage/emulated/10/", "/data/logs"}) {
            assertEquals(path, false, dart.call(CHANNEL, "openLogDirectory", Map.of("path", path)).value);
        }
        // None of the four calls started an activity.
        assertNull(shadowOf(dart.activity.get()).getNextStartedActivity());
    }

    @Test
    public void withoutADocumentsUiNothingOpensAndOtherMethodsAreNotImplemented() throws Exception {
        DartSide dart = new DartSide();
        assertEquals(false, dart.call(CHANNEL, "openLogDirectory", Map.of("path", "/storage/emulated/0/logs")).value);
        // A method the handler does not know answers notImplemented rather than false.
        assertTrue(dart.call(CHANNEL, "openFolder", Map.of("path", "/storage/emulated/0/logs")).notImplemented);
    }
}
