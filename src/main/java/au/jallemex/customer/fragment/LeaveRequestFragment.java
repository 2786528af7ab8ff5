/*
 * Shows a leave-request form with a location field and a submit button, whose views are bound in
 * onCreateView so onViewCreated can attach the click handler.
 */
package au.jallemex.customer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import dk.waxing.app.R;

public class LeaveRequestFragment extends Fragment {

    EditText edWhere;
    Button submit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leave_request, container, false);
        edWhere = view.findViewById(R.id.ed_where);
        submit = view.findViewById(R.id.submit);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each click reads the field's current text and looks further at it only when it is
        // non-empty.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String where = edWhere.getText().toString();
                if (!where.isEmpty()) {
                    where.trim().length();
                }
            }
        });
    }
}
