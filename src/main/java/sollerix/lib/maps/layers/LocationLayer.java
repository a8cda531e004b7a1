/*
 * Draws a bitmap marker at a tracked point, clamped to the screen edge when the point lies outside
 * the view. setLocation either stores the projected point and enables the layer or, for a null
 * location, disables it; enabling and disabling switch the renderer's updating flag. The
 * renderer's a(GLViewport) builds the shader and bitmap bucket after each bitmap change, converts
 * the layer point into a clamped pixel point kept in its own position field and sets onScreen;
 * b(GLViewport) draws the buckets only while onScreen is true. d_ clears c_3, so the other methods
 * check it for null.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.tracking.TrackPoint;

import android.opengl.GLES20;
import android.os.SystemClock;

import org.oscim.core.MercatorProjection;
import org.oscim.renderer.GLMatrix;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.BitmapBucket;
import org.oscim.renderer.bucket.LineBucket;
import org.oscim.renderer.bucket.LineTexBucket;
import org.oscim.renderer.bucket.PolygonBucket;
import org.oscim.renderer.bucket.TextureBucket;
import org.oscim.utils.c_2;

public class LocationLayer extends org.oscim.layers.d
{
	private boolean bitmapDirty;
	private boolean initialized;

	private org.oscim.backend.canvas.a bitmap;
	private int bitmapHeight;
	private int bitmapWidth;
	private final org.oscim.core.f position = new org.oscim.core.f();

	protected boolean enabled = true;

	public LocationLayer(ActivityMap parent, org.oscim.backend.canvas.a bitmap)
	{
		super(parent.getMap());
		c_3 = new LocationRenderer(parent.getMap());
		setBitmap(bitmap);
	}

	private synchronized void setBitmap(org.oscim.backend.canvas.a bmp)
	{
		setBitmapScaled(bmp, 6);
	}

	/**
	 * Integer division: a 100×64 bitmap gives 16×10; a null bitmap leaves the previous one and
	 * initialized unchanged.
	 */
	private synchronized void setBitmapScaled(org.oscim.backend.canvas.a bmp, int scale)
	{
		if (bmp != null)
		{
			bitmapWidth = bmp.b() / scale;
			bitmapHeight = bmp.c() / scale;
			bitmap = bmp;
			initialized = false;
		}
	}

	public void setPosition(double latitude, double longitude, double accuracy)
	{
		position.a = MercatorProjection.c(longitude);
		position.b = MercatorProjection.a(latitude);
		// After d_ the renderer is gone, so a late update still stores the point but starts
		// nothing.
		if (c_3 != null)
		{
			((LocationRenderer)c_3).setUpdating(true);
		}
	}

	public void setLocation(TrackPoint location)
	{
		// A missing location hides the marker through a(false), which also stops updating; the
		// last stored position remains.
		if (location == null)
		{
			a(false);
		}
		else
		{
			setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
			a(true);
		}
	}

	// override

	@Override
	public void a(boolean enabled)
	{
		// Returns early when the flag already matches g(), so updating is touched only on a real
		// change.
		if (enabled == g())
		{
			return;
		}

		super.a(enabled);

		if (!enabled && c_3 != null)
		{
			((LocationRenderer)c_3).setUpdating(false);
		}
	}

	@Override
	public void d_()
	{
		// Updating is cleared before c_3 is dropped, so the renderer's runnable stops passing
		// itself on.
		super.d_();
		if (c_3 != null)
		{
			((LocationRenderer)c_3).setUpdating(false);
		}
		c_3 = null;
	}

	public class LocationRenderer extends org.oscim.renderer.g
	{
		public final org.oscim.renderer.bucket.g buckets = new org.oscim.renderer.bucket.g();
		private boolean onScreen;
		private final org.oscim.core.b bounds = new org.oscim.core.b();
		private final org.oscim.core.f pixelPosition = new org.oscim.core.f();
		private final org.oscim.core.f position = new org.oscim.core.f();
		private int program;
		private int uMvpLocation;
		private boolean updating;

		public LocationRenderer(org.oscim.map.b map)
		{
		}

		/**
		 * Acts only when the flag changes; the runnable created on switching it on passes itself
		 * to b_3.a with a delay of at most 50 and calls b_3.c() only while updating stays true.
		 */
		private void setUpdating(boolean update)
		{
			if (updating != update)
			{
				updating = update;
				if (update)
				{
					Runnable r = new Runnable()
					{
						private long lastTime;

						@Override
						public void run()
						{
							if (updating)
							{
								long diff = SystemClock.elapsedRealtime() - lastTime;

								LocationLayer.this.b_3.a(this, Math.min(50, diff));
								LocationLayer.this.b_3.c();
							}
						}
					};
					LocationLayer.this.b_3.a(r, 50);
				}
			}
		}

		private boolean initShader()
		{
			String vertexShaderSource = "precision mediump float;" + "uniform mat4 u_mvp;" + "uniform float u_phase;" + "uniform float u_scale;" + "attribute vec2 a_pos;" + "varying vec2 v_tex;" + "void main() {" + "  gl_Position = u_mvp * vec4(a_pos * u_scale * u_phase, 0.0, 1.0);" + "  v_tex = a_pos;" + "}";

			String fragmentShaderSource = "precision mediump float;" + "varying vec2 v_tex;" + "uniform float u_scale;" + "uniform float u_phase;" + "uniform vec2 u_dir;" + "void main() {" + "  float len = 1.0 - length(v_tex);" + "  if (u_dir.x == 0.0 && u_dir.y == 0.0){" + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * len;" + "  } else {" + "  float a = smoothstep(0.0, 2.0 / u_scale, len);" + "  float b = 0.5 * smoothstep(4.0 / u_scale, 5.0 / u_scale, len);" + "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));" +
							"  vec2 dir = normalize(v_tex);" + "  float d = 1.0 - dot(dir, u_dir); " + "  d = clamp(step(0.5, d), 0.4, 0.7);" + "  a = d * (a - (b + c)) + c;" + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * a;}}";

			int shader = org.oscim.renderer.c.c(vertexShaderSource, fragmentShaderSource);
			// On failure program keeps its previous value.
			if (shader == 0)
			{
				return false;
			}

			program = shader;
			uMvpLocation = GLES20.glGetUniformLocation(shader, "u_mvp");

			return true;
		}

		protected synchronized void uploadBitmap()
		{
			if (bitmap != null)
			{
				synchronized (bitmap)
				{
					a(buckets.a(true));
				}
			}
		}

		/**
		 * Places the bitmap at the renderer's clamped position relative to viewport.E, shifted
		 * back by 4×bitmapWidth and 4×bitmapHeight; alpha selects viewport.a rather than
		 * viewport.B.
		 */
		protected void applyMatrix(GLMatrix mat, GLViewport viewport, boolean alpha, float scale)
		{
			double x = position.a - viewport.E.a;
			double y = position.b - viewport.E.b;
			double scaleMercatorPixel = org.oscim.core.j.a * viewport.E.c;
			x *= scaleMercatorPixel;
			y *= scaleMercatorPixel;
			float scaleX = 4 * bitmapWidth;
			float scaleY = 4 * bitmapHeight;
			viewport.D.c((float)(x - scaleX), (float)(y - scaleY), 1.0f);
			viewport.D.c(alpha ? viewport.a : viewport.B);
			viewport.D.a(uMvpLocation);
		}

		// override

		@Override
		public void a(GLViewport v)
		{
			// Runs after each setBitmapScaled: compiles the shader, calls buckets.c(), adds a
			// bucket for the current bitmap and marks it for upload below.
			if (!initialized)
			{
				initialized = true;

				initShader();
				buckets.c();

				if (bitmap != null)
				{
					BitmapBucket b = new BitmapBucket(true);
					b.a(bitmap, bitmapWidth, bitmapHeight);
					buckets.a(b);
					bitmapDirty = true;
				}
			}

			if (bitmapDirty)
			{
				bitmapDirty = false;
				uploadBitmap();
			}

			if (!LocationLayer.this.g())
			{
				a(false);
			}
			else
			{
				a(true);
				int width = LocationLayer.this.b_3.a();
				int height = LocationLayer.this.b_3.b();

				v.a(bounds, 0);

				double x = LocationLayer.this.position.a;
				double y = LocationLayer.this.position.b;

				if (!bounds.a(LocationLayer.this.position))
				{
					x = c_2.a(x, bounds.a, bounds.b);
					y = c_2.a(y, bounds.c, bounds.d);
				}

				v.b(x, y, pixelPosition);

				// width / 2 is integer division: a width of 1081 adds 540.
				double px = pixelPosition.a + width / 2;
				double py = pixelPosition.b + height / 2;

				int onScreenAxes = 0;

				// With width 1080, px 1079.5 truncates to 1079, is not below 1079, becomes 1080
				// and is not counted; px 0.9 truncates to 0 and becomes 0.
				if ((int)px >= width - 1)
				{ // clamp to right border
					px = width;
				}
				else if ((int)px <= 0)
				{ // clamp to left
					px = 0;
				}
				else
				{ // on screen
					onScreenAxes = 1;
				}
				if ((int)py >= height - 1)
				{
					// clamp to height
					py = height;
				}
				else if ((int)py <= 0)
				{
					// clamp to zero
					py = 0;
				}
				else
				{
					// on screen
					onScreenAxes++;
				}

				// Both axes must lie strictly inside the edges for b(GLViewport) to draw.
				onScreen = (onScreenAxes == 2);

				// store the clamped point as the drawing position
				v.a(px, py, position);
			}
		}

		protected void applyViewMatrix(GLViewport viewport, boolean alpha)
		{
			applyViewMatrixScaled(viewport, alpha, org.oscim.renderer.h.b);
		}

		protected void applyViewMatrixScaled(GLViewport viewport, boolean alpha, float textureScale)
		{
			applyMatrix(viewport.D, viewport, alpha, textureScale);
		}

		@Override
		public void b(GLViewport v)
		{
			if (!onScreen)
			{
				return;
			}

			// This local shadows the renderer's position field and only supplies c for the bucket
			// scale below.
			org.oscim.core.e position = LocationLayer.this.b_3.h();

			org.oscim.renderer.d.a(program);
			org.oscim.renderer.d.a(true);
			org.oscim.renderer.d.a(false, false);

			applyViewMatrix(v, true);

			// Example: a v.E.c of 8 over a c of 4 draws line and texture buckets at scale 2.
			float scale = (float)(v.E.c / position.c);

			org.oscim.renderer.bucket.f l = buckets.b();

			boolean curved = true;

			// Each case replaces l with its renderer's return value and the loop ends on null;
			// types without a case, such as 4, advance through l.s.
			while (l != null)
			{
				buckets.e();

				// type 6 buckets are textures, drawn with the other matrix
				if (!curved && l.type != 6)
				{
					applyViewMatrix(v, true);
					curved = true;
				}

				switch (l.type)
				{

					case 0:
						l = LineBucket.Renderer.a(l, v, scale, buckets);
						break;
					case 1:
						l = LineTexBucket.Renderer.a(l, v, scale, buckets);
						break;
					case 2:
						l = PolygonBucket.Renderer.a(l, v, 1, true);
						break;
					case 3:
						l = org.oscim.renderer.bucket.e.a.a(l, v);
						break;
					case 5:
						l = org.oscim.renderer.bucket.d.a.a(l, v);
						break;
					case 6:
						// Applied once per run of consecutive type 6 buckets; the check at the
						// loop top restores the alpha matrix afterwards.
						if (curved)
						{
							applyViewMatrix(v, false);
							curved = false;
						}

						l = TextureBucket.Renderer.a(l, v, scale);
						break;
					case 7:
						l = BitmapBucket.Renderer.a(l, v, 1, 1);
						break;
					default:
						l = l.s;
				}
			}
		}
	}
}
