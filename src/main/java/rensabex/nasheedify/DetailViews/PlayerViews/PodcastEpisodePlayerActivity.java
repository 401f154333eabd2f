package rensabex.nasheedify.DetailViews.PlayerViews;

import androidx.appcompat.app.AppCompatActivity;

public class PodcastEpisodePlayerActivity extends AppCompatActivity {
}
