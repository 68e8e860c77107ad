/*
 * Shows a fixed list of voice command names in a ListView, one plain text row per entry, using the
 * platform's simple_list_item_1 row layout. The activity sets no listeners, so the rows are
 * display only.
 */
package com.selrovik.wdremote.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.util.Log;

public class VoiceHelpActivity extends Activity {
    private static final String[] mVoiceCommands_Array = {"Accuweather.com",
            "Audio", "Back", "Blockbuster", "Cinemanow",
            "Deezer", "Down", "Eject", "Facebook", "Flickr",
            "Flingo", "Forward", "Home", "Hulu Plus", "Left", "Live365",
            "Mediafly", "Netflix", "Next Page", "Next", "Ok",
            "Option", "Pandora", "Picasa", "Play", "Power",
            "Previous Page", "Previous", "Rewind", "Right",
            "Search", "Shoutcast", "Spotify",
            "Stop", "Subtitle", "Tunein Radio",
            "Up", "Youtube"
    };

    private static final String tag = VoiceHelpActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle icicle) {
        // Any exception while setting up the view is caught and logged as a warning, tagged with
        // the method name of its first stack frame. The list is then left unpopulated instead of
        // the error propagating.
        try {
            super.onCreate(icicle);
            setContentView(R.layout.voice_help_list);
            this.setTitle("Voice Command List");

			// The id must exist in voice_help_list; otherwise findViewById yields null, setAdapter
			// throws, and the catch logs it.
			ListView mVoiceCommandListView = (ListView) findViewById(R.id.VoiceCommandHelpListView);
			mVoiceCommandListView.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, mVoiceCommands_Array));
        } catch (Exception e) {
            Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
        }
    }


}
