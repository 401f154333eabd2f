package rensabex.nasheedify.DetailViews;

import androidx.appcompat.app.AppCompatActivity;

public class ArtistActivity extends AppCompatActivity {
}
