package au.jallemex.app.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import au.jallemex.app.R;
import au.jallemex.app.activity.SearchActivity;

/**
 * Shared click handler for the custom action bar of the list screens: the back view closes the
 * screen it sits on, the search view opens the search screen.
 */
public class ActionbarListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        if (v.getId() == R.id.ta_back) {
            if (context instanceof Activity)
                ((Activity) context).finish();
        } else if (v.getId() == R.id.ta_search) {
            context.startActivity(new Intent(context, SearchActivity.class));
        }
    }
}
