/*
 * Shows one image loaded by Universal Image Loader from the "url" extra, with a fade-in listener,
 * on a screen without a title bar; tapping either the back control or the image closes it.
 */
package com.fw.niuyang.okt.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import app.device.FadeInImageListener;

public class ImageShow extends Activity {
	private ImageView imageView;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2131296331);
		this.findViewById(2131165331).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ImageShow.this.finish();
					}
				});

		imageView = (ImageView) this.findViewById(2131165538);

		// Universal Image Loader's singleton must already be configured with init before this
		// call, as displayImage throws otherwise.
		ImageLoader.getInstance().displayImage(
				getIntent().getStringExtra("url"),
				imageView, new FadeInImageListener());

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageShow.this.finish();
			}
		});
	}
}
