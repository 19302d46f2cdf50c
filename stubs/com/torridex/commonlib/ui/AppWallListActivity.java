// Stand-in for the maker's cross-promotion app wall: a plain screen that opens and is left with back.
package com.torridex.commonlib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AppWallListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("More apps");
        setContentView(text);
    }
}
