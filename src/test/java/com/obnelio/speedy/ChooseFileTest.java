/*
 * Robolectric tests for the file picker that the home tab's send button opens. They cover what
 * each of its tabs lists, how files are ticked and sent, and how a send result closes the picker.
 * A static fake media-store provider serves rows from three shared lists. Each test fills those
 * lists before opening the picker, and tearDown empties them. Helpers switch tabs and tap rows,
 * and each one idles the main looper so that work posted by a click has run before any view is
 * read. The last two tests check Utils helpers: Base64 encoding of a content stream and
 * relative-time text.
 */
package com.obnelio.speedy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnelio.speedy.activity.ChooseFileActivity;
import com.obnelio.speedy.activity.FileSendingActivity;
import com.obnelio.speedy.activity.MainActivity;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseFileTest {

    /** The phone's media store: rows per kind (images, audio, video), answered by column name. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each row is name, size, path, duration in that order. The lists are static so the
         * provider instance Robolectric creates sees rows that tests add, and so tearDown must
         * clear them or they carry into the next test.
         */
        static final List<Object[]> IMAGES = new ArrayList<>();
        static final List<Object[]> AUDIO = new ArrayList<>();
        static final List<Object[]> VIDEO = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Media-store paths look like external/images/media, so segment 1 is the kind.
            // Anything that is not "images" or "audio" falls through to VIDEO.
            String kind = uri.getPathSegments().get(1);
            List<Object[]> rows = kind.equals("images") ? IMAGES : kind.equals("audio") ? AUDIO : VIDEO;
            // The cursor gets exactly the columns the caller asked for, in the caller's order.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) { // name, size, path, duration
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : columns) {
                    // Each requested column is mapped to a row slot by name. Any column other than
                    // display name, size or data gets slot 3, the duration, so an ID or other
                    // column would also be answered with the duration.
                    builder.add(column.equals(MediaStore.MediaColumns.DISPLAY_NAME) ? row[0]
                            : column.equals(MediaStore.MediaColumns.SIZE) ? row[1]
                            : column.equals(MediaStore.MediaColumns.DATA) ? row[2] : row[3]);
                }
            }
            return cursor;
        }

        /**
         * Only query serves data; the remaining overrides return true, null or zero rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Kept from openPicker so a test can pause and resume the same picker it is inspecting.
     */
    private ActivityController<ChooseFileActivity> controller;

    @After
    public void tearDown() {
        MediaStoreProvider.IMAGES.clear();
        MediaStoreProvider.AUDIO.clear();
        MediaStoreProvider.VIDEO.clear();
        TestSupport.endProcess();
    }

    /** The media store with some pictures, then the picker as the home tab's send button opens it. */
    private ChooseFileActivity openPicker(int pictures) {
        // Registered under the "media" authority so media-store URIs reach MediaStoreProvider.
        // This must happen before the picker is built, because it queries when it starts.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (int i = 0; i < pictures; i++) {
            // Picture i gets name p<i>.jpg, size 1000+i bytes, path /sdcard/p<i>.jpg and zero
            // duration; for example, i=2 gives p2.jpg of 1002 bytes.
            MediaStoreProvider.IMAGES.add(new Object[] {"p" + i + ".jpg", 1000L + i, "/sdcard/p" + i + ".jpg", 0L});
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.send_file).performClick();
        // The picker is built from the intent the main screen really started, so whatever that
        // intent carries reaches the picker.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseFileActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(ChooseFileActivity.class, next).setup();
        return controller.get();
    }

    /** Mounted external storage holding a folder Docs (a.txt, b.txt) and a file c.txt. */
    private static void mountStorage() throws IOException {
        // Without the mounted state, the other-files tab shows the no_sdcard toast instead of a
        // listing, as the last storage test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
        write(new File(docs, "a.txt"), 10);
        write(new File(docs, "b.txt"), 10);
        // c.txt sits beside Docs at the storage root, so the root lists one folder and one file.
        write(new File(docs.getParentFile(), "c.txt"), 10);
    }

    /**
     * Installs a fake package whose apk file has the given byte size, with the name used as both
     * package suffix and label. Passing FLAG_SYSTEM lets a test check that system apps are left
     * out. The blank 48x48 bitmap gives the picker an icon to write as a thumbnail.
     */
    private static void installApp(String name, int flags, int bytes) throws IOException {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".apk");
        write(apk, bytes);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example." + name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.flags = flags;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        pm.setUnbadgedApplicationIcon(info.packageName, new BitmapDrawable(
                RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    private static void tab(Activity activity, int panel) {
        activity.findViewById(panel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(AbsListView list, int position) {
        // The position is passed as both the list position and the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Each row's text under id, sorted (the file system lists in no set order). */
    private static List<String> rows(AbsListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        Collections.sort(texts);
        return texts;
    }

    /**
     * Returns the drawable resource the row's checkbox image was created from, such as
     * R.drawable.checked.
     */
    private static int checkIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.checkbox)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sendButtonOpensThePickerWhoseTabsListWhatThePhoneHolds() throws Exception {
        installApp("notes", 0, 4096);
        installApp("dialer", ApplicationInfo.FLAG_SYSTEM, 2048);
        MediaStoreProvider.AUDIO.add(new Object[] {"song.mp3", 3145728L, "/sdcard/song.mp3", 185000L});
        MediaStoreProvider.VIDEO.add(new Object[] {"clip.mp4", 5242880L, "/sdcard/clip.mp4", 3725000L});
        ChooseFileActivity choose = openPicker(2);

        GridView apps = (GridView) choose.findViewById(R.id.gridview);
        // The apps tab fills its grid asynchronously, so the test waits until an adapter is set,
        // with 10000 as the limit.
        TestSupport.idleUntil(() -> apps.getAdapter() != null, 10000);
        assertEquals(2, apps.getNumColumns());
        assertTrue(rows(apps, R.id.name).contains("notes"));
        assertFalse(rows(apps, R.id.name).contains("dialer"));
        // The app's thumbnail file is named after its apk size, 4096, and must be non-empty.
        assertTrue(new File(Utils.getThumbnailDir(), "4096").length() > 0);

        tab(choose, R.id.pic_panel);
        GridView pictures = (GridView) choose.findViewById(R.id.gridview);
        // The pictures grid uses 4 columns where the apps grid uses 2, and shows one tile per
        // media-store row.
        assertEquals(4, pictures.getNumColumns());
        assertEquals(2, pictures.getChildCount());

        tab(choose, R.id.music_panel);
        View song = ((ListView) choose.findViewById(R.id.listview)).getChildAt(0);
        // 3145728 bytes is 3 × 1048576, shown as "3.00 MB". 185000 ms is 185 s, which is 3 min 5 s
        // and shown as "03:05".
        assertEquals("song.mp3 03:05 3.00 MB",
                text(song, R.id.name) + " " + text(song, R.id.duration) + " " + text(song, R.id.size));
        tab(choose, R.id.video_panel);
        View clip = ((ListView) choose.findViewById(R.id.listview)).getChildAt(0);
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s. Once hours are non-zero they are shown
        // too, giving "01:02:05"; 5242880 bytes is 5 × 1048576.
        assertEquals("clip.mp4 01:02:05 5.00 MB",
                text(clip, R.id.name) + " " + text(clip, R.id.duration) + " " + text(clip, R.id.size));

        // Storage is mounted after the picker opened but before the other-files tab is picked, so
        // that tab reads the folder when selected.
        mountStorage();
        tab(choose, R.id.other_panel);
        ListView other = (ListView) choose.findViewById(R.id.gv_file_chooser);
        assertEquals(Arrays.asList("Docs", "c.txt"), rows(other, R.id.tv_file_name));
        // The Docs row's count reports its two files.
        assertTrue(rows(other, R.id.count).contains("2 items"));
    }

    @Test
    public void threeTickedFilesAreSentAndAFinishedSendClosesThePicker() {
        ChooseFileActivity choose = openPicker(4);
        tab(choose, R.id.pic_panel);
        GridView pictures = (GridView) choose.findViewById(R.id.gridview);
        TextView count = (TextView) choose.findViewById(R.id.count);
        for (int i = 0; i < 3; i++) {
            tap(pictures, i);
        }
        // Each tap ticks one picture, and the send label counts them.
        assertEquals("Send (3)", count.getText().toString());
        assertEquals(R.drawable.checked, checkIcon(pictures.getChildAt(2)));
        count.performClick();
        Intent send = shadowOf(choose).getNextStartedActivity();
        assertEquals(FileSendingActivity.class.getName(), send.getComponent().getClassName());
        List<String> sent = new ArrayList<>();
        // The files extra is a serialized list of FileData in the order the pictures were ticked.
        for (FileData file : (List<FileData>) send.getSerializableExtra("files")) {
            sent.add(file.path);
        }
        assertEquals(Arrays.asList("/sdcard/p0.jpg", "/sdcard/p1.jpg", "/sdcard/p2.jpg"), sent);

        // Pausing and resuming after the send clears every tick: the label drops to "Send (0)" and
        // the checkbox shows unchecked.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Send (0)", count.getText().toString());
        assertEquals(R.drawable.unchecked, checkIcon(pictures.getChildAt(2)));
        // A cancelled send leaves the picker open; only RESULT_OK finishes it.
        shadowOf(choose).receiveResult(send, Activity.RESULT_CANCELED, null);
        assertFalse(choose.isFinishing());
        shadowOf(choose).receiveResult(send, Activity.RESULT_OK, null);
        assertTrue(choose.isFinishing());
    }

    @Test
    public void nothingTickedIsRefusedAndTheEleventhFileStaysUnticked() {
        // Eleven pictures are used so that the last tap goes one past the limit of ten.
        ChooseFileActivity choose = openPicker(11);
        tab(choose, R.id.pic_panel);
        GridView pictures = (GridView) choose.findViewById(R.id.gridview);
        TextView count = (TextView) choose.findViewById(R.id.count);
        // Send with nothing ticked shows a toast and starts no activity.
        count.performClick();
        assertEquals(choose.getString(R.string.no_select_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());
        for (int i = 0; i < 11; i++) {
            tap(pictures, i);
        }
        // The eleventh tap is refused with the max-count toast, so the count stays at 10 and that
        // tile stays unchecked.
        assertEquals(choose.getString(R.string.max_select_file_count), ShadowToast.getTextOfLatestToast());
        assertEquals("Send (10)", count.getText().toString());
        assertEquals(R.drawable.unchecked, checkIcon(pictures.getChildAt(10)));
    }

    @Test
    public void otherTabEntersAFolderSendsFromItAndGoesBack() throws Exception {
        ChooseFileActivity choose = openPicker(0);
        mountStorage();
        tab(choose, R.id.other_panel);
        ListView other = (ListView) choose.findViewById(R.id.gv_file_chooser);
        View back = choose.findViewById(R.id.back);
        // The count is looked up inside the choose_bar next to the back button, because R.id.count
        // also names each folder row's item count.
        TextView count = (TextView) ((View) back.getParent()).findViewById(R.id.choose_bar).findViewById(R.id.count);
        assertEquals(View.GONE, back.getVisibility());
        // File listing order is not fixed, so the test taps whichever row holds Docs.
        tap(other, text(other.getChildAt(0), R.id.tv_file_name).equals("Docs") ? 0 : 1);
        assertEquals(Arrays.asList("a.txt", "b.txt"), rows(other, R.id.tv_file_name));
        assertEquals(View.VISIBLE, back.getVisibility());

        for (int i = 0; i < 2; i++) {
            // Files inside the folder are ticked through each row's checkbox view.
            other.getChildAt(i).findViewById(R.id.checkbox).performClick();
        }
        assertEquals("Send (2)", count.getText().toString());
        count.performClick();
        Intent send = shadowOf(choose).getNextStartedActivity();
        assertEquals(2, ((List<?>) send.getSerializableExtra("files")).size());

        // Going back returns to the root listing, hides back again and clears the ticks made
        // inside the folder.
        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Docs", "c.txt"), rows(other, R.id.tv_file_name));
        assertEquals(View.GONE, back.getVisibility());
        assertEquals("Send (0)", count.getText().toString());
        // A successful result for a send started inside the folder still finishes the picker after
        // going back.
        shadowOf(choose).receiveResult(send, Activity.RESULT_OK, null);
        assertTrue(choose.isFinishing());
    }

    @Test
    public void aFolderGoneBeforeItIsOpenedShowsItEmpty() throws Exception {
        ChooseFileActivity choose = openPicker(0);
        mountStorage();
        tab(choose, R.id.other_panel);
        ListView other = (ListView) choose.findViewById(R.id.gv_file_chooser);
        View bar = ((View) choose.findViewById(R.id.back).getParent()).findViewById(R.id.choose_bar);
        // Another app deletes Docs while the list still shows it; listing it then yields null.
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        for (File file : docs.listFiles()) {
            file.delete();
        }
        // The deletion must succeed, so that the tap below really opens a folder that no longer
        // exists.
        assertTrue(docs.delete());
        tap(other, text(other.getChildAt(0), R.id.tv_file_name).equals("Docs") ? 0 : 1);
        // A vanished folder yields an empty list with the empty hint shown and the send bar
        // hidden.
        assertEquals(0, other.getChildCount());
        assertEquals(View.VISIBLE, choose.findViewById(R.id.tv_empty_hint).getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void noMediaShowsNoDataAndNoStorageShowsNoSdcard() {
        ChooseFileActivity choose = openPicker(0);
        // With no media rows, the pictures tab toasts no_data and hides the send bar. With storage
        // never mounted, the other-files tab toasts no_sdcard.
        tab(choose, R.id.pic_panel);
        assertEquals(choose.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, choose.findViewById(R.id.choose_bar).getVisibility());
        tab(choose, R.id.other_panel);
        assertEquals(choose.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, choose.findViewById(R.id.choose_bar).getVisibility());
    }

    @Test
    public void aPictureUriIsEncodedWholeThoughItsStreamReportsNothingAvailable() {
        byte[] picture = "the bytes of a picture".getBytes();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // a provider's stream through a pipe reports no bytes available before they arrive
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new FilterInputStream(new ByteArrayInputStream(picture)) {
                    @Override public int available() { return 0; }
                });
        // The expected string is the whole picture encoded, so the encoder has to read to the end
        // of the stream even though available() reports 0.
        assertEquals(Base64.encodeToString(picture, Base64.DEFAULT),
                Utils.encodeFileToBase64(RuntimeEnvironment.getApplication(), uri));
    }

    @Test
    public void aNoonTimeCountsItsHoursOnTheTwentyFourHourClock() {
        // Steps back an hour at a time until the hour of day is 12, counting the steps. At 15:xx
        // that takes 3 steps; at 11:xx it takes 23 and lands on the previous day's noon. HH is the
        // 24-hour hour, so noon formats as 12.
        Calendar noon = Calendar.getInstance();
        int hours = 0;
        for (; noon.get(Calendar.HOUR_OF_DAY) != 12; hours++) {
            noon.add(Calendar.HOUR_OF_DAY, -1);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(noon.getTime());
        // Zero hours expects the minutes form; otherwise the expected text is the hour count
        // followed by the hours suffix.
        assertEquals(hours == 0 ? "0分钟前" : hours + "小时前", Utils.getRelativeDate(time));
    }

    /**
     * Writes the given number of zero bytes, and try-with-resources closes the stream.
     */
    private static void write(File file, int bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }
}
