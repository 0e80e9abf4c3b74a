/*
 * Robolectric tests of assorted app helpers: the length-capped search field and its clear button,
 * the delete-contact dialog with a plain listener and across activity recreation, file writing and
 * MD5 hashing, permission-gated contact avatars, photo labels and the report-by-email chooser.
 * Each test builds the Android objects it needs on Robolectric's application and drives them as a
 * user or the system would. Where fragment or dialog work is posted, the test idles the main
 * looper before asserting.
 */
package ru.vl.chat.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;

import ru.vl.chat.CameraEventsNew.PhotoInfo;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.roster.RosterContact;
import ru.vl.chat.com.xabber.android.ui.fragments.DeleteContactDialogFragment;
import ru.vl.chat.com.xabber.android.ui.helper.AbstractAvatarInflaterHelper;
import ru.vl.chat.map.util.FsUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void searchFieldIsCutAt40CharactersAndClearedByItsButton() {
        MyEditText edit = new MyEditText(RuntimeEnvironment.getApplication(), null);
        // Index 2 is the right-hand compound drawable, since the array runs left, top, right,
        // bottom; an empty field shows no clear icon.
        assertNull(edit.getCompoundDrawables()[2]);
        // The 49-character text is cut to its first 40 characters, and once the field has text the
        // clear icon appears.
        edit.setText("0123456789012345678901234567890123456789 and more");
        assertEquals("0123456789012345678901234567890123456789", edit.getText().toString());
        assertNotNull(edit.getCompoundDrawables()[2]);
        // Without layout the view is 0 pixels wide; at 400 wide, a touch at x=395 lands on the
        // right edge where the clear icon is drawn.
        edit.layout(0, 0, 400, 60);
        // A DOWN and an UP 10 ms apart at the same point make one tap, which must empty the field
        // and remove the icon again.
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 395, 30, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 395, 30, 0));
        assertEquals("", edit.getText().toString());
        assertNull(edit.getCompoundDrawables()[2]);
    }

    @Test
    public void deleteContactDialogHandsTheIdBack() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // A one-element array lets the anonymous listener write a result, because captured locals
        // must be effectively final.
        final int[] answer = new int[1];
        DeleteContactDialogFragment dialog = new DeleteContactDialogFragment();
        dialog.setListenerAndIdAndCaption(new DeleteContactDialogFragment.DeleteContactDialogFragmentListener() {
            public void onAccept(int id) {
                answer[0] = id;
            }

            public void onDecline(int id) {
                // Decline stores the negated id, so the assertion can tell accept (7) from decline
                // (-7).
                answer[0] = -id;
            }
        }, 7, "Удалить контакт?");
        dialog.show(activity.getSupportFragmentManager(), "delete");
        // show() only commits a fragment transaction; idling the main looper runs it, so the
        // dialog exists before getLatestDialog is called.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Удалить контакт?", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work the click posts finish before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, answer[0]);
    }

    /**
     * The host activity is itself the listener, so a dialog restored after recreation can reach
     * the new activity's instance.
     */
    public static class DeleteHost extends FragmentActivity implements DeleteContactDialogFragment.DeleteContactDialogFragmentListener {
        int answer;

        public void onAccept(int id) {
            answer = id;
        }

        public void onDecline(int id) {
            answer = -id;
        }
    }

    @Test
    public void deleteContactDialogOutlivesRotation() {
        // setup() takes the activity through create, start and resume, so the fragment manager can
        // show the dialog.
        ActivityController<DeleteHost> host = Robolectric.buildActivity(DeleteHost.class).setup();
        DeleteContactDialogFragment dialog = new DeleteContactDialogFragment();
        dialog.setListenerAndIdAndCaption(host.get(), 7, "Удалить контакт?");
        dialog.show(host.get().getSupportFragmentManager(), "delete");
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys and rebuilds the activity as a configuration change does; the dialog
        // found next is the restored fragment's and must still carry the caption.
        host.recreate();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        // String.valueOf turns a null message into the text "null", so a missing caption fails the
        // assertion instead of throwing.
        assertEquals("Удалить контакт?", String.valueOf(shadowOf(shown).getMessage()));
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // host.get() now returns the recreated activity, so 7 here shows the restored fragment
        // reports to the new host.
        assertEquals(7, host.get().answer);
    }

    @Test
    public void filesAreWrittenOnlyOverWhenAskedAndHashed() throws IOException {
        // The a/b folders do not exist in a fresh cache dir, so the first write is expected to
        // create them.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a/b/note.txt");
        FsUtil.writeStringToFile("hello", file, false);
        // The lowercase hex MD5 of exactly the five bytes written, which shows the writer adds no
        // newline or other bytes.
        assertEquals("5d41402abc4b2a76b9719d911017c592", FsUtil.md5(file.getPath()));
        try {
            // With overwrite false, an existing file makes the write throw IOException.
            FsUtil.writeStringToFile("again", file, false);
            fail();
        } catch (IOException expected) {
        }
        // With overwrite true the stream replaces the old content, which the changed digest
        // confirms.
        FsUtil.writeInputStreamToFile(new ByteArrayInputStream("photo14".getBytes("UTF-8")), file, true);
        assertEquals("0a13282848a91a5fe68d0e80c6ed3e7d", FsUtil.md5(file.getPath()));
    }

    @Test
    public void avatarsArePaintedOnlyWhenContactsAreSupported() {
        RosterContact contact = new RosterContact("ivan@messenger.example", "petr@messenger.example", "Пётр");
        ImageView avatar = new ImageView(RuntimeEnvironment.getApplication());
        AbstractAvatarInflaterHelper.createAbstractContactInflaterHelper().updateAvatar(avatar, contact);
        // Without the READ_CONTACTS permission, updateAvatar leaves the background unset.
        assertNull(avatar.getBackground());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        AbstractAvatarInflaterHelper.createAbstractContactInflaterHelper().updateAvatar(avatar, contact);
        // A contact with no colour yet gets the first one.
        assertEquals(0xffff6666, ((ColorDrawable) avatar.getBackground()).getColor());
    }

    @Test
    public void photoInfoNamesItsTypeAndTime() {
        // The calendar's month field is zero-based, so 4 is the fifth month, which the expected
        // time string names in words.
        long time = new GregorianCalendar(2024, 4, 9, 14, 30).getTimeInMillis();
        assertEquals("ДТП", new PhotoInfo(null, time, PhotoInfo.DTP).getTypeString());
        assertEquals("Дорожные работы", new PhotoInfo(null, time, PhotoInfo.WORK).getTypeString());
        // A type code with no label gives null, not an empty string.
        assertNull(new PhotoInfo(null, time, 0).getTypeString());
        assertEquals("09 May 2024, 14:30", new PhotoInfo(null, time, PhotoInfo.POLICE).getTimeString());
    }

    @Test
    public void searchFieldIsAsHighAsItsIcons() {
        MyEditText edit = new MyEditText(RuntimeEnvironment.getApplication(), null);
        // measure(0, 0) passes UNSPECIFIED specs, since that mode's bits are 0, so the view takes
        // its preferred height; that height must equal the cancel icon's.
        edit.measure(0, 0);
        assertEquals(edit.getResources().getDrawable(R.drawable.ic_action_cancel).getIntrinsicHeight(), edit.getMeasuredHeight());
    }

    @Test
    public void inappropriateContentIsReportedToTheReportsAddress() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = mail.activityInfo.name = "com.example.mail";
        // Registers one app for mailto SENDTO, so the chooser has exactly one email-only target to
        // wrap.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        Intent chooser = VLReportInappropriate.createEmailOnlyChooserIntent(RuntimeEnvironment.getApplication(), new Intent(), "", "Жалоба", "mail", "link", null);
        // The chooser's EXTRA_INTENT holds the target, which must be pinned to the registered mail
        // app and carry exactly one recipient.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", target.getPackage());
        assertArrayEquals(new String[] {"reports@mail.example"}, target.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
