package rensabex.nasheedify.DetailViews;

import androidx.appcompat.app.AppCompatActivity;

public class PlaylistActivity extends AppCompatActivity {
}
