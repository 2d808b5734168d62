/*
 * Serves cast images from a small embedded HTTP server. Each request path is mapped to a bitmap:
 * either one of two bundled drawables or an image file under the cache folder. The bitmap is then
 * re-encoded as JPEG and streamed back, and any failure yields a null response.
 */
package app.cast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.filetask.ImageUtils;

import com.ZaltaZa.slingShotPortfolio.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CastImageProvider extends NanoHTTPD {
	public Context ctx;

	public CastImageProvider(Context context) throws IOException {
		// The port is fixed at 1234, and the Context is kept so serve can decode the bundled
		// drawables.
		super(1234);
		ctx = context;
		Calendar calendar = Calendar.getInstance();
		long expiresAfter = 1827387392L;
		calendar.setTimeInMillis(System.currentTimeMillis() + expiresAfter);
		Date expires = calendar.getTime();
		SimpleDateFormat df = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.US);
		// The formatted date is not used
		df.format(expires);
	}

	@Override
	public Response serve(IHTTPSession session) {
			String uri = session.getUri();

			try {
				Bitmap bitmap;
				// The negative paths "/-1" and "/-2" select bundled artwork; any other path is
				// treated as a file path on the device.
				switch (uri) {
					case "/-1" :
						bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.portfolio_chromecast);
						break;
					case "/-2" :
						bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.noraw_chromecast);
						break;
					default :
						// Only files under the cache folder, where the viewer puts what it casts, are served.
						String file = new File(uri).getCanonicalPath();
						// getCanonicalPath collapses ".." segments before the prefix test. The
						// appended "/" means only entries inside the folder match, so with folder
						// "/x/cache" the path "/x/cache2/a.jpg" is rejected.
						bitmap = file.startsWith(new File(ImageUtils.cacheDir, "cache").getCanonicalPath() + "/")
								? ImageUtils.decodeSafely(file, null) : null;
				}
				// Throwing sends a missing or undecodable image to the catch block, so the caller
				// gets null rather than an empty image.
				if (bitmap == null)
					throw new Exception();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The whole image is compressed to JPEG at quality 95 in memory first, and the
				// chunked response then streams that byte array.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
				byte[] byteArray = bos.toByteArray();
				InputStream imageStream = new ByteArrayInputStream(byteArray);
				return newChunkedResponse(Response.Status.OK, "image/jpeg", imageStream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return null;
	}
}
