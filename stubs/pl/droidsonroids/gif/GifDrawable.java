// Stand-in for the android-gif-drawable library (native code that cannot load here): shows the GIF's first frame.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {
	private boolean playing;

	public GifDrawable(byte[] bytes) throws IOException {
		super((Resources) null, decodeFirstFrame(bytes));
	}

	private static Bitmap decodeFirstFrame(byte[] bytes) throws IOException {
		Bitmap bitmap = null;
		if (bytes != null) {
			// BitmapFactory also decodes PNG or JPEG, which the library rejects as not a GIF.
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		if (bitmap == null) {
			throw new IOException("not an image");
		}
		return bitmap;
	}

	public void start() {
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void recycle() {
		playing = false;
		getBitmap().recycle();
	}

	@Override
	public void draw(Canvas canvas) {
		// A recycled drawable draws nothing.
		if (!getBitmap().isRecycled()) {
			super.draw(canvas);
		}
	}
}
