/*
 * Checks what the app does once the device finishes booting. Each test writes the app's private
 * UserLogged and DeviceName files and sends the boot-completed broadcast. It then idles the main
 * looper so the receiver runs, and reads which service, if any, was asked to start. PTCService
 * must start only when UserLogged holds "true" and a DeviceName file exists.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * MODE_PRIVATE replaces any earlier content, so a second write to the same name overwrites the
     * file rather than appending to it.
     */
    private void write(String name, String text) throws Exception {
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(text.getBytes());
        out.close();
    }

    /**
     * Idling delivers the broadcast. getNextStartedService then takes the next start request off
     * the shadow's queue, or gives null when none was made, so each call sees only what this boot
     * started.
     */
    private Intent bootAndGetStartedService() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceForALoggedUserWithAHolder() throws Exception {
        write("UserLogged", "true");
        write("DeviceName", "PTCabcdefghijkl");
        assertEquals(PTCService.class.getName(), bootAndGetStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsNothingWithoutALoggedUserAndAHolder() throws Exception {
        // The four boots cover no files, UserLogged only, a DeviceName with UserLogged "false",
        // and a DeviceName with no UserLogged at all.
        assertNull("neither file", bootAndGetStartedService());
        write("UserLogged", "true");
        assertNull("no DeviceName", bootAndGetStartedService());
        write("DeviceName", "PTCabcdefghijkl");
        write("UserLogged", "false");
        assertNull("UserLogged false", bootAndGetStartedService());
        // The DeviceName file stays in place, so this case differs from the "false" one only by
        // the missing file.
        context.deleteFile("UserLogged");
        assertNull("no UserLogged", bootAndGetStartedService());
    }
}
