/*
 * Plays the stream at Configuration.freeSampleUrl in the player layout's video view, starting as
 * soon as the screen is created.
 */
package ie.valvovo.ftv1;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the free sample stream.
 */
public class FreeSample extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setVideoURI(Uri.parse(Configuration.freeSampleUrl));
		videoView.start();
	}
}
