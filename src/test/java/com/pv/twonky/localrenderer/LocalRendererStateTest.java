/*
 * Tests LocalRenderer's listener notifications with a minimal subclass and a recording listener.
 * PublishingRenderer writes status and volume into the mutable state and calls stateChanged.
 * Recorder turns each whole-state callback into a "state" entry and each status or volume callback
 * into an "old->new" string. The test compares these lists after a first change, after a repeat
 * with no change, after a volume-only change, after a second listener is added late, and after
 * that listener is removed.
 */
package com.pv.twonky.localrenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.RendererErrorStatus;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.metadata.MediaResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * A renderer publishes its state through its state manager: listeners hear each change once, in
 * the order the state manager gives, and a listener added later hears the current state at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalRendererStateTest {

    /** A renderer that only publishes a status and a volume, the way the player renderers do. */
    private static class PublishingRenderer extends LocalRenderer {
        /**
         * Both setters run before a single stateChanged call. Changes published together therefore
         * reach listeners after one "state" entry.
         */
        void publish(RendererStatus status, int volume) {
            mutableState().setStatus(status);
            mutableState().setVolume(volume);
            stateChanged();
        }

        /**
         * The playback controls are stubs that report SUCCESS; the test drives state only through
         * publish.
         */
        @Override public MediaControlResult play() { return MediaControlResult.SUCCESS; }
        @Override public MediaControlResult setCurrentMediaItem(MediaResource item) { return MediaControlResult.SUCCESS; }
        @Override public MediaControlResult setNextMediaItem(MediaResource item) { return MediaControlResult.SUCCESS; }
        @Override public MediaControlResult setPaused(boolean pause) { return MediaControlResult.SUCCESS; }
        @Override public MediaControlResult stop() { return MediaControlResult.SUCCESS; }
    }

    private static class Recorder implements LocalRendererListener {
        /**
         * Entries keep callback order, so the assertions also check that onStateChanged comes
         * before the specific change callbacks.
         */
        final List<String> events = new ArrayList<String>();

        @Override public void onStateChanged(LocalRenderer r, LocalRendererState o, LocalRendererState n) { events.add("state"); }
        @Override public void onStatusChanged(LocalRenderer r, RendererStatus o, RendererStatus n) { events.add("status " + o + "->" + n); }
        @Override public void onVolumeChanged(LocalRenderer r, int o, int n) { events.add("volume " + o + "->" + n); }
        /**
         * The remaining callbacks record nothing, since publish never changes those fields.
         */
        @Override public void onMuteChanged(LocalRenderer r, boolean o, boolean n) {}
        @Override public void onLoudnessChanged(LocalRenderer r, boolean o, boolean n) {}
        @Override public void onBrightnessChanged(LocalRenderer r, int o, int n) {}
        @Override public void onContrastChanged(LocalRenderer r, int o, int n) {}
        @Override public void onCurrentItemChanged(LocalRenderer r, MediaResource o, MediaResource n) {}
        @Override public void onNextItemChanged(LocalRenderer r, MediaResource o, MediaResource n) {}
        @Override public void onAvailableActionsChanged(LocalRenderer r, Set<RendererAction> o, Set<RendererAction> n) {}
        @Override public void onDurationChanged(LocalRenderer r, long o, long n) {}
        @Override public void onContentLengthChanged(LocalRenderer r, long o, long n) {}
        @Override public void onParentalRatingChanged(LocalRenderer r, int o, int n) {}
        @Override public void onBufferingChanged(LocalRenderer r, int o, int n) {}
        @Override public void onErrorStateChanged(LocalRenderer r, RendererErrorStatus error) {}
    }

    @Test
    public void listenersHearEachChangeOnce() {
        PublishingRenderer renderer = new PublishingRenderer();
        Recorder first = new Recorder();
        renderer.addRendererListener(first);
        // Added while the renderer still has its initial state, the listener gets no replay.
        assertTrue(first.events.isEmpty());

        // STOPPED to PLAYING with the volume unchanged at 0 gives a "state" entry and a status
        // entry, with no volume entry.
        renderer.publish(RendererStatus.PLAYING, 0);
        assertEquals(Arrays.asList("state", "status STOPPED->PLAYING"), first.events);

        first.events.clear();
        // Publishing the same values again fires no callbacks, not even onStateChanged.
        renderer.publish(RendererStatus.PLAYING, 0);
        assertTrue(first.events.isEmpty());

        // Only the volume differs this time, 0 to 40, so no status entry appears.
        renderer.publish(RendererStatus.PLAYING, 40);
        assertEquals(Arrays.asList("state", "volume 0->40"), first.events);

        Recorder late = new Recorder();
        // The late listener hears the current state as changes from the initial one,
        // STOPPED->PLAYING and 0->40, in the same state, status, volume order.
        renderer.addRendererListener(late);
        assertEquals(Arrays.asList("state", "status STOPPED->PLAYING", "volume 0->40"), late.events);

        late.events.clear();
        renderer.removeRendererListener(late);
        // The removed listener hears nothing. The first listener still gets PLAYING->STOPPED, with
        // the volume kept at 40 and so not reported.
        renderer.publish(RendererStatus.STOPPED, 40);
        assertTrue(late.events.isEmpty());
        assertEquals("status PLAYING->STOPPED", first.events.get(first.events.size() - 1));
    }
}
