/*
 * Drives CameraActivity in Robolectric in three ways. When started for a result, sending returns
 * the photo file. When started directly, sending opens a mail chooser. Saved state restores the
 * photos on recreation.
 */
package ru.vl.chat.cameraevents;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import ru.vl.chat.CameraEventsNew.CameraFragment;
import ru.vl.chat.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * The result flag extra is what switches the send button between returning a result and
     * mailing.
     */
    private static CameraActivity start(boolean forResult) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        if (forResult) {
            intent.putExtra(CameraActivity.intent_started_for_results, true);
        }
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    /**
     * Fakes an installed app whose activity is "<package>.Compose", so the package manager
     * resolves mailto intents to it.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Compose";
        return info;
    }

    @Test
    public void startedForAResultSendReturnsThePhotoFile() {
        CameraActivity activity = start(true);
        // Each event-type button shows its word.
        ViewGroup dtp = (ViewGroup) activity.findViewById(R.id.buttonDtp).getParent();
        assertEquals("ДТП", ((TextView) dtp.getChildAt(1)).getText().toString());
        // A type button chooses the event type and takes a photo; a click on the preview takes another.
        activity.findViewById(R.id.buttonDtp).performClick();
        ((ViewGroup) activity.findViewById(R.id.cameraFrame)).getChildAt(0).performClick();
        // Lets posted work, such as adding gallery thumbnails, run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup gallery = (ViewGroup) activity.findViewById(R.id.photosList1);
        // Two photos are expected: one from the type button and one from the preview click.
        assertEquals(2, gallery.getChildCount());
        // Thumbnails are square, because their width equals the gallery strip's height.
        assertEquals(gallery.getHeight(), gallery.getChildAt(1).getWidth());

        activity.findViewById(R.id.sendPhotoBtn).performClick();
        assertTrue(activity.isFinishing());
        // The result code reuses the image request constant, and the result intent names a file
        // that really exists.
        assertEquals(CameraActivity.REQUEST_CODE_IMAGE_FOR_SEND, shadowOf(activity).getResultCode());
        String file = shadowOf(activity).getResultIntent().getStringExtra(CameraActivity.intent_result_image_filename);
        assertTrue(new File(file).isFile());
    }

    @Test
    public void otherwiseSendMailsTheReportThroughMailAppsOnly() {
        // Two apps answer mailto, but only the mail one may become the share target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), app("com.example.notes"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), app("com.example.mail"));
        CameraActivity activity = start(false);
        activity.findViewById(R.id.buttonPolice).performClick();
        activity.findViewById(R.id.sendPhotoBtn).performClick();

        // In mail mode the activity stays open and only starts a chooser.
        assertFalse(activity.isFinishing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", mail.getPackage());
        assertEquals("Происшествия на дороге", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] {"reports@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(1, mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // No extra apps are offered beside the target.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void photosComeBackWhenTheKilledProcessIsRecreated() {
        ActivityController<CameraActivity> first = Robolectric.buildActivity(CameraActivity.class).setup();
        first.get().findViewById(R.id.buttonDtp).performClick();
        Bundle saved = new Bundle();
        // Runs the full lifecycle through saving state and destruction, so nothing survives except
        // the Bundle.
        first.pause().saveInstanceState(saved).stop().destroy();
        // A new controller restored from the Bundle stands for the process being recreated. The
        // fragment is found again by its tag.
        CameraActivity again = Robolectric.buildActivity(CameraActivity.class).setup(saved).get();
        assertEquals(1, ((CameraFragment) again.getFragmentManager().findFragmentByTag(CameraFragment.TAG)).getPhotos().size());
    }
}
