/*
 * Robolectric tests of the bird details page, opened as a user opens it by tapping a row of the
 * main list, with the app's database and external storage supplied by AppHost. They check the
 * page's fields, the life tick written back on leaving, photo paging and the hand-off to
 * BirdGallery or VideoViewer, call playback, the web and log buttons, help, the demo blocks, and
 * how phototable and soundtable follow the media folders. created keeps the controller of the
 * latest page in screen, so a test can pause it. Files written before startMain are seen by the
 * main load, while those written after are found only by the page's own scan.
 */
package com.BelbeNor;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap.compress and decoding produce real pixel sizes, which every
 * width assertion here depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BirdDetailsTest extends AppHost {

    /**
     * Controller of the most recently created BirdDetails; each call to created replaces it, so
     * pause and destroy reach only the last page opened.
     */
    private ActivityController<BirdDetails> screen;

    // ---- the jobs, opened from the main list as a user does

    @Test
    public void pageShowsTheBirdsRowForASubspeciesADomesticBirdAndAFullSpecies() {
        BelbeNor main = startMain();
        BirdDetails bd = tap(main, "20151");
        // The nine view texts are joined by "|"; the empty field between Common and "(No photos)"
        // is txtlastseen, since this bird has no sighting.
        assertEquals("#20151|Australian Magpie (White-backed)|Gymnorhina tibicen tyrannica|(subspecies of Australian Magpie)"
                + "|Common||(No photos)|Range: South-eastern Australia from south-eastern NSW through Victoria to south-eastern SA"
                + "|Race of the Australian Magpie with a completely white back and rump",
                texts(bd, R.id.cref, R.id.cname, R.id.lname, R.id.subspecies, R.id.status, R.id.txtlastseen,
                        R.id.lblphotocredit, R.id.txtWhere, R.id.description));
        // not seen today, no url ("-"), quick box hidden in the demo, no range map or extra text
        hidden(bd, R.id.todaytick, R.id.btnURL, R.id.quicktick, R.id.lblquickbox, R.id.btnRange, R.id.btnMoreDesc);

        // open is used instead of tap because the main list carries only its own region, and the
        // region extra decides which status is shown.
        BirdDetails dove = open(main, "10310", "Christmas Is");             // "N" there: no status
        assertEquals("Rock Dove [Feral Pigeon]|(Domestic - not a tickable species)|",
                texts(dove, R.id.cname, R.id.subspecies, R.id.status));
        assertEquals(View.VISIBLE, dove.findViewById(R.id.btnURL).getVisibility());
        BirdDetails koel = open(main, "10620", "Norfolk Is");
        hidden(koel, R.id.subspecies);
        assertEquals("Uncommon", text(koel, R.id.status));
    }

    @Test
    public void lifeTickIsWrittenOnLeavingAndATickedSubspeciesTicksItsParent() {
        // The click only changes the box; the test expects nothing in birddata until the page goes
        // through its lifecycle.
        BelbeNor main = startMain();
        BirdDetails bd = tap(main, "20151");
        ((CheckBox) bd.findViewById(R.id.lifetick)).performClick();
        screen.pause().stop().destroy();
        assertEquals("Y", tick("20151"));
        assertEquals("Y", tick("20150"));

        // Reopening reads the stored tick back into the box, so the page starts checked; a single
        // pause is enough to write the untick.
        bd = tap(main, "20151");
        CheckBox box = (CheckBox) bd.findViewById(R.id.lifetick);
        assertTrue(box.isChecked());
        box.performClick();
        screen.pause();
        assertEquals("N", tick("20151"));
        assertEquals("Y", tick("20150"));    // unticking leaves the parent alone
    }

    @Test
    public void photosShowCreditAndCountSwipeAndWrapAndATapOpensTheGalleryOnThatPhoto() throws IOException {
        // Jane_Doe is 40 x 20 and John_Roe 20 x 40, so the displayed width (20 or 10 at half size)
        // shows which photo is on screen.
        jpeg("p10710-Jane_Doe.jpg", 40, 20);
        BelbeNor main = startMain();
        jpeg("p10710-John_Roe.jpg", 20, 40);                     // found by the page's own scan
        BirdDetails bd = tap(main, "10710");
        ImageView photo = (ImageView) bd.findViewById(R.id.birdphoto);
        assertEquals("(1 of 2) Photo: Jane Doe 20", photoLine(bd));  // decoded at half size
        swipe(photo, 200, 100);                                   // finger to the left: next
        assertEquals("(2 of 2) Photo: John Roe 10", photoLine(bd));
        swipe(photo, 200, 100);
        assertEquals("(1 of 2) Photo: Jane Doe 20", photoLine(bd));
        // From the first photo, a finger moving right steps back, wrapping to the last.
        swipe(photo, 100, 200);                                   // back, round to the last
        assertEquals("(2 of 2) Photo: John Roe 10", photoLine(bd));

        // Equal start and end points move less than a swipe, so the page treats the gesture as a
        // tap on the photo.
        swipe(photo, 150, 150);                                   // a tap
        assertEquals(-1, bd.getSharedPreferences("ChecklistPrefs", 0).getInt("curphoto", 0));
        Intent i = shadowOf(bd).getNextStartedActivity();
        assertEquals(BirdGallery.class.getName(), i.getComponent().getClassName());
        // curphoto 1 (the second photo), two photos and an empty rangemap, so BirdGallery shows a
        // photo rather than a range map.
        assertEquals("1 2 ", i.getIntExtra("curphoto", 0) + " " + i.getIntExtra("noofphotos", 0) + " " + i.getStringExtra("rangemap"));
        ImageView big = Robolectric.buildActivity(BirdGallery.class, i).setup().get().photo;
        assertEquals(10, shown(big).getWidth());
        // In BirdGallery, 300 to 100 is a 200 px leftward move: curPhoto becomes (1 + 1 + 2) % 2 =
        // 0, Jane_Doe at width 20, then wraps back to 1.
        swipe(big, 300, 100);                                     // pages in the gallery too
        assertEquals(20, shown(big).getWidth());
        swipe(big, 300, 100);
        assertEquals(10, shown(big).getWidth());
    }

    @Test
    public void aClipIsNotRecognisedInTheDemoButATapStillPlaysItInVideoViewer() throws IOException {
        // The .mp4 holds plain text, so it cannot be decoded; the page shows "(File not
        // recognised)" but still offers the file to VideoViewer on a tap.
        write("photos/p10610-Joe_Bloggs.mp4", "not really a clip");
        BelbeNor main = startMain();
        BirdDetails bd = tap(main, "10610");
        assertEquals("(File not recognised)", text(bd, R.id.lblphotocredit));
        hidden(bd, R.id.lblphotos);

        swipe(bd.findViewById(R.id.birdphoto), 150, 150);
        Intent i = shadowOf(bd).getNextStartedActivity();
        assertEquals(VideoViewer.class.getName(), i.getComponent().getClassName());
        assertEquals("p10610-Joe_Bloggs.mp4", i.getStringExtra("videofilename"));
        VideoViewer vv = Robolectric.buildActivity(VideoViewer.class, i).setup().get();
        ShadowVideoView video = shadowOf((VideoView) vv.findViewById(R.id.fullvideo));
        // VideoViewer is expected to build the path under the app's photos folder and start
        // playback straight away.
        assertEquals(new File(root, "photos/p10610-Joe_Bloggs.mp4").getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void oneCallPlaysAtOnceAndASecondPressStopsIt() throws IOException {
        write("sounds/s10720-Ann_Lee.mp3", "call");
        // Installed before the page opens so that every player it makes is recorded, in order of
        // creation.
        List<ShadowMediaPlayer> players = players();
        BirdDetails bd = tap(startMain(), "10720");
        View speaker = bd.findViewById(R.id.btnSound);
        assertEquals(View.VISIBLE, speaker.getVisibility());
        // With a single call the count label stays hidden; the next test sees "(2 calls)" when
        // there are two.
        hidden(bd, R.id.lblsounds);
        speaker.performClick();
        idle();                                                   // onPrepared starts it
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals("Sound by: " + credit("s10720-Ann_Lee.mp3"), toast());
        // A second press while playing stops the same player; the third press makes a new one,
        // players.get(1).
        speaker.performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
        speaker.performClick();                                   // plays again
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void severalCallsOfferAChooserAndPlayTheChosenOne() throws IOException {
        write("sounds/s10720-Ann_Lee.mp3", "call");
        List<ShadowMediaPlayer> players = players();
        BelbeNor main = startMain();
        write("sounds/s10720-Bob_Ray.mp3", "call");                // second row, by the page's scan
        BirdDetails bd = tap(main, "10720");
        assertEquals("(2 calls)", text(bd, R.id.lblsounds));
        bd.findViewById(R.id.btnSound).performClick();
        // With two calls a press makes no player and shows a chooser instead; only the chosen item
        // creates and starts one.
        assertTrue(players.isEmpty());
        assertEquals("s10720-Bob_Ray.mp3", dialog().getListView().getAdapter().getItem(1));
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals("Sound by: " + credit("s10720-Bob_Ray.mp3"), toast());
    }

    @Test
    public void webButtonOpensTheBirdsPageAndLogOpensLogSightingForTheBird() {
        BelbeNor main = startMain();
        BirdDetails bd = tap(main, "10310");
        bd.findViewById(R.id.btnURL).performClick();
        Intent web = shadowOf(bd).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://en.wikipedia.org/wiki/Rock_dove", web.getDataString());

        bd.findViewById(R.id.btnLog).performClick();
        // The log button finishes the details page as it starts LogSighting, passing the bird's
        // _id as bid and the region the page was given, here empty.
        assertTrue(bd.isFinishing());
        Intent log = shadowOf(bd).getNextStartedActivity();
        assertEquals(LogSighting.class.getName(), log.getComponent().getClassName());
        assertEquals(query1("SELECT _id FROM birddata WHERE ref='10310'"), "" + log.getLongExtra("bid", 0));
        assertEquals("", log.getStringExtra("region"));
    }

    @Test
    public void helpShowsTheBirdDetailsHelpText() {
        BirdDetails bd = tap(startMain(), "10710");
        shadowOf(bd).clickMenuItem(R.id.bdmnuHelp);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof bdHelpDialog);
        assertEquals(bd.getString(R.string.birddetailshelp) + "|" + bd.getString(R.string.bdhtext01),
                ((TextView) help.findViewById(R.id.Title01)).getText() + "|" + ((TextView) help.findViewById(R.id.htext01)).getText());
    }

    @Test
    public void rangeMapMoreDescriptionRegionTicksAndEditEndInTheirDemoMessages() throws IOException {
        jpegAt("rangemaps/m10720.jpg", 30, 30);
        write("descriptions/d10720.txt", "More about the Night Parrot\n");
        BirdDetails bd = tap(startMain(), "10720");
        View range = bd.findViewById(R.id.btnRange);
        View more = bd.findViewById(R.id.btnMoreDesc);
        assertEquals(View.VISIBLE, range.getVisibility());
        assertEquals(View.VISIBLE, more.getVisibility());

        range.performClick();
        assertEquals("Not available in demo version", toast());
        more.performClick();
        assertEquals("Not available in demo version", toast());
        assertTrue(bd.onOptionsItemSelected(new RoboMenuItem(R.id.bdmnuChecklist)));
        assertEquals("Region ticks not available in demo version", toast());
        assertTrue(bd.onOptionsItemSelected(new RoboMenuItem(R.id.bdmnuEdit)));
        assertEquals("Not available in demo Version!", toast());
        // None of the four demo paths starts an activity, and the description file stays as
        // written.
        assertNull(shadowOf(bd).getNextStartedActivity());
        assertEquals("More about the Night Parrot\n", read("descriptions/d10720.txt"));
    }

    // ---- the rules and error paths these jobs rest on

    @Test
    public void photoAndSoundTablesFollowTheFolderWhenFilesComeAndGo() throws IOException {
        // Both files exist before startMain, so the main load records them: "1 1 1 1" means the
        // photos and sounds flags are set and each table has one row.
        jpeg("p10730-Old_Shot.jpg", 20, 20);
        write("sounds/s10730-Old_Call.mp3", "call");
        BelbeNor main = startMain();
        assertEquals("1 1 1 1", media("10730"));
        new File(root, "photos/p10730-Old_Shot.jpg").delete();
        new File(root, "sounds/s10730-Old_Call.mp3").delete();
        // A new file for another bird, written after the main load, so only the page's scan can
        // add its row.
        jpeg("p10740b.jpg", 20, 20);                               // no '-': no credit

        // Opening the page rescans the folders: with the files deleted, the flags and rows for
        // 10730 drop to "0 0 0 0".
        BirdDetails gone = tap(main, "10730");
        assertEquals("(No photos)", text(gone, R.id.lblphotocredit));
        hidden(gone, R.id.btnSound);
        assertEquals("0 0 0 0", media("10730"));

        BirdDetails added = tap(main, "10740");
        assertEquals("p10740b.jpg", query1("SELECT filename FROM phototable WHERE ref='10740'"));
        assertEquals("1 0 1 0", media("10740"));
        hidden(added, R.id.lblphotocredit);
        // 20 px wide, halved on decoding to 10, with the credit label hidden because the name has
        // no '-'.
        assertEquals(10, shown((ImageView) added.findViewById(R.id.birdphoto)).getWidth());
    }

    @Test
    public void withoutStorageOrFoldersTheMediaRowsAreKept() throws IOException {
        jpeg("p10320-Jane_Doe.jpg", 40, 20);
        jpeg("p10320-John_Roe.jpg", 20, 40);
        write("sounds/s10320-Ann_Lee.mp3", "call");
        BelbeNor main = startMain();
        // With storage removed the page cannot scan, and the test expects it to leave the stored
        // rows, "1 1 2 1", as they were.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(main, "10320");
        assertEquals("1 1 2 1", media("10320"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A missing photos folder must not count as "no photos": the rows survive, and once the
        // folder is back the page shows both photos again.
        File photos = new File(root, "photos"), away = new File(root, "away");
        photos.renameTo(away);
        tap(main, "10320");
        assertEquals("1 1 2 1", media("10320"));
        away.renameTo(photos);
        BirdDetails bd = tap(main, "10320");
        assertEquals("(1 of 2)", text(bd, R.id.lblphotos));
        assertEquals(View.VISIBLE, bd.findViewById(R.id.btnSound).getVisibility());
        assertEquals("1 1 2 1", media("10320"));
    }

    // ---- helpers

    /** A tap on the main list row of this ref, and the BirdDetails it starts. */
    private BirdDetails tap(BelbeNor main, String ref) {
        // Scans the adapter from the top; each getItem returns the cursor moved to that position,
        // and the loop expects the ref to be on the current list.
        ListView list = (ListView) main.findViewById(R.id.lstMain);
        ListAdapter rows = list.getAdapter();
        int k = 0;
        while (!ref.equals(((Cursor) rows.getItem(k)).getString(((Cursor) rows.getItem(k)).getColumnIndex("ref")))) {
            k++;
        }
        // performItemClick runs the list's own click listener, which starts BirdDetails; the
        // intent it records is the one built from it.
        list.performItemClick(rows.getView(k, null, list), k, rows.getItemId(k));
        return created(shadowOf(main).getNextStartedActivity());
    }

    /** BirdDetails started with the intent BelbeNor builds, for another region. */
    private BirdDetails open(BelbeNor main, String ref, String region) {
        long bid = Long.parseLong(query1("SELECT _id FROM birddata WHERE ref=?", ref));
        // Carries the same extras, bid and region, as the page started from the list.
        return created(new Intent(main, BirdDetails.class).putExtra("bid", bid).putExtra("region", region));
    }

    private BirdDetails created(Intent i) {
        assertEquals(BirdDetails.class.getName(), i.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible; idle then runs whatever the
        // page posted to the main looper.
        screen = Robolectric.buildActivity(BirdDetails.class, i).setup();
        idle();
        return screen.get();
    }

    private static void hidden(android.app.Activity a, int... ids) {
        for (int id : ids) {
            // Uses the view's resource name as the failure message, so a failing check names the
            // view; it requires INVISIBLE, and GONE would fail.
            assertEquals(a.getResources().getResourceEntryName(id), View.INVISIBLE, a.findViewById(id).getVisibility());
        }
    }

    /** birddata.photos and .sounds, then the phototable and soundtable rows of this ref. */
    private static String media(String ref) {
        // ?1 is bound three times to the one ref argument, giving a line such as "1 0 1 0": photos
        // flag, sounds flag, phototable rows, soundtable rows.
        return query1("SELECT photos||' '||sounds||' '||(SELECT COUNT(*) FROM phototable WHERE ref=?1)"
                + "||' '||(SELECT COUNT(*) FROM soundtable WHERE ref=?1) FROM birddata WHERE ref=?1", ref);
    }

    private static String tick(String ref) {
        return query1("SELECT lifetick FROM birddata WHERE ref=?", ref);
    }

    private static Bitmap shown(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    private static void swipe(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Down, a move at the midpoint and up, 10 ms apart and all at y = 10; equal from and to
        // give a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 10, 0));
    }

    private void jpeg(String name, int w, int h) throws IOException {
        jpegAt("photos/" + name, w, h);
    }

    /** A real JPEG of w x h pixels under the app folder. */
    private void jpegAt(String path, int w, int h) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank ARGB bitmap compressed at quality 90 gives a valid JPEG whose decoded size
            // matches w x h before any sampling.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Every MediaPlayer the app makes, each with two seconds of media. */
    private static List<ShadowMediaPlayer> players() {
        List<ShadowMediaPlayer> made = new ArrayList<>();
        // Each data source reports a 2000 ms duration and no preparation delay, so prepare
        // completes when the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(shadow));
        return made;
    }

    /** The credit as the code cuts it, from the first '-' of the whole path (the host's path has one). */
    private String credit(String name) {
        // For a path ending "/sounds/s10720-Ann_Lee.mp3" with no earlier '-', the cut starts after
        // "s10720-" and length - 4 drops ".mp3", giving "Ann Lee".
        String path = new File(root, "sounds/" + name).getPath();
        return path.substring(path.indexOf('-') + 1, path.length() - 4).replace("_", " ");
    }

    private static String photoLine(BirdDetails bd) {
        // Joins the counter, the credit and the displayed width, for example "(1 of 2) Photo: Jane
        // Doe 20".
        return text(bd, R.id.lblphotos) + " " + text(bd, R.id.lblphotocredit) + " "
                + shown((ImageView) bd.findViewById(R.id.birdphoto)).getWidth();
    }
}
