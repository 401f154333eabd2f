package rensabex.nasheedify.DetailViews;

import androidx.appcompat.app.AppCompatActivity;

public class PodcastActivity extends AppCompatActivity {
}
