package sollerix.lib.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import sollerix.lib.files.Storage;

/**
 * Plays an animated GIF file, fitted into the view, and reports the title of each frame as it
 * comes up (title i belongs to frame i). The frame times are read from the file itself.
 */
@SuppressWarnings("deprecation")
public class GifImageView extends View {

	public interface TitleChangeListener {
		void onTitleChanged(String title);
	}

	private static final int DEFAULT_DELAY = 100;

	private final RectF rect = new RectF();
	private Movie movie;
	// Shown when the platform cannot decode the animation: the first frame.
	private Bitmap still;
	private String[] titles = new String[0];
	// End of each frame in ms from the start of the loop.
	private int[] frameEnds = new int[0];
	private long startTime;
	private int frame = -1;
	private TitleChangeListener listener;

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			advance();
		}
	};

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTitleChangeListener(TitleChangeListener listener) {
		this.listener = listener;
	}

	public void showGif(String path, String[] titles) {
		removeCallbacks(ticker);
		this.titles = titles != null ? titles : new String[0];
		movie = null;
		still = null;
		frameEnds = new int[0];
		// A bare name, as the pages link it, is a downloaded file in the app's storage.
		File file = new File(path);
		byte[] data = readFile(file.isAbsolute() ? file : Storage.getFile(path));
		if (data != null) {
			frameEnds = readFrameEnds(data);
			movie = Movie.decodeByteArray(data, 0, data.length);
			if (movie == null) {
				still = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		startTime = SystemClock.uptimeMillis();
		frame = -1;
		advance();
	}

	private int loopTime() {
		return frameEnds.length == 0 ? 0 : frameEnds[frameEnds.length - 1];
	}

	/**
	 * Moves to the frame due now, reports its title and waits for the next frame's time.
	 */
	private void advance() {
		int loop = loopTime();
		if (loop > 0) {
			int time = (int) ((SystemClock.uptimeMillis() - startTime) % loop);
			int index = 0;
			while (index < frameEnds.length - 1 && frameEnds[index] <= time) {
				index++;
			}
			if (index != frame) {
				frame = index;
				if (listener != null && index < titles.length) {
					listener.onTitleChanged(titles[index]);
				}
			}
			if (frameEnds.length > 1) {
				postDelayed(ticker, frameEnds[index] - time);
			}
		} else if (listener != null && titles.length > 0) {
			listener.onTitleChanged(titles[0]);
		}
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(ticker);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = movie != null ? movie.width() : (still != null ? still.getWidth() : 0);
		int height = movie != null ? movie.height() : (still != null ? still.getHeight() : 0);
		if (width <= 0 || height <= 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float scale = Math.min((float) getWidth() / width, (float) getHeight() / height);
		float left = (getWidth() - width * scale) / 2;
		float top = (getHeight() - height * scale) / 2;
		if (movie != null) {
			int loop = loopTime();
			movie.setTime(loop > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % loop) : 0);
			canvas.save();
			canvas.translate(left, top);
			canvas.scale(scale, scale);
			movie.draw(canvas, 0, 0);
			canvas.restore();
		} else {
			rect.set(left, top, left + width * scale, top + height * scale);
			canvas.drawBitmap(still, null, rect, null);
		}
	}

	private static byte[] readFile(File file) {
		if (file.length() <= 0) {
			return null;
		}
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = stream.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return data;
		} catch (IOException e) {
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Walks the GIF blocks and sums the frame delays of the graphic control extensions (in 1/100
	 * s; 0 counts as 100 ms, as browsers show it).
	 */
	static int[] readFrameEnds(byte[] d) {
		ArrayList<Integer> ends = new ArrayList<Integer>();
		if (d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F') {
			return new int[0];
		}
		int p = 13;
		if ((d[10] & 0x80) != 0) {
			p += 3 * (1 << ((d[10] & 7) + 1));
		}
		int delay = 0;
		int total = 0;
		try {
			while (p < d.length) {
				int block = d[p++] & 0xff;
				if (block == 0x21) {
					int label = d[p++] & 0xff;
					if (label == 0xF9) {
						delay = ((d[p + 2] & 0xff) | (d[p + 3] & 0xff) << 8) * 10;
					}
					p = skipSubBlocks(d, p);
				} else if (block == 0x2C) {
					int flags = d[p + 8] & 0xff;
					p += 9;
					if ((flags & 0x80) != 0) {
						p += 3 * (1 << ((flags & 7) + 1));
					}
					p = skipSubBlocks(d, p + 1);
					total += delay > 0 ? delay : DEFAULT_DELAY;
					ends.add(total);
					delay = 0;
				} else {
					break;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// A cut file keeps the frames read so far.
		}
		int[] result = new int[ends.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ends.get(i);
		}
		return result;
	}

	private static int skipSubBlocks(byte[] d, int p) {
		while (true) {
			int n = d[p++] & 0xff;
			if (n == 0) {
				return p;
			}
			p += n;
		}
	}
}
