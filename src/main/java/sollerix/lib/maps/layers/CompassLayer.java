/*
 * Draws a location marker bitmap and, when the accuracy is large enough, a shader-drawn circle
 * whose shading differs within 60 degrees of a heading. setPosition and setLocation store the
 * projected point and accuracy on the layer and switch on the renderer's updating flag. setBitmap
 * clears initialized, so the renderer's next a(GLViewport) rebuilds the shader and the bitmap
 * bucket. That method turns the layer point into a border-clamped pixel point held in the
 * renderer's own position field and sets visible; b(GLViewport) reads that field to draw the
 * circle and then, unless skipped, the buckets.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.opengl.GLES20;
import android.os.SystemClock;

import org.oscim.backend.canvas.Color;
import org.oscim.core.MercatorProjection;
import org.oscim.renderer.GLMatrix;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.BitmapBucket;
import org.oscim.renderer.bucket.LineBucket;
import org.oscim.renderer.bucket.LineTexBucket;
import org.oscim.renderer.bucket.PolygonBucket;
import org.oscim.renderer.bucket.TextureBucket;
import org.oscim.utils.c_2;

public class CompassLayer extends org.oscim.layers.d
{
	/**
	 * Accuracy divided by MercatorProjection.a(latitude, 1.0); b(GLViewport) multiplies it by
	 * v.E.c to get the circle's u_scale.
	 */
	private double accuracyRadius;
	private boolean bitmapDirty;
	private int bitmapHeight;
	private int bitmapWidth;
	private org.oscim.backend.canvas.a bitmap;
	private final Compass compass;
	/**
	 * Cleared whenever a non-null bitmap is assigned; the renderer's a(GLViewport) rebuilds shader
	 * and buckets while it is false, then sets it true.
	 */
	private boolean initialized;

	private long lastUpdateTime;
	private final org.oscim.core.f position = new org.oscim.core.f();
	/**
	 * Defaults to the compass given to the constructor; its heading, shifted by -90 degrees,
	 * becomes the circle's u_dir.
	 */
	private HeadingProvider headingSource;
	/**
	 * When false, b(GLViewport) returns right after drawing the circle, so the bitmap buckets are
	 * not drawn while the circle shows.
	 */
	private boolean forceDraw;

	public CompassLayer(org.oscim.map.b map, Compass compass)
	{
		super(map);
		c_3 = new CompassRenderer(map);

		this.compass = compass;
		headingSource = compass;
	}

	public interface HeadingProvider
	{
		public float getHeading();
	}

	public void setPosition(double latitude, double longitude, double accuracy, boolean forceDraw)
	{
		this.forceDraw = forceDraw;
		position.a = MercatorProjection.c(longitude);
		position.b = MercatorProjection.a(latitude);
		accuracyRadius = accuracy / MercatorProjection.a(latitude, 1.0);
		((CompassRenderer)c_3).setUpdating(true);
	}

	/**
	 * A null location leaves the previous position and forceDraw as they were, but the bitmap is
	 * still passed on; setBitmapScaled then ignores a null bitmap.
	 */
	public void setLocation(TrackPoint location, org.oscim.backend.canvas.a bitmap, boolean forceDraw)
	{
		if (location != null)
		{
			setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy(), forceDraw);
		}

		setBitmap(bitmap);
	}

	public synchronized void setBitmap(org.oscim.backend.canvas.a bmp)
	{
		setBitmapScaled(bmp, 6d);
	}

	public synchronized void setBitmapScaled(org.oscim.backend.canvas.a bmp, double scale)
	{
		if (bmp != null)
		{
			// Truncates after division: a 100×64 bitmap at scale 6 gives 16×10.
			bitmapWidth = (int)(bmp.b() / scale);
			bitmapHeight = (int)(bmp.c() / scale);
			bitmap = bmp;
			initialized = false;
		}
	}

	/**
	 * Recompiles the shader, and createFragmentShader rereads the pointer colour from Preferences,
	 * so a colour change shows without a new bitmap.
	 */
	public void refresh()
	{
		CompassRenderer r = (CompassRenderer)c_3;

		r.initShader();
		r.setUpdating(true);
	}

	private String createFragmentShader()
	{
		int color = Preferences.getInstance().getGpsPointerColor();
		// Each component is divided by 255 (255 becomes 1.0, 51 becomes 0.2) and the three are
		// joined as the first arguments of a GLSL vec4 constant.
		float r = Color.e(color) / 255.0f;
		float g = Color.f(color) / 255.0f;
		float b = Color.g(color) / 255.0f;
		String rs = Float.toString(r);
		String gs = Float.toString(g);
		String bs = Float.toString(b);
		String setColor = rs + ", " + gs + ", " + bs;

		// len runs from 1 at the centre to 0 at radius 1. A zero u_dir gives a plain radial fade;
		// otherwise step turns 1 - dot(dir, u_dir) into 0 or 1 and clamp maps that to 0.4 or 0.7,
		// so pixels within 60 degrees of u_dir (dot above 0.5) get 0.4 and the rest 0.7.
		String fragmentShaderSource = "precision mediump float;" + "varying vec2 v_tex;" + "uniform float u_scale;" + "uniform float u_phase;" + "uniform vec2 u_dir;" + "void main() {" + "  float len = 1.0 - length(v_tex);"
							+ "  if (u_dir.x == 0.0 && u_dir.y == 0.0){" + "  gl_FragColor = vec4("
							+ setColor
							+ ", 1.0) * len;"
							+ "  } else {"
							+ "  float a = smoothstep(0.0, 2.0 / u_scale, len);"
							+ "  float b = 0.5 * smoothstep(4.0 / u_scale, 5.0 / u_scale, len);"
							+ "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));"
							+ "  vec2 dir = normalize(v_tex);" + "  float d = 1.0 - dot(dir, u_dir); " + "  d = clamp(step(0.5, d), 0.4, 0.7);" + "  a = d * (a - (b + c)) + c;" + "  gl_FragColor = vec4(" + setColor + ", 1.0) * a;}}";

		return fragmentShaderSource;
	}

	// override

	@Override
	public void a(boolean enabled)
	{
		// Returns early when the flag already matches g(), so compass.a is only called on a
		// change.
		if (enabled == g())
		{
			return;
		}

		super.a(enabled);

		// Disabling clears the renderer's updating flag; enabling leaves it to the next
		// setPosition or draw.
		if (!enabled)
		{
			((CompassRenderer)c_3).setUpdating(false);
		}

		compass.a(enabled);
	}

	public class CompassRenderer extends org.oscim.renderer.g
	{
		public final org.oscim.renderer.bucket.g buckets = new org.oscim.renderer.bucket.g();
		private int aPosLocation;
		private final org.oscim.core.b bounds = new org.oscim.core.b();
		private BitmapBucket bitmapBucket;
		private int uDirLocation;
		private int uPhaseLocation;
		private int uScaleLocation;

		private boolean visible;

		/**
		 * b(GLViewport) sizes the circle from accuracyRadius only when v.E.f is at least this
		 * value.
		 */
		private int zoomThreshold = 16;

		private org.oscim.core.e mapPosition;
		private final org.oscim.core.f pixelPosition = new org.oscim.core.f();
		private final org.oscim.core.f position = new org.oscim.core.f();
		private int program;
		private int uMvpLocation;
		private boolean updating;

		public CompassRenderer(org.oscim.map.b map)
		{
		}

		/**
		 * Acts only when the flag changes. Turning it on creates a runnable that, while updating
		 * stays true, passes itself to b_3.a with a delay of at most 50 and calls b_3.c(); once
		 * the flag is false it does nothing more.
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

								CompassLayer.this.b_3.a(this, Math.min(50, diff));
								CompassLayer.this.b_3.c();
							}
						}
					};
					lastUpdateTime = SystemClock.elapsedRealtime();
					CompassLayer.this.b_3.a(r, 50);
				}
			}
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
		 * Offsets the renderer position from viewport.E, scales it by org.oscim.core.j.a times
		 * viewport.E.c, then subtracts 4×bitmapWidth and 4×bitmapHeight (64 and 40 for a 16×10
		 * size); alpha picks viewport.a over viewport.B.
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
			// Locked on the layer so the bitmap fields cannot change between the initialized check
			// and building the BitmapBucket.
			synchronized (CompassLayer.this)
			{
			if (!initialized)
			{
				initialized = true;

				initShader();
				buckets.c();

				if (bitmap != null)
				{
					bitmapBucket = new BitmapBucket(true);
					bitmapBucket.a(bitmap, bitmapWidth, bitmapHeight);
					buckets.a(bitmapBucket);

					bitmapDirty = true;
				}
			}
			}

			if (bitmapDirty)
			{
				bitmapDirty = false;
				uploadBitmap();
			}

			if (!CompassLayer.this.g())
			{
				a(false);
			}
			else
			{
				a(true);
				int width = CompassLayer.this.b_3.a();
				int height = CompassLayer.this.b_3.b();

				v.a(bounds, 0);

				double x = CompassLayer.this.position.a;
				double y = CompassLayer.this.position.b;

				// Outside the bounds filled by v.a, each coordinate goes through c_2.a with that
				// axis's limits before conversion to pixels.
				if (!bounds.a(CompassLayer.this.position))
				{
					x = c_2.a(x, bounds.a, bounds.b);
					y = c_2.a(y, bounds.c, bounds.d);
				}

				v.b(x, y, pixelPosition);

				// width / 2 is integer division, so a width of 1081 adds 540.
				double px = pixelPosition.a + width / 2;
				double py = pixelPosition.b + height / 2;

				int onScreenAxes = 0;

				// An axis counts only strictly inside the edges: with width 1080, px 1079.5
				// truncates to 1079, is not below 1079, becomes 1080 and is not counted; px 540 is
				// counted.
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

				visible = (onScreenAxes == 2);

				// The clamped pixel point is converted back into the renderer's position, which
				// applyMatrix and b(GLViewport) use rather than the layer's.
				v.a(px, py, this.position);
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
			if (!visible)
			{
				return;
			}

			org.oscim.renderer.d.a(program);
			org.oscim.renderer.d.a(true);

			org.oscim.renderer.d.a(false, false);
			org.oscim.renderer.d.a(aPosLocation, -1);
			org.oscim.renderer.h.b(aPosLocation);

			// Called on every visible draw, so the updating flag is switched back on while the
			// marker shows.
			setUpdating(true);

			float scale;

			// the shader circle is drawn once the accuracy radius exceeds the default size
			boolean slowdownZoom;
			if (visible)
			{
				if (v.E.f < 16)
				{
					scale = 42.857143f;
					slowdownZoom = false;
				}
				else
				{
					// Example: with accuracyRadius 0.5, a v.E.c of 100 gives scale 50, above
					// 42.857143, so the circle is drawn; 60 gives 30 and no circle.
					if (v.E.f >= zoomThreshold)
						scale = (float)(accuracyRadius * v.E.c);
					else
						scale = 42.857143f;

					slowdownZoom = scale > 42.857143f;
				}
			}
			else
			{
				scale = 42.857143f;
				slowdownZoom = false;
			}
			// u_scale sizes the quad in the vertex shader and sets the edge widths in the fragment
			// shader, such as 2.0 / u_scale.
			org.oscim.backend.d.a_4.a(uScaleLocation, scale);

			double mx = position.a - v.E.a;
			double my = position.b - v.E.b;
			double scaleMercatorPixel = org.oscim.core.j.a * v.E.c;
			mx *= scaleMercatorPixel;
			my *= scaleMercatorPixel;

			v.D.c((float)mx, (float)my, 1.0f);
			v.D.a(v.a, v.D);
			v.D.a(uMvpLocation);

			// u_phase is written only here, and the vertex shader multiplies a_pos by it.
			if (slowdownZoom)
				org.oscim.backend.d.a_4.a(uPhaseLocation, 1.0f);

			if (slowdownZoom && visible)
			{
				float d = 0;
				if (headingSource != null)
					d = headingSource.getHeading();

				// Heading 90 gives u_dir (1, 0); heading 0 gives about (0, -1).
				d += -90;

				org.oscim.backend.d.a_4.a(uDirLocation, (float)Math.cos(Math.toRadians(d)),
									(float)Math.sin(Math.toRadians(d)));
			}

			// 5 = GL_TRIANGLE_STRIP
			if (slowdownZoom)
				org.oscim.backend.d.a_4.a(5, 0, 4);

			if (slowdownZoom && !forceDraw)
				return;

			applyViewMatrix(v, true);

			mapPosition = CompassLayer.this.b_3.h();

			// The bucket scale is v.E.c divided by b_3.h().c; mapPosition is nulled straight
			// after, so the field holds nothing between frames.
			scale = (float)(v.E.c / mapPosition.c);

			mapPosition = null;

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
						// The non-alpha matrix is applied once per run of consecutive type 6
						// buckets.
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

		/**
		 * Compiles first and returns false on failure, keeping the previous program and locations;
		 * only a successful compile deletes the old program before the new locations are read.
		 */
		boolean initShader()
		{
			// v_tex keeps the unscaled a_pos, so the fragment shader's length test always works on
			// the unit shape whatever u_scale is.
			String vertexShaderSource = "precision mediump float;" + "uniform mat4 u_mvp;" + "uniform float u_phase;" + "uniform float u_scale;" + "attribute vec2 a_pos;" + "varying vec2 v_tex;" + "void main() {" + "  gl_Position = u_mvp * vec4(a_pos * u_scale * u_phase, 0.0, 1.0);" + "  v_tex = a_pos;" + "}";

			String fragmentShaderSource = createFragmentShader();

			int shader = org.oscim.renderer.c.c(vertexShaderSource, fragmentShaderSource);
			if (shader == 0)
			{
				return false;
			}

			if (program != 0)
			{
				GLES20.glDeleteProgram(program);
			}
			program = shader;
			uMvpLocation = GLES20.glGetUniformLocation(shader, "u_mvp");

			aPosLocation = GLES20.glGetAttribLocation(shader, "a_pos");
			uPhaseLocation = GLES20.glGetUniformLocation(shader, "u_phase");
			uScaleLocation = GLES20.glGetUniformLocation(shader, "u_scale");
			uDirLocation = GLES20.glGetUniformLocation(shader, "u_dir");

			return true;
		}
	}
}
