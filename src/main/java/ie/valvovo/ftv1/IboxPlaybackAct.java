package ie.valvovo.ftv1;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Replays a programme from its start: the stream is playbackUrlRoot, the channel code and the
 * start timestamp (ddMMyyyyHHmm). Above it shows what it plays.
 */
public class IboxPlaybackAct extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback);

		Bundle b = getIntent().getExtras();

		((TextView) findViewById(R.id.txtPlaybackName)).setText(b.getString("progname"));
		((TextView) findViewById(R.id.txtPlaybackWhen)).setText(b.getString("dayname") + "  "
				+ b.getString("displaytime") + "      " + b.getString("channame"));
		((TextView) findViewById(R.id.txtPlaybackDesc)).setText(b.getString("progdesc"));

		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setVideoURI(Uri.parse(Configuration.playbackUrlRoot + b.getString("chancode") + "/" + b.getString("timestamp")));
		videoView.start();
	}
}
