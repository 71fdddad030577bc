/*
 * Shows one group of tags passed in by intent. The sku goes into the action-bar title, the name
 * into the DetailsList header, and the EPC list into a DetailsAdapter on the list view. The up
 * arrow acts like the back key.
 */
package one.widebox.eas.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.List;

import one.widebox.eas.R;
import one.widebox.eas.adapter.DetailsAdapter;
import one.widebox.eas.widget.DetailsList;

/**
 * One group of tags: its name above the EPCs, each with its stored status; the sku in the title.
 * Started with the extras epcs, name and sku.
 */
public class DetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // Unchecked cast: the caller must put a serializable List of strings under epcs.
        List<String> epcs = (List<String>) getIntent().getSerializableExtra("epcs");

        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, the title and the up arrow are skipped and the list still loads.
        if (actionBar != null) {
            actionBar.setTitle(getIntent().getStringExtra("sku"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        DetailsList detailsList = findViewById(R.id.details_view);
        detailsList.setCommodityText(getIntent().getStringExtra("name"));
        ListView listView = findViewById(R.id.details_list_view);
        listView.setAdapter(new DetailsAdapter(this, epcs, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
