/*
 * Shows strings as rows of a list widget, each string holding two lines of text: the first goes to
 * tv_bok_num and the second to tv_address.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import au.jallemex.app.app.MainApplication;

import dk.waxing.app.R;

import java.util.ArrayList;

public class InfoItemAdapter extends ArrayAdapter<String> {
  private final ArrayList<String> listItems;

  public InfoItemAdapter(Context context, ArrayList<String> listItems) {
    // The list is not passed to the superclass, so the item count and rows come only from
    // listItems through getCount and getView.
    super(context, R.layout.customer_marker_window_info_item);
    this.listItems = listItems;
  }

  @Override
  public int getCount() {
    return listItems.size();
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    String[] data;
    // A fresh row is inflated on every call through the last activity's inflater, and convertView
    // is never reused.
    View itemLayout = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.customer_marker_window_info_item, parent, false);
    // Splits on LF or CRLF, so "12\r\nMain St" gives ["12", "Main St"]. Each item needs at least
    // one line break for data[1] to exist.
    data = listItems.get(position).split("\\r?\\n");
    TextView tvBokNum = itemLayout.findViewById(R.id.tv_bok_num);
    TextView tvAddress = itemLayout.findViewById(R.id.tv_address);
    tvBokNum.setText(data[0]);
    tvAddress.setText(data[1]);

    return itemLayout;
  }

}
