/*
 * Drives the main camera screen through Robolectric, covering its layout and settings menu, the
 * runtime permission request and what a denial does, and the ad with its premium upgrade path
 * through the in-app billing helper. Host.setUp grants the three permissions and registers a
 * camera before the activity is built. The permission test leaves that call out so that the
 * request is actually made.
 */
package com.garbetor.carblackbox;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.billing.util.IabHelper;
import com.billing.util.IabResult;
import com.billing.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Order matters, because the activity's request is compared with assertArrayEquals.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void mainScreenShowsPreviewButtonsAdAndOpensSettings() {
        Host.setUp();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.camera_preview);
        // assertSame proves the container shows the very view the application made, not a copy.
        assertSame(AppCarBlackBox.getInstance().getmPreview(), layout.getChildAt(0));
        assertNotNull(activity.findViewById(R.id.floatingActionButton));
        assertNotNull(activity.findViewById(R.id.floatingActionButtonList));
        assertNotNull(activity.findViewById(R.id.adViewCamera));
        assertNotNull(activity.getSupportActionBar());
        ShadowActivity shadow = shadowOf(activity);
        // clickMenuItem returns true only when the item exists and was handled, and the next
        // started activity must then be the settings screen.
        assertTrue(shadow.clickMenuItem(R.id.menu_settings));
        assertEquals(Pref.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPermissionsAreRequestedAndADenialCloses() {
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = screen.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertFalse(activity.isFinishing());
        // A single denial among the three results is enough to finish the activity.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());

        // The first screen is torn down so the second build starts fresh, with the rationale flag
        // set for audio only.
        screen.pause().stop().destroy();
        // Opened again after the denial, when a rationale is due: asked again all the same.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void notPremiumShowsAdAndUpgradeQuestionAndAPremiumPurchaseHidesIt() {
        Host.setUp();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        View ad = activity.findViewById(R.id.adViewCamera);
        assertTrue(ad.getBackground() instanceof ColorDrawable);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The upgrade question appears without any tap once the activity finds the user is not
        // premium.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.remove_display_advertising_),
                shadowOf(question).getMessage().toString());

        // Yes starts the purchase flow; the billing stand-in ends it unpaid, so the ad stays.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // mIsPremium is read straight from the activity, so it must stay reachable from tests in
        // the same package.
        assertFalse(activity.mIsPremium);
        assertEquals(View.VISIBLE, ad.getVisibility());

        // A purchase of premium, granted by the test itself.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(
                new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "granted by the test"),
                new Purchase(CameraActivity.SKU_PREMIUM));
        // An OK result with a SKU_PREMIUM purchase counts as success: the thank-you dialog
        // replaces the question, and the ad is set to GONE, which also frees its layout space.
        assertEquals(activity.getString(R.string.thank_you_for_upgrading_to_premium_),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, ad.getVisibility());
    }
}
