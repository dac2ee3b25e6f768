package app.device;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import anim.ViewFader;
import o.k_2;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInImageListener extends k_2 {

    /**
     * Static, so every listener instance shares one record of URLs that have already faded in,
     * kept for the life of the process.
     */
    static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<>());

    @Override
    public void b(String s, View view, Bitmap bitmap) {

        if (bitmap == null)
            return;
        ImageView imageView = (ImageView) view;
        // Fade in only the first time an image is shown
        if (!loadedUrls.contains(s)) {
            ViewFader.fadeIn(imageView, 500);
            loadedUrls.add(s);
        }
    }
}
