/*
 * Calls MetadataInstanceFactory.getMetaData for movies, shows, personal files and failing searches
 * against the device and metadata services. It then reads back what DataBaseAgent cached and what
 * the Heard listener was told, and the tests read these right after the call returns. A title
 * missing from the cache is fetched from the movie or TV service, stored, and reported through
 * onWorkDone. A later request for the same title is answered from the cache, which the tests prove
 * by comparing the service's request count before and after. getDBDataGetter picks the service
 * from a season and episode pattern in the title or from the length in minutes.
 */
package com.selrovik.wdremote.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.metadata.model.MovieDBCastData;
import com.selrovik.wdremote.metadata.model.MovieDBCertification;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.ui.activity.ConnectedMainScreen;
import com.selrovik.wdremote.ui.activity.MainControlActivity;

import host.DeviceStandIn;
import host.MetadataStandIn;
import host.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataInstanceFactoryTest {
    private static final String MOVIES = "usb://Sample Disk/Video/Movies/";
    private static final String SHOWS = "usb://Sample Disk/Video/Shows/";

    private DeviceStandIn device;
    private MetadataStandIn metadata;
    private MainControlActivity activity;
    private DataBaseAgent db;

    /** What a listener heard. */
    static class Heard implements MovieDBWorkerListener {
        final List<MovieDBSearchData> done = new ArrayList<MovieDBSearchData>();
        int failures;

        @Override
        public void onWorkDone(MovieDBSearchData aMovieData) {
            done.add(aMovieData);
        }

        @Override
        public void onFailure() {
            failures++;
        }
    }

    /**
     * The metadata settings are pointed at the service's port before the main screen opens. The
     * DataBaseAgent is the activity's own, the cache that getMetaData writes to.
     */
    @Before
    public void setUp() throws Exception {
        Start.host(RuntimeEnvironment.getApplication());
        device = new DeviceStandIn().start();
        metadata = new MetadataStandIn().start();
        MetadataStandIn.applySettings(metadata.getPort());
        activity = ConnectedMainScreen.open();
        db = activity.getDataBaseAgent();
    }

    @After
    public void tearDown() {
        metadata.stop();
        device.stop();
    }

    /**
     * The title is the only search criterion set, and the file path is passed along with it.
     */
    private Heard fetch(String title, String path) {
        MovieDBSearchData criteria = new MovieDBSearchData();
        criteria.setmTitle(title);
        Heard heard = new Heard();
        MetadataInstanceFactory.getMetaData(criteria, path, heard, activity);
        return heard;
    }

    /**
     * The same fetch with a length in minutes instead of a path. Worked numbers from
     * getDBDataGetter: 15 gives no getter, 16 and 69 give the TV service, and 70 gives the movie
     * service.
     */
    private Heard fetch(String title, int minutes) {
        MovieDBSearchData criteria = new MovieDBSearchData();
        criteria.setmTitle(title);
        Heard heard = new Heard();
        MetadataInstanceFactory.getMetaData(criteria, minutes, heard, activity);
        return heard;
    }

    /**
     * Cast members are flattened to "name as character" strings, so one list comparison checks the
     * names, the roles and their order.
     */
    private static List<String> cast(MovieDBSearchData data) {
        List<String> cast = new ArrayList<String>();
        for (MovieDBCastData member : data.getmCastList()) {
            cast.add(member.getmName() + " as " + member.getmCharacter());
        }
        return cast;
    }

    private static List<String> certifications(MovieDBSearchData data) {
        List<String> certifications = new ArrayList<String>();
        for (MovieDBCertification certification : data.getmCertList()) {
            certifications.add(certification.getmCountry() + " " + certification.getmCertification());
        }
        return certifications;
    }

    @Test
    public void aMovieGetsTheCataloguesMetadataIntoTheCache() {
        Heard heard = fetch("The Night Train", MOVIES + "The Night Train.mkv");

        MovieDBSearchData cached = db.getSearchData("The Night Train");
        assertEquals(MovieDBSearchData.MOVIE_DB_METADATA_TYPE, cached.getmMetadataType());
        assertEquals(7101, cached.getmMovieID());
        assertEquals("/night-train.png", cached.getmPosterPath());
        assertEquals("A sleeper carriage crosses the border at midnight, and by morning one passenger is missing.",
                cached.getmOverview());
        assertEquals("7.4", cached.getmVoteAverage());
        // The length of 90 is the movie's runtime in minutes.
        assertEquals(90, cached.getmMovieLength());
        assertEquals(List.of("Ada Morrow as Clara Vane", "Felix Grant as The Conductor", "Ivo Petrak as Inspector Held"),
                cast(cached));
        assertEquals(List.of("US PG-13", "GB 12A"), certifications(cached));
        assertArrayEquals(new String[] { "Drama", "Mystery" }, cached.getmGenres());
        assertArrayEquals(new String[] { "Northern Line Pictures" }, cached.getmProductionCompanies());
        assertEquals(1, heard.done.size());
        assertEquals("/night-train.png", heard.done.get(0).getmPosterPath());

        // The poster is retrieved under the title, and the image served for this movie is 154
        // pixels wide.
        Bitmap poster = MovieDataUtils.getMovieBitmap(activity, "The Night Train");
        assertEquals(154, poster.getWidth());

        // Asked again, the cache answers without the service.
        int asked = metadata.getRequests().size();
        Heard again = fetch("The Night Train", MOVIES + "The Night Train.mkv");
        assertEquals(asked, metadata.getRequests().size());
        assertEquals(0, again.failures);
        assertEquals("A sleeper carriage crosses the border at midnight, and by morning one passenger is missing.",
                again.done.get(0).getmOverview());
    }

    @Test
    public void aShowNamedBySeasonAndEpisodeGetsItsMetadataFromTheTVService() {
        Heard heard = fetch("Garden Hour s01e02", SHOWS + "Garden Hour s01e02.avi");

        MovieDBSearchData cached = db.getSearchData("Garden Hour s01e02");
        assertEquals(MovieDBSearchData.TV_DB_METADATA_TYPE, cached.getmMetadataType());
        assertEquals(81001, cached.getmMovieID());
        // The cached title is the show's name without the s01e02 part, although the entry is
        // looked up by the full file title.
        assertEquals("Garden Hour", cached.getmTitle());
        assertEquals("posters/81001-1.png", cached.getmPosterPath());
        assertEquals("A weekly visit to allotments and back gardens, from the first frost to the harvest.",
                cached.getmOverview());
        assertEquals("8.1", cached.getmVoteAverage());
        assertEquals(30, cached.getmMovieLength());
        assertEquals(List.of("Mara Quill as Presenter", "Tom Ashby as Head Gardener"), cast(cached));
        assertEquals(List.of("us TV-G"), certifications(cached));
        assertArrayEquals(new String[] { "Documentary", "Home and Garden" }, cached.getmGenres());
        // The TV service gives the show two entries in its post list.
        assertEquals(2, cached.getmPostList().size());
        assertEquals(1, heard.done.size());

        Bitmap poster = MovieDataUtils.getMovieBitmap(activity, "Garden Hour s01e02");
        assertTrue(poster.getWidth() > 0);
    }

    @Test
    public void aShortFileIsPersonalAndOnlyNamesOrLengthsPickAService() {
        MovieDBSearchData criteria = new MovieDBSearchData();
        criteria.setmTitle("Birthday Party");
        Heard heard = new Heard();
        // For a file on the smb share the criteria object itself is handed back, nothing is
        // cached, and the service is never asked.
        MetadataInstanceFactory.getMetaData(criteria, "smb://Home Share/Video/Birthday Party.mp4", heard, activity);

        assertEquals(1, heard.done.size());
        assertSame(criteria, heard.done.get(0));
        assertEquals("", db.getSearchData("Birthday Party").getmOriginalTitle());
        assertTrue(metadata.getRequests().isEmpty());

        MovieDBSearchData plain = new MovieDBSearchData();
        plain.setmTitle("Harbour Lights");
        assertNull(MetadataInstanceFactory.getDBDataGetter(plain, 15, null));
        assertTrue(MetadataInstanceFactory.getDBDataGetter(plain, 16, null) instanceof TVDBDataGetter);
        assertTrue(MetadataInstanceFactory.getDBDataGetter(plain, 69, null) instanceof TVDBDataGetter);
        assertTrue(MetadataInstanceFactory.getDBDataGetter(plain, 70, null) instanceof MovieDBDataGetter);
        // Each of these season and episode forms selects the TV service; the length of 0 leaves
        // only the name to decide.
        for (String name : new String[] { "Garden Hour S01E02", "Garden Hour 1x02;", "Garden Hour s1.ep2",
                "Garden Hour season1episode2" }) {
            MovieDBSearchData show = new MovieDBSearchData();
            show.setmTitle(name);
            assertTrue(name, MetadataInstanceFactory.getDBDataGetter(show, 0, null) instanceof TVDBDataGetter);
        }
    }

    @Test
    public void aSearchWithoutResultCachesTheFileBareAndIsNotAskedAgain() {
        // no match in the catalogue
        Heard heard = fetch("Lost Reel", 90);
        assertEquals(0, heard.done.size());
        assertEquals(1, heard.failures);
        MovieDBSearchData cached = db.getSearchData("Lost Reel");
        assertEquals("Lost Reel", cached.getmOriginalTitle());
        assertEquals(0, cached.getmMovieID());
        assertEquals("", cached.getmOverview());
        int asked = metadata.getRequests().size();
        // The second fetch is answered from the bare entry: no new request is made, and onWorkDone
        // receives the title.
        Heard again = fetch("Lost Reel", 90);
        assertEquals(asked, metadata.getRequests().size());
        assertEquals("Lost Reel", again.done.get(0).getmTitle());

        // a name with an apostrophe is cached as it is, and found there again
        fetch("Rosie's Reel", 90);
        assertEquals("Rosie's Reel", db.getSearchData("Rosie's Reel").getmOriginalTitle());
        asked = metadata.getRequests().size();
        fetch("Rosie's Reel", 90);
        // An unchanged request count shows the apostrophe title was found in the cache.
        assertEquals(asked, metadata.getRequests().size());

        // the movie search answers with a server error
        metadata.fail("/3/search/", 500, "");
        // At 105 minutes the movie service is used and its search fails, yet the title is still
        // cached bare.
        heard = fetch("Harbour Lights", 105);
        assertEquals(1, heard.failures);
        assertEquals(0, db.getSearchData("Harbour Lights").getmMovieID());
        assertEquals("Harbour Lights", db.getSearchData("Harbour Lights").getmOriginalTitle());

        // the TV search answers with what is not XML
        metadata.fail("/api/", 200, "<html><body>Service Unavailable");
        // At 26 minutes the TV service is used, and its reply cannot be parsed.
        heard = fetch("Garden Hour s01e02", 26);
        assertEquals(1, heard.failures);
        assertEquals(0, db.getSearchData("Garden Hour s01e02").getmMovieID());
        assertEquals("Garden Hour s01e02", db.getSearchData("Garden Hour s01e02").getmTitle());
    }

    @Test
    public void failedDetailsCacheNothingOrOnlyTheSearchHit() {
        // a movie found, but its details answer with a server error: nothing is kept
        metadata.fail("/3/movie/", 503, "");
        // The search succeeds but the details fail with 503. The listener reports a failure and no
        // entry is written, so the original title reads empty.
        Heard heard = fetch("The Night Train", 90);
        assertEquals(0, heard.done.size());
        assertEquals(1, heard.failures);
        assertEquals("", db.getSearchData("The Night Train").getmOriginalTitle());

        // details that are not JSON: what the search gave is kept, nothing more
        metadata.fail("/3/movie/", 200, "<html><body>Bad Gateway</body></html>");
        heard = fetch("Harbour Lights", 105);
        // Here the listener reports success, and the cache holds the search hit's ID, poster and
        // rating without an overview.
        assertEquals(1, heard.done.size());
        MovieDBSearchData cached = db.getSearchData("Harbour Lights");
        assertEquals(7102, cached.getmMovieID());
        assertEquals("/harbour-lights.png", cached.getmPosterPath());
        assertEquals("6.8", cached.getmVoteAverage());
        assertEquals("", cached.getmOverview());
        // The cast list stays null rather than empty when the details were never parsed.
        assertNull(cached.getmCastList());
    }

    @Test
    public void clearCacheEmptiesTheMetadataCache() {
        fetch("The Night Train", MOVIES + "The Night Train.mkv");
        fetch("Garden Hour s01e02", SHOWS + "Garden Hour s01e02.avi");
        assertEquals(7101, db.getSearchData("The Night Train").getmMovieID());

        // Afterwards, getSearchData for both titles gives an entry with an empty original title
        // and no cast or certification lists.
        db.clearMetadata();

        for (String title : new String[] { "The Night Train", "Garden Hour s01e02" }) {
            MovieDBSearchData cached = db.getSearchData(title);
            assertEquals("", cached.getmOriginalTitle());
            assertNull(cached.getmCastList());
            assertNull(cached.getmCertList());
        }
        int asked = metadata.getRequests().size();
        fetch("The Night Train", MOVIES + "The Night Train.mkv");
        // With the cache empty, the fetch goes back to the service and stores the same movie ID
        // again.
        assertTrue(metadata.getRequests().size() > asked);
        assertEquals(7101, db.getSearchData("The Night Train").getmMovieID());
    }
}
