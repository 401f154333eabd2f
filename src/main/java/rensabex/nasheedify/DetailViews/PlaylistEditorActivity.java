package rensabex.nasheedify.DetailViews;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class PlaylistEditorActivity extends AppCompatActivity {

    public interface NasheedUpdaterCallback {
        void onCallback(ArrayList<String> nasheeds);
    }
}
