package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Audio476639's jobs, opened from the start screen, with its services run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio476639Test {
    private static final String FOLDER = "Audio476639/playlist_904551_794654_476639";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Track-info lookups and the cache sync run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"tone_1.wav", "tone_2.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            afd.close();
        }

        bind(new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class),
                AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private Service service(Class<?> type) {
        return services.computeIfAbsent(type,
                t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
    }

    private void bind(Intent intent, Class<?> type) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Hands each intent the app started to its service (binds only bind) and delivers what follows. */
    private void runServices() throws Exception {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();

            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;

            if (bindIntents.stream().anyMatch(intent::filterEquals))
                continue;

            Class<?> type = Class.forName(intent.getComponent().getClassName());

            if (service(type) instanceof IntentService) {
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service(type), intent);
            } else {
                service(type).onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Taps this screen's title on the start screen and opens what it starts. */
    private Audio476639 open() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.start_screen_titles))
                .indexOf(app.getString(R.string.Audio476639_activity_title));
        shadowOf(start.getListView()).performItemClick(row);
        Audio476639 screen = Robolectric.buildActivity(Audio476639.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        runServices();
        return screen;
    }

    private static ViewGroup rows(Audio476639 screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static List<String> rowTexts(Audio476639 screen, int id) {
        List<String> texts = new ArrayList<>();

        for (int i = 0; i < rows(screen).getChildCount(); i++)
            texts.add(((TextView) rows(screen).getChildAt(i).findViewById(id)).getText().toString());

        return texts;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void listShowsThePlaylist() throws Exception {
        Audio476639 screen = open();

        assertEquals("Playlist 476639", screen.getTitle().toString());
        assertEquals(List.of("Low tone", "High tone"), rowTexts(screen, R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        Audio476639 screen = open();
        rows(screen).getChildAt(1).performClick();
        runServices();

        assertEquals("High tone", text(screen.findViewById(R.id.track_title)));
        assertEquals(List.of("", "Playing"), rowTexts(screen, R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runServices();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(List.of("", "Paused"), rowTexts(screen, R.id.row_state));
    }

    @Test
    public void trackInfoFillsThroughItsHelpers() throws Exception {
        Audio476639 screen = open();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).getChildAt(0).createContextMenu(menu);
        // The row's first entry: track info
        screen.onContextItemSelected(menu.getItem(0));
        runServices();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Low tone", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Tones", text(dialog.findViewById(R.id.album_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A quarter second at 440 Hz", text(dialog.findViewById(R.id.description_text)));
    }
}
