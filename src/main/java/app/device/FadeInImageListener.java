/*
 * Fades a newly loaded bitmap in over 500 ms the first time its URI completes in this process, and
 * skips the fade on later completions. The URI list is static and synchronized, so every listener
 * instance shares it.
 */
package app.device;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInImageListener extends SimpleImageLoadingListener {

    static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

        // With no bitmap nothing is recorded, so a later successful load of that URI still fades.
        if (bitmap == null)
            return;
        ImageView imageView = (ImageView) view;
        // Fade in only the first time an image is shown
        if (!loadedUrls.contains(imageUri)) {
            FadeInBitmapDisplayer.animate(imageView, 500);
            loadedUrls.add(imageUri);
        }
    }
}
