/*
 * Loads the selected device's message list through GetVoiceImgList into a list adapter, and loads
 * it again after each voice is sent. The record button toggles the recorder: the first tap
 * prepares and starts it, the second stops it and uploads the file as Base64 text through
 * SendVoice. Both calls share onResponse, which tells them apart by request code. onDestroy stops
 * any playback and any recording still running.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.fw.niuyang.okt.R;

import app.device.AppSettings;
import app.device.MediaListAdapter;
import app.device.VoiceRecorder;
import device.ApiRequest;
import model.VoiceItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice and picture messages of the selected device (model 168). Tapping the record button starts
 * a recording; tapping it again stops it and sends it to the device.
 */
public class VoiceComm extends Activity implements ApiRequest.ResponseListener {
	/**
	 * Request codes that route each reply in onResponse.
	 */
	private static final int IDGetList = 0;
	private static final int IDSendVoice = 1;

	/**
	 * Shared with the adapter. onResponse changes it in place and then notifies the adapter, so
	 * the field must keep pointing at this same list object.
	 */
	private List<VoiceItem> items = new ArrayList<VoiceItem>();
	private MediaListAdapter adapter;
	private VoiceRecorder recorder;
	private Button recordButton;
	/**
	 * Flipped after each tap, so it follows what the button last asked the recorder to do.
	 */
	private boolean recording;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voice_comm);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new MediaListAdapter(this, items);
		((ListView) findViewById(R.id.voice_list)).setAdapter(adapter);

		recorder = new VoiceRecorder();
		recordButton = (Button) findViewById(R.id.voice_record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!recording) {
					recorder.prepareRecorder();
					recorder.startRecording();
					recordButton.setText(R.string.voice_recording);
				} else {
					recorder.stopRecording();
					recordButton.setText(R.string.voice_record);
					// The upload follows the stop, so the read sees the file as the stopped
					// recording left it.
					sendVoice();
				}
				recording = !recording;
			}
		});

		loadList();
	}

	private void loadList() {
		ApiRequest apiRequest = new ApiRequest(this, IDGetList, true, "GetVoiceImgList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
		apiRequest.setResponseListener(this);
		apiRequest.execute(params);
	}

	private void sendVoice() {
		// The file is found by the recorder's current file name under TestRecord in the app's
		// files directory.
		File file = new File(getFilesDir(), "TestRecord/" + recorder.getFileName());
		// Sized to the whole file, because the recording goes out in a single form field.
		byte[] voice = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			// read may return fewer bytes than asked for; the loop keeps reading at offset n until
			// the array is full or the stream ends.
			for (int n = 0, r; n < voice.length && (r = in.read(voice, n, voice.length - n)) > 0; n += r) {
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		ApiRequest apiRequest = new ApiRequest(this, IDSendVoice, true, "SendVoice");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(this).getSelectedDevice());
		// NO_WRAP keeps the Base64 text on one line, with no newlines inside the form value.
		params.put("Voice", Base64.encodeToString(voice, Base64.NO_WRAP));
		apiRequest.setResponseListener(this);
		apiRequest.execute(params);
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		if (requestCode == IDGetList) {
			// Cleared before parsing, so a failed or non-zero reply leaves the list empty rather
			// than showing old entries.
			items.clear();
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("state") == 0) {
					JSONArray arr = jsonObject.getJSONArray("arr");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject item = arr.getJSONObject(i);
						// Every field is required. A missing key throws and ends the loop, and the
						// items added before it are kept.
						items.add(new VoiceItem(item.getString("id"), item.getString("status"), item.getBoolean("isSent"),
								item.getString("title"), item.getString("detail"), item.getString("path")));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Notified even when parsing failed, so the view always shows what the list now holds.
			adapter.notifyDataSetChanged();
		} else if (requestCode == IDSendVoice) {
			// SendVoice's reply is compared as plain text: exactly "1" reloads the list, and
			// anything else, including "" from an unreachable server, shows the failure toast.
			if (result.equals("1")) {
				loadList();
			} else {
				Toast.makeText(this, R.string.voice_send_failed, 3000).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		adapter.stopPlayback();
		// Stops the recorder only if a recording is still running, since the second tap normally
		// does this.
		if (recording) {
			recorder.stopRecording();
		}
		super.onDestroy();
	}
}
