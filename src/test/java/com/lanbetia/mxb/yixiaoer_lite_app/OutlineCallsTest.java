/*
 * Calls each static helper of ExternalSyntheticApiModelOutline0 once and checks the platform
 * result it returns. The class lives in a Kotlin package but takes Android types, so the test
 * needs AppHost.Runner to load it together with the app.
 */
package com.lanbetia.mxb.yixiaoer_lite_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;

import java.nio.file.FileSystemException;
import java.util.concurrent.CompletableFuture;

import kotlin.streams.jdk8.ExternalSyntheticApiModelOutline0;
import net.gotev.uploadservice.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Each outlined platform call does what its line says. */
@RunWith(AppHost.Runner.class)
public class OutlineCallsTest {

    @Test
    public void outlinedCallsReachThePlatform() {
        // The ClassValue builds a fresh StringBuilder for each type, so object identity shows
        // whether getCached reuses the value it computed.
        ClassValue<Object> names = new ClassValue<Object>() {
            @Override
            protected Object computeValue(Class<?> type) {
                return new StringBuilder(type.getSimpleName());
            }
        };
        Object first = ExternalSyntheticApiModelOutline0.getCached(names, String.class);
        assertEquals("String", first.toString());
        // Getting the same instance on the second call means the value was cached, not computed
        // again.
        assertSame(first, ExternalSyntheticApiModelOutline0.getCached(names, String.class));

        FileSystemException failure = ExternalSyntheticApiModelOutline0.createFileSystemException("a", "b", "busy");
        assertEquals("a b busy", failure.getFile() + " " + failure.getOtherFile() + " " + failure.getReason());
        // A null other file must come through as null and must not make construction fail.
        FileSystemException missing = ExternalSyntheticApiModelOutline0.createNoSuchFileException("c", null, "gone");
        assertEquals("c null gone", missing.getFile() + " " + missing.getOtherFile() + " " + missing.getReason());

        CompletableFuture<Object> future = ExternalSyntheticApiModelOutline0.newCompletableFuture();
        assertFalse(future.isDone());
        // doNothing has no result, so the test only needs it not to throw.
        ExternalSyntheticApiModelOutline0.doNothing();

        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        service.startForeground(1, new Notification());
        // STOP_FOREGROUND_REMOVE asks the service to leave the foreground and drop its
        // notification. The two shadow flags confirm that the helper passed the flag on.
        ExternalSyntheticApiModelOutline0.stopServiceForeground(service, Service.STOP_FOREGROUND_REMOVE);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }
}
