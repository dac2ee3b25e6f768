/*
 * Records microphone audio to one AMR-NB file, SendVoice.amr, in a TestRecord folder under the
 * app's files directory, replacing the previous take. Calls must run prepareRecorder,
 * startRecording and stopRecording in that order, and each take needs prepareRecorder again
 * because stopping releases the MediaRecorder. The recording flag makes repeated start or stop
 * calls do nothing and makes getAmplitude return 0 outside a recording.
 */
package app.device;

import android.media.MediaRecorder;

import com.fw.gps.util.Application;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
    private MediaRecorder recorder;
    private String recordDir = Application.getInstance().getContext().getFilesDir().getAbsolutePath() + "/TestRecord";
    private String fileName;
    private boolean recording = false;

    public void deleteFile(){
            File file = new File(recordDir+"/"+fileName+".amr");
            if(file.exists()) {
                file.delete();
            }
    }

    public double getAmplitude(){
        if(!recording){
            return 0.0;
        }
        try {
            // getMaxAmplitude reports the peak since the previous call, so polling it gives one
            // level per interval.
            return recorder.getMaxAmplitude();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return 0.0;
    }

    public String getFileName(){
        return fileName+".amr";
    }

    public void prepareRecorder(){
        File file = new File(recordDir);
        if(!file.exists()) {
            file.mkdir();
        }
        fileName = "SendVoice";
        deleteFile();
        recorder = new MediaRecorder();
        recorder.setOutputFile(recordDir+"/"+fileName+".amr");
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    }

    public void startRecording(){
        if(recording) return;
        try {
            recorder.prepare();
            recorder.start();
            // Set only after start succeeds; if prepare or start throws, the recorder is released
            // and prepareRecorder is needed before retrying.
            recording = true;
        }  catch (IllegalStateException e) {
            e.printStackTrace();
            recorder.release();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
        }
    }

    public void stopRecording(){
        if(!recording) return;
        // Cleared before stop so the state is idle even if stop throws; finally releases the
        // recorder in every case.
        recording = false;
        try {
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            recorder.release();
        }
    }
}
