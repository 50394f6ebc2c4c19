/*
 * Replaces Robolectric's package record for the app with one signed by a made-up signature, then
 * expects PirateCheck.isPirated() to answer true.
 */
package net.selvovex.mind.skillz.utils;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import net.selvovex.mind.skillz.fonts.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesPirateCheckTest {

    @Test
    public void aBuildSignedWithAnotherKeyIsReportedPirated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.init(app);
        // The existing record is fetched and edited, so the record installed afterwards keeps the
        // app's other package fields.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        info.signatures = new Signature[]{new Signature("0a1b2c3d")};
        // Installing through the shadow replaces the app's record, so later package lookups see
        // the new signature.
        shadowOf(app.getPackageManager()).installPackage(info);

        assertTrue(PirateCheck.isPirated());
    }
}
