/*
 * Tests the voice and picture messages of device 104 against the stub server. It lists three media
 * items and plays the first voice message once it has been downloaded to app storage. It opens the
 * picture full screen, deletes it through the long-press options and a confirm dialog, and then
 * records and sends a voice message. The shadow MediaPlayer and a file written by the test take
 * the place of real audio.
 */
package com.fw.niuyang.okt.activity;

import static com.fw.niuyang.okt.activity.DeviceSettingsTest.device;
import static com.fw.niuyang.okt.activity.DeviceSettingsTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.fw.gps.util.Application;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import app.device.OptionsDialog;

/** JOBS 20: the voice and picture messages of a model 168 device. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommTest {

    private static View row(ListView list, int position) {
        // A freshly bound row for the position, built without a parent layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsPlaysShowsDeletesAndSendsMessages() throws Exception {
        LoginSteps.reset().setSelectedDevice(104);
        ((Application) RuntimeEnvironment.getApplication()).initServices(); // the user has agreed to the privacy terms
        VoiceComm screen = Robolectric.buildActivity(VoiceComm.class, new Intent()).setup().get();
        ListView list = screen.findViewById(R.id.voice_list);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);

        // play the first voice message: it is downloaded, then played
        String file = new File(screen.getFilesDir(), "TestRecord/1").getAbsolutePath();
        // ShadowMediaPlayer only prepares sources it has media info for. This entry gives the
        // download path a 4000 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(4000, 0));
        row(list, 0).findViewById(R.id.CommandIcon).performClick();
        // The adapter's private player is read by reflection to wait until it is playing.
        MediaPlayer player = ReflectionHelpers.getField(list.getAdapter(), "player");
        TestSupport.waitUntil(player::isPlaying);
        // The downloaded file holds exactly the bytes the stub server returned.
        assertEquals("#!AMR\n", new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"));

        // the picture opens full screen on a tap, and a long press deletes it
        View picture = row(list, 2).findViewById(R.id.CommandIcon);
        picture.performClick();
        // The tap starts ImageShow with the picture's media URL as an extra.
        Intent show = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageShow.class.getName(), show.getComponent().getClassName());
        assertEquals("http://api.example:8090/media/3", show.getStringExtra("url"));
        picture.performLongClick();
        ((OptionsDialog) ShadowDialog.getLatestDialog()).deleteOneButton.performClick();
        LoginSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(screen.getString(R.string.delete_succeeded));
        // The list and the server's media both drop from 3 to 2.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, device(104).getJSONArray("media").length());

        // record and send: the recorder's file stands in for the microphone
        screen.findViewById(R.id.voice_record).performClick();
        File take = new File(screen.getFilesDir(), "TestRecord/SendVoice.amr");
        // Written between the two record clicks, so the file exists when the second click stops
        // the recording and sends it.
        Files.write(take.toPath(), "#!AMR\nvoice".getBytes("UTF-8"));
        screen.findViewById(R.id.voice_record).performClick();
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
        // The server stores the sent bytes Base64-encoded without line breaks, as the third media
        // item.
        assertEquals(Base64.encodeToString("#!AMR\nvoice".getBytes("UTF-8"), Base64.NO_WRAP),
                device(104).getJSONArray("media").getJSONObject(2).getString("data"));
    }
}
