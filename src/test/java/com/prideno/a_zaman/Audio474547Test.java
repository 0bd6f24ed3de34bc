package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Audio474547 opened from the start screen, bound to the real AudioService and AudioCacheService,
 * whose started services are delivered as the system would deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio474547Test {
    private static final String FOLDER = "Audio474547/playlist_904551_794654_474547";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindings = new ArrayList<>();
    private AudioService audio;
    private Audio474547 screen;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Asset tracks reach MediaPlayer and MediaMetadataRetriever as file descriptors: keyed by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"tone_1.wav", "tone_2.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
            afd.close();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        audio = (AudioService) service(AudioService.class.getName());
        bindable(new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class), audio);
        bindable(new Intent(app, AudioCacheService.class), service(AudioCacheService.class.getName()));

        // A new user taps this screen's title on the start screen.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        int index = Arrays.asList(app.getResources().getStringArray(R.array.start_screen_classes))
                .indexOf(Audio474547.class.getName());
        assertEquals(app.getString(R.string.Audio474547_activity_title), start.getListAdapter().getItem(index));
        shadowOf(start.getListView()).performItemClick(index);
        screen = Robolectric.buildActivity(Audio474547.class, shadowOf(start).getNextStartedActivity()).setup().get();
        deliver();
    }

    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    private void bindable(Intent intent, Service service) {
        bindings.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Hands every started service its intent (Robolectric lists bindings too) and runs the main looper's work. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindings.stream().anyMatch(next::filterEquals))
                continue;
            service(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers until done holds, for work that runs off the main thread. */
    private void deliverUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            deliver();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int index) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksAndATapPlaysOneAsTheControlsFollow() {
        assertEquals("Playlist 474547", screen.getTitle().toString());
        assertEquals("Low tone", text(row(0), R.id.row_title));
        assertEquals("High tone", text(row(1), R.id.row_title));
        assertEquals(app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));

        row(1).performClick();
        deliver();

        assertTrue(audio.isPlaying());
        assertEquals("High tone", audio.getCurrentItem().title);
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(row(1), R.id.row_state));
    }
}
