/*
 * Opens board and topic links from outside the app. onCreate turns a view intent's path into a
 * relative board or topic URL, and onResume starts the matching screen and then finishes. Paths
 * that don't match fall back to the main screen with an error toast.
 */
package com.ixnenor.gameflux;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class LinkActivity extends GfFragmentActivity {
    private int action;
    private String url;
    private static final int ACT_LOAD_TOPIC = 1;
    private static final int ACT_LOAD_BOARD = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // -1 is the no-match value, which onResume treats as an error.
        action = -1;
        url = "";
        Timber.d("LinkActivity Started; Data:" +intent.getData().getPath());

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Group 1 is the numeric board id, 2 the board name up to a slash, pipe or whitespace,
            // 4 an optional topic number and 5 an optional #number. For /boards/400-general/12345
            // the url is the same text and the action is ACT_LOAD_TOPIC; /boards/400-general alone
            // loads the board.
            Pattern PAT_URL = Pattern.compile("/boards/([0-9]+)-([^/|\\s]+)(/([0-9]+)(#[0-9]+)?)?");
            Matcher m = PAT_URL.matcher(intent.getData().getPath());
            if (m.find()) {
                if (m.group(1) != null && m.group(2) != null) {
                    url = "/boards/" + m.group(1) + "-" + m.group(2);
                    action = ACT_LOAD_BOARD;
                    if (m.group(4) != null) {
                        url += "/" + m.group(4);
                        action = ACT_LOAD_TOPIC;
                    }
                    if (m.group(5) != null) {
                        url += m.group(5);
                    }
                }
            }
            Timber.d("Got URL:" + url);
            Timber.d("Setting Action to :" + action);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (action == ACT_LOAD_BOARD) {
            Intent i = new Intent(this, BoardActivity.class);
            i.putExtra("itemType", R.id.TYPE_BOARD);
            i.putExtra("url", url);
            startActivity(i);
        } else if (action == ACT_LOAD_TOPIC) {
            Intent i = new Intent(this, ThreadActivity.class);
            i.putExtra("url", url);
            startActivity(i);
        } else {
            Toast.makeText(this, "Error Trying to Parse Link", Toast.LENGTH_LONG).show();
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        }
        // Finishing keeps this activity off the back stack and stops the launch from repeating on
        // a later resume.
        finish();
    }
}
