/*
 * Checks that VolumeCounterLoader.update registers no counter while no licence is loaded, even
 * with local reporting set up in a temporary folder: an event fired through the host's
 * EventCounterHandler leaves the folder empty.
 */
package com.itextpdf.licensekey;

import static org.junit.Assert.assertArrayEquals;

import com.itextpdf.kernel.counter.EventCounterHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VolumeCounterLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Resets the writer's shared instance so the folder set up in one test does not carry over
        // to the next.
        LocalFileVolumeDataWriter.resetInstance();
    }

    @Test
    public void updateWithoutLicenseRegistersNoCounter() {
        LicenseKeyVolumeConfigurer.setAllowedReportingTypes("local");
        LicenseKeyVolumeConfigurer.setReportingType(LicenseKeyVolumeConfigurer.ReportingType.LOCAL);
        LicenseKeyVolumeConfigurer.setLocalFileRootDir(folder.getRoot().getPath());

        VolumeCounterLoader.update();
        EventCounterHandler.getInstance().onEvent(new GenericEvent("core-event", GenericEvent.CORE_ORIGIN), null,
                getClass());

        // An empty listing shows that no counter picked up the event and nothing was written
        // locally.
        assertArrayEquals(new String[0], folder.getRoot().list());
    }
}
