/*
 * Drives the video details dialog on a MediaScreen. It opens the dialog for a title from the All
 * Videos list, reads the metadata shown, changes the match through the movie and TV search pages,
 * and plays the video. The second test makes the metadata service fail in several ways through
 * screen.metadata.fail and checks what the dialog shows instead. Loading happens off the main
 * thread, so each step waits with MediaScreen.waitFor for a visible state before asserting. tap
 * idles the main looper after each click so that work posted by the click runs first.
 */
package com.selrovik.wdremote.localmedia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.status.model.Service;
import com.selrovik.wdremote.ui.activity.MediaScreen;
import com.selrovik.wdremote.ui.widget.ViewFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoContentViewTest {
    /**
     * The screen is opened before each test and closed after it, and it provides the activity, the
     * app and the metadata service the tests use.
     */
    private MediaScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new MediaScreen();
        screen.open();
    }

    @After
    public void tearDown() {
        // This guards the case where the MediaScreen constructor threw and screen was never set.
        if (screen != null) {
            screen.close();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Finds the title among the Video / All Videos items and shows its dialog. The dialog counts
     * as loaded once its progress bar is GONE, so callers can read its fields as soon as this
     * returns.
     */
    private Dialog open(String title) throws Exception {
        screen.activity.showVideoDialog(MediaScreen.named(screen.items("Video", "All Videos"), title), null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        MediaScreen.waitFor(() -> dialog.findViewById(R.id.video_content_progressbar).getVisibility() == View.GONE);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Clicks and then idles the main looper, so the handlers posted by the click have run by the
     * time tap returns.
     */
    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDialogShowsTheCataloguesMetadataAnEditedChoiceIsKeptAndPlayTurnsThePadToTheVideo() throws Exception {
        Dialog dialog = open("The Night Train");
        assertEquals("The Night Train", text(dialog, R.id.video_title));
        assertEquals("PG-13", text(dialog, R.id.video_category));
        assertEquals("2012", text(dialog, R.id.video_data));
        // The 90 min figure is the movie's length from the catalogue.
        assertEquals("90 min", text(dialog, R.id.video_duration));
        assertEquals("Rating: 7.4", text(dialog, R.id.video_vote_average));
        // The description is built from the genres joined by " | ", a blank line, the overview,
        // and then a trailing blank line.
        assertEquals("Drama | Mystery\n\nA sleeper carriage crosses the border at midnight, and by morning one passenger is missing.\n\n",
                text(dialog, R.id.video_describe));
        // The catalogue gives this movie three cast members and two posters.
        assertEquals(3, ((ListView) dialog.findViewById(R.id.video_performer)).getAdapter().getCount());
        assertEquals(2, ((ViewFlow) dialog.findViewById(R.id.video_poster)).getAdapter().getCount());

        // Edit: the movie search runs for the title; another search, and its poster is picked.
        ViewFlipper flipper = (ViewFlipper) dialog.findViewById(R.id.video_flipper);
        // Edit switches the flipper to page 1 and searches with the current title, which is
        // expected to find one match.
        tap(dialog.findViewById(R.id.video_edit));
        GridView movies = (GridView) dialog.findViewById(R.id.movie_edit_poster_list);
        MediaScreen.waitFor(() -> flipper.getDisplayedChild() == 1 && movies.getAdapter().getCount() == 1);
        EditText key = (EditText) dialog.findViewById(R.id.video_edit_searchkey);
        key.setText("Harbour Lights");
        // IME_ACTION_SEARCH on the key field starts a new search for the text just typed.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        MediaScreen.waitFor(() -> movies.getAdapter().getCount() == 1
                && "Harbour Lights".equals(((MovieDBSearchData) movies.getAdapter().getItem(0)).getmTitle()));
        MediaScreen.settle(1000);
        // Picking a result returns the flipper to page 0 and reloads the dialog for that movie.
        movies.performItemClick(movies.getChildAt(0), 0, 0);
        MediaScreen.waitFor(() -> flipper.getDisplayedChild() == 0 && text(dialog, R.id.video_title).equals("Harbour Lights")
                && dialog.findViewById(R.id.video_content_progressbar).getVisibility() == View.GONE);
        assertEquals("2010", text(dialog, R.id.video_data));
        // The choice is stored under the file's own title, so opening The Night Train again shows
        // Harbour Lights.
        assertEquals(7102, screen.app.getDataBaseAgent().getSearchData("The Night Train").getmMovieID());
        tap(dialog.findViewById(R.id.video_close));
        MediaScreen.waitFor(() -> !dialog.isShowing());
        Dialog again = open("The Night Train");
        assertEquals("Harbour Lights", text(again, R.id.video_title));

        // Play: the dialog goes, the player is asked to play the file, and the pad shows it.
        screen.posted();
        tap(again.findViewById(R.id.video_play));
        // The click dismisses the dialog before tap returns.
        assertTrue(!again.isShowing());
        MediaScreen.waitFor(() -> screen.shown(R.id.video_content_view));
        // Child 1 of the media flipper is the video view that the pad turns to.
        assertEquals(1, ((ViewFlipper) screen.activity.findViewById(R.id.gesture_media_flipper)).getDisplayedChild());
        assertEquals("Harbour Lights", ((TextView) screen.activity.findViewById(R.id.video_title)).getText().toString());
        // Play sends the device a service request with id 1500 carrying the file's own URL, the
        // Night Train file, not the edited title.
        MediaScreen.waitFor(() -> screen.posted().stream().anyMatch(b -> b.startsWith("{\"service\":{\"id\":1500")
                && b.contains("\"url\":\"" + MediaScreen.USB + "/Video/Movies/The Night Train.mkv\"")));
        Service playing = MediaScreen.playing();
        assertEquals("Video", playing.getmContentCategory());
        assertEquals(MediaScreen.USB + "/Video/Movies/The Night Train.mkv", playing.getmContentURL());
    }

    @Test
    public void withoutTheCataloguesAnswerTheDialogShowsTheNameAndTheEditPageSaysWhenNothingMatches() throws Exception {
        // a server error: the name, and the overview unavailable
        screen.metadata.fail("/3/search/", 500, "");
        Dialog dialog = open("Harbour Lights");
        assertEquals("Harbour Lights", text(dialog, R.id.video_title));
        // With the search failing, the description shows the media_unavailable string and the
        // category is empty.
        assertEquals(screen.activity.getString(R.string.media_unavailable), text(dialog, R.id.video_describe));
        assertEquals("", text(dialog, R.id.video_category));

        // the edit page's movie search meets the same error: no match, it says so
        tap(dialog.findViewById(R.id.video_edit));
        MediaScreen.waitFor(() -> ((ViewFlipper) dialog.findViewById(R.id.video_flipper)).getDisplayedChild() == 1
                && dialog.findViewById(R.id.movie_no_result_text).isShown());
        // The search progress bar ends INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.movie_search_progressbar).getVisibility());

        // the TV search for a title the catalogue lacks: no match, and the TV tab says so
        screen.metadata.clearFaults();
        EditText key = (EditText) dialog.findViewById(R.id.video_edit_searchkey);
        key.setText("Lost Reel");
        // Tapping the TV tab searches with the key field's text.
        tap(dialog.findViewById(R.id.video_edit_tv));
        MediaScreen.waitFor(() -> dialog.findViewById(R.id.tv_no_result_text).isShown());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tv_search_progressbar).getVisibility());
        assertEquals(0, ((GridView) dialog.findViewById(R.id.tv_edit_poster_list)).getCount());

        // a movie found whose details are not JSON: what the search gave is shown
        screen.metadata.fail("/3/movie/", 200, "<html><body>Bad Gateway</body></html>");
        key.setText("Harbour");
        tap(dialog.findViewById(R.id.video_edit_movie));
        GridView movies = (GridView) dialog.findViewById(R.id.movie_edit_poster_list);
        // Harbour matches two movies, and the test does not rely on their order, so the index of
        // Harbour Lights is looked up first.
        MediaScreen.waitFor(() -> movies.getCount() == 2);
        int lights = "Harbour Lights".equals(((MovieDBSearchData) movies.getAdapter().getItem(0)).getmTitle()) ? 0 : 1;
        movies.performItemClick(movies.getChildAt(lights), lights, 0);
        MediaScreen.waitFor(() -> ((ViewFlipper) dialog.findViewById(R.id.video_flipper)).getDisplayedChild() == 0
                && text(dialog, R.id.video_data).equals("2010"));
        // The year and rating come from the search result, and the overview stays empty because
        // the details failed.
        assertEquals("Rating: 6.8", text(dialog, R.id.video_vote_average));
        assertEquals("Harbour Lights", text(dialog, R.id.video_title));
        assertEquals("", text(dialog, R.id.video_describe).trim());

        // a show the TV service fails to answer for, played: the pad's video view names it
        tap(dialog.findViewById(R.id.video_close));
        // Failures under /api/ hit the TV service, which handles the show.
        screen.metadata.fail("/api/", 500, "");
        Dialog show = open("Garden Hour s01e02");
        assertEquals("Garden Hour s01e02", text(show, R.id.video_title));
        tap(show.findViewById(R.id.video_play));
        MediaScreen.waitFor(() -> screen.shown(R.id.video_content_view));
        // Even without the TV service's data, the pad's video view shows the file's title.
        assertEquals("Garden Hour s01e02", ((TextView) screen.activity.findViewById(R.id.video_title)).getText().toString());
    }
}
