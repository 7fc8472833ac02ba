/*
 * Replays the page calls listed in a file, printing each line and then the callbacks it caused. A
 * line holds an action, a space, a JSON array up to its last ']' and an optional wait: "connect
 * ['c1',{'mac':'X'}] 500" calls connect with that array and runs 500 ms.
 */
package com.mx.valleria.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the page calls of the file given by -Dcalls=FILE, as the README says. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginExample {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            int space = line.indexOf(' ');
            int end = line.lastIndexOf(']') + 1;
            // Lines without a space or a ']' are skipped, blank ones included.
            if (space < 0 || end == 0) {
                continue;
            }
            System.out.println("> " + line);
            phone.call(line.substring(0, space), line.substring(space + 1, end));
            String wait = line.substring(end).trim();
            if (!wait.isEmpty()) {
                phone.run(Long.parseLong(wait));
            } else {
                do {
                    // Without a wait, it runs up to the last scheduled task, and repeats until the
                    // main looper reports none (zero).
                    phone.run(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
                } while (!shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().isZero());
            }
            for (; printed < phone.callbacks.size(); printed++) {
                System.out.println(phone.callbacks.get(printed));
            }
        }
    }
}
