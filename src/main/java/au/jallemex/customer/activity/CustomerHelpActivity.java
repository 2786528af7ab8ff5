/*
 * Shows the help and FAQ screen: a toolbar titled with the FAQ string with search hidden, and
 * SupportAndFeedbackFragment in fl_container_help. customer_id comes from the intent extras, stays
 * 0 if they are absent, and is passed to the fragment. The back arrow goes through onBackPressed.
 */
package au.jallemex.customer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.customer.fragment.menu.SupportAndFeedbackFragment;

import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

public class CustomerHelpActivity extends CustomerBaseActivity  {
    Toolbar myToolbar;
    IconTextView ta_search;
    int customer_id;
    TextView tvBack,ta_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_help);
        myToolbar = findViewById(R.id.my_toolbar);
        tvBack = findViewById(R.id.tv_back);
        ta_back = findViewById(R.id.ta_back);
        ta_search = findViewById(R.id.ta_search);
        setSupportActionBar(myToolbar);
        ta_search.setVisibility(View.GONE);
        tvBack.setText(getResources().getString(R.string.faq));
        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Bundle b = getIntent().getExtras();
        if (b != null) {
            customer_id = b.getInt("customer_id");
        }
        // The fragment is added only on first creation. After recreation, the fragment manager
        // restores the existing one under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_container_help, SupportAndFeedbackFragment.newInstance(this, customer_id),
                    "SupportAndFeedbackFragment").commit();
        }
    }


}
