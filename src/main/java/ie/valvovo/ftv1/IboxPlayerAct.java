package ie.valvovo.ftv1;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.VideoView;

/**
 * Plays a channel's live stream. It gets the whole array of playable channel codes ("chans") and
 * the chosen one's "position", so the remote's channel up and down keys step through them.
 */
public class IboxPlayerAct extends Activity 
{
	String[] arChans;
	int iPosition;
	VideoView mVideoView;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		mVideoView = (VideoView) findViewById(R.id.videoView);

		Bundle b = getIntent().getExtras();
		arChans = b.getStringArray("chans");
		iPosition = b.getInt("position");

		PlayChannel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_CHANNEL_UP:
			// past the last channel comes the first again
			iPosition = (iPosition + 1) % arChans.length;
			PlayChannel();
			return true;
		case KeyEvent.KEYCODE_CHANNEL_DOWN:
			iPosition = (iPosition + arChans.length - 1) % arChans.length;
			PlayChannel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void PlayChannel() 
	{
		mVideoView.setVideoURI(Uri.parse(Configuration.chanUrlRoot + arChans[iPosition]));
		mVideoView.start();
	}
}
