package ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity (support action bar and fragment manager).
 */
public class BaseActivity extends AppCompatActivity {
}
