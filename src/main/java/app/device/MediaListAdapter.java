/*
 * Adapter for a conversation-style list of voice and image items, choosing one of four row layouts
 * per item. Tapping a voice row downloads the recording on a worker thread and passes its file
 * name through playHandler, where one shared MediaPlayer plays or stops it. Image rows load
 * through ImageLoader, open ImageShow on tap, and offer delete-one or delete-all on long press;
 * both send a DelVoiceImg request and change the list only when the server answers "1". Edit mode
 * shows checkboxes whose state goes into each item's checked flag, read by getSelectedIds and
 * deleteSelected.
 */
package app.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import model.VoiceItem;
import com.fw.gps.util.Application;
import com.fw.gps.util.FileDownloader;
import com.fw.niuyang.okt.R;
import com.fw.niuyang.okt.activity.ImageShow;
import com.nostra13.universalimageloader.core.ImageLoader;

import device.ApiRequest;

import java.util.HashMap;
import java.util.List;

public class MediaListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<VoiceItem> items;
    private boolean editMode;
    /**
     * One player for the whole adapter, so starting any recording stops whatever was playing.
     */
    private MediaPlayer player = new MediaPlayer();
    ViewHolder viewHolder = null;
    /**
     * The options dialog opened last; showOptionsDialog cancels it before opening another, so at
     * most one is left open.
     */
    OptionsDialog dialog;
    /**
     * Full path of the recording now playing, empty when none; playRecording compares against it
     * to turn a second tap into a stop.
     */
    String playingPath = "";


    public MediaListAdapter(Context context, List<VoiceItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Sent items are type 0 and received items type 1, matching the count of 2 returned below.
        return items.get(position).isSent()? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final VoiceItem voice = items.get(position);
        final boolean isSent = voice.isSent();
        // A new view is inflated on each call and convertView is not reused, so the layout always
        // matches the item's status and direction.
        View view;
        // Status "1" marks a voice message, anything else an image
        if(voice.getStatus().equals("1")) {
            if (!isSent){
                view = inflater.inflate(R.layout.voice_received_item, null);
            }else{
                view = inflater.inflate(R.layout.voice_sent_item, null);
            }
        }else{
            if(!isSent) {
                view = inflater.inflate(R.layout.image_received_item, null);
            }else{
                view = inflater.inflate(R.layout.image_sent_item, null);
            }
        }


        viewHolder = new ViewHolder();
        viewHolder.title = (TextView) view.findViewById(R.id.CommandTitle);
        viewHolder.checkBox = (CheckBox) view.findViewById(R.id.MediaSelectBox);
        viewHolder.icon = (ImageView) view.findViewById(R.id.CommandIcon);
        viewHolder.detail = (TextView) view.findViewById(R.id.CommandDetail);
        viewHolder.sent = isSent;
        viewHolder.title.setText(voice.getTitle());

        if(editMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        }else{
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        // The checked state is restored before the listener is attached, so setting it here writes
        // nothing back to the item.
        viewHolder.checkBox.setChecked(voice.checked);
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored in the item itself so the choice survives row rebuilds, such as those
                // triggered by setEditMode.
                voice.checked = isChecked;
            }
        });
        if(voice.getStatus().equals("1")) {
            if(!isSent) {
                viewHolder.icon.setImageResource(2131099863);
            }else{
                viewHolder.icon.setImageResource(2131099862);
            }

            viewHolder.detail.setText(voice.getDetail());
            viewHolder.icon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Download the recording off the UI thread, then play it via the handler
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            // The file name is the part after the last slash; a path like
                            // files/v/12.amr yields 12.amr.
                            String[] pathParts = voice.getPath().split("/");
                            String filename = pathParts[pathParts.length-1];
                            // playHandler looks for the file at the files directory plus
                            // /TestRecord/ plus this name, so this folder argument and that path
                            // must change together.
                            int requestState = FileDownloader.downloadFile(voice.getPath(), "TestRecord/", filename);
                            // -1 reports a failed download; the handler then skips playback.
                            if(requestState== -1) {
                                message.what = requestState;
                            }else{
                                // On success the message carries the item id, which
                                // Integer.valueOf requires to be numeric, and the file name in its
                                // data bundle.
                                message.what = Integer.valueOf(voice.getId());
                                Bundle data = new Bundle();
                                data.putString("name", filename);
                                message.setData(data);
                            }
                            // Posts to playHandler so the MediaPlayer is driven from the handler's
                            // thread rather than this worker.
                            playHandler.sendMessage(message);
                        }
                    }).start();
                }
            });

        }else{
            ImageLoader.getInstance()
                    .displayImage(items.get(position).getPath(), viewHolder.icon, new FadeInImageListener());
            viewHolder.icon.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ImageShow.class);
                    intent.putExtra("url", items.get(position).getPath());
                    context.startActivity(intent);
                }

            });
            viewHolder.icon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showOptionsDialog(position);
                    // The long press is consumed, so the tap handler does not fire on release.
                    return true;
                }
            });
        }
        return view;
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the adapter, which therefore needs one, normally the UI thread.
     */
    private Handler playHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if(msg.what != -1) {
                // Rebuilds the path from the file name in the message; the item id in msg.what is
                // only checked against -1.
                playRecording(Application.getInstance().getContext().getFilesDir().getAbsolutePath() + "/TestRecord/" + msg.getData().getString("name"));
            }
        }

    };

    private void showOptionsDialog(final int position) {
        // The item is captured now so the delete-one callback removes this exact object, even if
        // positions shift before the server replies.
        final VoiceItem item = items.get(position);
        Dialog previous = dialog;
        if(previous != null) {
            previous.cancel();
        }
        dialog = new OptionsDialog(context,2131493315);
        dialog.show();
        dialog.deleteOneButton.setText(2131493087);
        dialog.deleteAllButton.setText(2131493088);
        dialog.cancelButton.setText(2131492990);
        dialog.deleteOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The options dialog closes first, leaving only the confirmation dialog on screen.
                dialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(2131493079);
                builder.setTitle(2131493230);
                builder.setPositiveButton(2131493046, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApiRequest request = new ApiRequest(context,0, true, "DelVoiceImg",true);
                        HashMap<String,Object> params = new HashMap<String,Object>();
                        // Both keys are sent exactly as spelled here, and the device id comes from
                        // the stored selected device.
                        params.put("DevieID",AppSettings.getInstance(context).getSelectedDevice());
                        params.put("ImgID",item.getId());
                        request.setResponseListener(new ApiRequest.ResponseListener() {
                            @Override
                            public void onResponse(String tag, int statusCode, String data) {
                                // Only the body "1" counts as success; any other body shows the
                                // failure toast and leaves the list unchanged.
                                if (data.equals("1")) {
                                    // Removes the item the long press opened the dialog for.
                                    items.remove(item);
                                    notifyDataSetChanged();
                                    Toast.makeText(context, 2131493082, 3000).show();
                                } else {
                                    Toast.makeText(context, 2131493078, 3000).show();
                                }
                            }
                        });
                        request.execute(params);                }});
                builder.setNegativeButton(2131492990, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        dialog.deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(2131493076);
                builder.setTitle(2131493230);
                builder.setPositiveButton(2131493046, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApiRequest request = new ApiRequest(context,0, true, "DelVoiceImg",true);
                        HashMap<String,Object> params = new HashMap<String,Object>();
                        params.put("DevieID",AppSettings.getInstance(context).getSelectedDevice());
                        // ImgID 0 deletes all images of the device
                        params.put("ImgID",0);
                        request.setResponseListener(new ApiRequest.ResponseListener() {
                            @Override
                            public void onResponse(String tag, int statusCode, String data) {
                                if (data.equals("1")) {
                                    // On success only items whose status is not "1" are removed,
                                    // so voice items stay; i-- re-checks the slot the removal
                                    // shifted into. Example: [image, image, voice] loses index 0
                                    // twice, then keeps the voice at index 0.
                                    for(int i=0;i<items.size();i++) {
                                        if (!items.get(i).getStatus().equals("1"))
                                        {
                                            items.remove(i);
                                            i--;
                                        }
                                    }

                                    notifyDataSetChanged();
                                    Toast.makeText(context, 2131493082, 3000).show();
                                } else {
                                    Toast.makeText(context, 2131493078, 3000).show();
                                }
                            }
                        });
                        request.execute(params);
                    }});
                builder.setNegativeButton(2131492990,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();

            }
        });
    }




    private void playRecording(String filePath) {
        try {
            // Any playback is stopped first, whether this tap starts a new file or stops the
            // current one.
            if (player.isPlaying()) {
                player.stop();
            }
            // Tapping the recording that is playing stops it
            if(playingPath.equals(filePath)) {
                playingPath = "";
            }else {
                // reset returns the player to its idle state so a new data source can be set;
                // prepare loads the file synchronously before start.
                player.reset();
                player.setDataSource(filePath);
                player.prepare();
                player.start();
                // Clearing playingPath on completion lets the next tap on the same recording play
                // it again rather than be taken as a stop.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        playingPath = "";
                    }
                });
                playingPath = filePath;
            }

        } catch (Exception ex) {
            // Errors such as a missing file are printed and otherwise ignored, so the tap simply
            // produces no sound.
            ex.printStackTrace();

        }
    }

    /**
     * Stops without resetting the player; playRecording resets it before the next file.
     */
    public void stopPlayback(){
        if (player.isPlaying()) {
            player.stop();
        }
    }

    /**
     * Joins the ids of checked items with commas in list order, returning an empty string when
     * none is checked; for example checked ids 4 and 9 give "4,9".
     */
    public String getSelectedIds() {
        String selectedIds = "";
        for (int i=0;i<items.size();i++) {
            if(items.get(i).checked) {
                if(selectedIds.length() == 0) {
                    selectedIds = items.get(i).getId();
                } else {
                    selectedIds = selectedIds + "," + items.get(i).getId();
                }
            }
        }
        return selectedIds;
    }


    /**
     * Removes checked items from the local list only, with no server request; i-- re-checks the
     * slot each removal shifted into.
     */
    public void deleteSelected(){
            for (int i=0;i<items.size(); i++){
                if(items.get(i).checked) {
                    items.remove(i);
                    i--;
                }
            }
            notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Notifying rebuilds every visible row, which is how the checkboxes appear or disappear.
        this.notifyDataSetChanged();
    }

    static class ViewHolder {
        public TextView title;
        public ImageView icon;
        public TextView detail;
        public CheckBox checkBox;
        public boolean sent;
    }
}
