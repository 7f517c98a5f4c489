/*
 * Stand-in for GreenDroid's AsyncImageView (GreenDroid is served by no registry): an ImageView
 * whose setUrl loads that URL's image off the main thread, shows it and tells its listener.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncImageView extends ImageView {

	public interface OnImageViewLoadListener {
		void onLoadingStarted(AsyncImageView imageView);

		void onLoadingEnded(AsyncImageView imageView, Bitmap image);

		void onLoadingFailed(AsyncImageView imageView, Throwable throwable);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnImageViewLoadListener listener;
	private String url;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnImageViewLoadListener(OnImageViewLoadListener listener) {
		this.listener = listener;
	}

	public void setUrl(final String url) {
		this.url = url;
		if (url == null) {
			return;
		}
		if (listener != null) {
			listener.onLoadingStarted(this);
		}
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Throwable error = null;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(10000);
					con.setReadTimeout(10000);
					InputStream in = con.getInputStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					if (bitmap == null) {
						error = new IOException("not an image: " + url);
					}
				} catch (Exception e) {
					error = e;
				}
				final Bitmap image = bitmap;
				final Throwable failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!url.equals(AsyncImageView.this.url)) {
							return;
						}
						if (image != null) {
							setImageBitmap(image);
							if (listener != null) {
								listener.onLoadingEnded(AsyncImageView.this, image);
							}
						} else if (listener != null) {
							listener.onLoadingFailed(AsyncImageView.this, failure);
						}
					}
				});
			}
		}.start();
	}
}
