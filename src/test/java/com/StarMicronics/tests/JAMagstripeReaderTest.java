/*
 * Checks that JAMagstripeReader refuses a second claim, passes one swipe to its listeners and to
 * getAllMSRData byte for byte, and is unclaimed after release.
 */
package com.StarMicronics.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.StarMicronics.jasura.IMSRListener;
import com.StarMicronics.jasura.JAException;
import com.StarMicronics.jasura.JAMagstripeReader;
import com.velbebex.prd.stubs.CheckinTestRunner;
import com.velbebex.prd.stubs.ShadowMagstripeReader;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CheckinTestRunner.class)
public class JAMagstripeReaderTest {

    @Test
    public void aSwipeReachesTheListenerAndTheData() throws Exception {
        ShadowMagstripeReader.reset();
        JAMagstripeReader reader = new JAMagstripeReader();
        // One listener is added before the claim and one after it; the swipe reaches both.
        final CountDownLatch read = new CountDownLatch(2);
        IMSRListener listener = new IMSRListener() {
            public void msrRead() {
                read.countDown();
            }

            public void msrError() {
            }
        };
        reader.addListener(listener);
        reader.claim();
        try {
            // Claiming again while already claimed throws rather than being ignored.
            reader.claim();
            fail();
        } catch (JAException e) {
            assertEquals("Magstrip reader already claimed", e.getMessage());
        }

        // The same listener object is added again and the latch of two passes, so a listener added
        // twice runs twice per swipe.
        reader.addListener(listener);
        ShadowMagstripeReader.swipe("%B4111111111111111^DOE/JANE^2912?");
        assertTrue(read.await(5, TimeUnit.SECONDS));
        List<byte[]> data = reader.getAllMSRData();
        // One swipe yields exactly one entry, whose bytes read back as ISO-8859-1 give the track
        // text unchanged.
        assertEquals(1, data.size());
        assertEquals("%B4111111111111111^DOE/JANE^2912?", new String(data.get(0), "ISO-8859-1"));

        reader.release();
        assertFalse(reader.getClaimed());
    }
}
