/*
 * Shows a vertical list of the integers 0 through 9 through FieldworkersAdapter, under a toolbar
 * used as the action bar with its title hidden, and closes the screen when the back text is
 * tapped. onCreate runs its helpers in a fixed order. Views are bound first, because setActionBar
 * and the list setup use the toolbar, RecyclerView and back fields. The list is built before the
 * adapter that receives it.
 */
package au.jallemex.customer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.customer.adapter.FieldworkersAdapter;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.ArrayList;

public class FieldworkersListActivity extends CustomerBaseActivity 
{
    // UI
    Toolbar toolbar;
    RecyclerView rvFieldworkers;
    TextView tvBack;

    ArrayList<Integer> fieldworkerList;
    FieldworkersAdapter fieldworkersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fieldworkers_list);

        CustomerUtils.setHardwareAcceleratedON(getWindow());

        initViews();

        setActionBar();

        // Must run before setFieldworkersListRecyclerView, because that method hands
        // fieldworkerList to the adapter and a null list would reach it.
        dummyList();

        setFieldworkersListRecyclerView();
    }

    private void initViews()
    {
        toolbar = findViewById(R.id.my_toolbar);
        rvFieldworkers = findViewById(R.id.rv_fieldworkers);
        tvBack = findViewById(R.id.tv_back);
    }

    private void setActionBar()
    {
        // Set action bar
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void dummyList()
    {
        fieldworkerList = new ArrayList<>();

        // Adds 0 to 9, so the adapter starts with exactly ten items.
        for (int i = 0; i < 10; i++)
            fieldworkerList.add(i);
    }

    private void setFieldworkersListRecyclerView()
    {
        rvFieldworkers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        fieldworkersAdapter = new FieldworkersAdapter(fieldworkerList);
        rvFieldworkers.setAdapter(fieldworkersAdapter);

       // The back listener is registered here rather than in initViews, so tvBack has no click
       // handling until the list has been set up.
       tvBack.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               finish();
           }
       });
    }
}
