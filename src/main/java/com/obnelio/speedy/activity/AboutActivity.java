/*
 * Shows one of two static panels, the statement or the about text, chosen by the intent's integer
 * extra "type".
 */
package com.obnelio.speedy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obnelio.speedy.R;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        TextView title = (TextView) findViewById(R.id.title);
        View about = findViewById(R.id.about);
        View statement = findViewById(R.id.statement);
        
        // A missing extra reads as 0 and shows the statement panel. Any other value, for example
        // 1, shows the about panel and hides the statement.
        switch (getIntent().getIntExtra("type", 0)) {
            case 0:
                title.setText(getString(R.string.title_statement));
                about.setVisibility(View.GONE);
                statement.setVisibility(View.VISIBLE);
                break;
            default:
                title.setText(getString(R.string.title_about_speedy));
                about.setVisibility(View.VISIBLE);
                statement.setVisibility(View.GONE);
                break;
        }
    }
}
