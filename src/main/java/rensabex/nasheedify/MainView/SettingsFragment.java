package rensabex.nasheedify.MainView;

import androidx.fragment.app.Fragment;

public class SettingsFragment extends Fragment {
}
