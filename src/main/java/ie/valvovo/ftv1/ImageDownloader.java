package ie.valvovo.ftv1;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Puts a channel icon into its view without blocking the screen, through Universal Image Loader.
 */
public class ImageDownloader {

	/** Universal Image Loader must be initialised once before any image is displayed. */
	static void init(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public void download(String url, ImageView imageView) {
		init(imageView.getContext());
		ImageLoader.getInstance().displayImage(url, imageView);
	}
}
