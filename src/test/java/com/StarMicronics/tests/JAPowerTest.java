/*
 * Checks that JAPower throws when the settings pipe's directory is missing. Once the directory
 * exists, shutdown and reboot each write a two-byte command to the pipe.
 */
package com.StarMicronics.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.StarMicronics.jasura.JAException;
import com.StarMicronics.jasura.JAPower;
import com.velbebex.prd.stubs.CheckinTestRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CheckinTestRunner.class)
public class JAPowerTest {

    @Test
    public void commandsAreWrittenToTheSettingsPipe() throws Exception {
        File pipe = new File("/data/data/com.StarMicronics.AsuraSettings/asurasettingspipe");
        // The pipe and its directory are removed first, so the first shutdown has nowhere to
        // write.
        pipe.delete();
        pipe.getParentFile().delete();
        try {
            new JAPower().shutdown();
            fail();
        } catch (JAException e) {
            // no settings service
        }

        pipe.getParentFile().mkdirs();
        try {
            new JAPower().shutdown();
            assertArrayEquals(new byte[] {0x01, 0x2C}, Files.readAllBytes(pipe.toPath()));
            new JAPower().reboot();
            // Each read sees only the latest command, so each call leaves the file holding just
            // its own two bytes; shutdown and reboot differ only in the first byte.
            assertArrayEquals(new byte[] {0x00, 0x2C}, Files.readAllBytes(pipe.toPath()));
        } finally {
            pipe.delete();
            pipe.getParentFile().delete();
        }
    }
}
