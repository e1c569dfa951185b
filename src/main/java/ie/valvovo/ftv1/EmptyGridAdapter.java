package ie.valvovo.ftv1;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Placeholder for the favourites grid when no favourites are stored: one cell asking the user to
 * set them.
 */
public class EmptyGridAdapter extends BaseAdapter {

	public static final String MESSAGE = "You have no favourite channels yet. Press Edit to choose them.";

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return MESSAGE;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txtMessage = (TextView) convertView;
		if (txtMessage == null) {
			txtMessage = new TextView(parent.getContext());
			txtMessage.setTextSize(20f);
			txtMessage.setPadding(20, 20, 20, 20);
		}
		txtMessage.setText(MESSAGE);
		return txtMessage;
	}
}
