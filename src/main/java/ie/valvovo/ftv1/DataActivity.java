package ie.valvovo.ftv1;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Base of the channel grids. The subclass sets sDataURL before calling super.onResume(), which
 * downloads it into mChans (the same list object for the screen's life, since GridAdapter keeps
 * it) and then calls onDataComplete().
 */
public abstract class DataActivity extends Activity {

	String sDataURL = "";
	public ArrayList<Video> mChans = new ArrayList<Video>();

	private JSONDownloader mJSONDownloader;

	abstract void onDataComplete();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// GridAdapter shows the icons through Universal Image Loader
		ImageDownloader.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (sDataURL != null && sDataURL.length() > 0) {
			mJSONDownloader = new JSONDownloader();
			// The null second parameter means no cookie.
			mJSONDownloader.execute(new String[] { sDataURL, null });
		}
	}

	/* Fetch data from server ************************************************** */
	private class JSONDownloader extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
			HttpGet getRequest = new HttpGet(params[0]);

			if (params.length > 1 && params[1] != null) {
				getRequest.setHeader("cookie", params[1]);
			}

			try {
				HttpResponse getResponse = client.execute(getRequest);
				if (getResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}

				HttpEntity getResponseEntity = getResponse.getEntity();
				if (getResponseEntity != null) {
					InputStream inputStream = getResponseEntity.getContent();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder total = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
							total.append(line);
						}
						result = total.toString();
					} finally {
						inputStream.close();
						getResponseEntity.consumeContent();
					}
				}
			} catch (Exception e) {
				getRequest.abort();
				return null;
			} finally {
				client.close();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String sProgData) {
			// A failed download, or a reply without a record, leaves the grid as it is.
			if (sProgData == null || !sProgData.contains("^")) {
				return;
			}
			mChans.clear();
			try {
				// Records are "code^iconURL^nowInfo^nowDetails^nextInfo" joined by "~".
				String[] arChans = sProgData.split("~");
				for (int i = 0; i < arChans.length; i++) {
					String[] arFields = arChans[i].split("\\^");
					mChans.add(new Video(arFields[0], new URI(arFields[1]), arFields[2], arFields[3], arFields[4]));
				}
			} catch (Exception e) {
				// Malformed data is ignored; the records read before it are kept.
			}
			onDataComplete();
		}
	}
}
