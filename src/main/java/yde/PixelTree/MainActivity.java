/*
 * Writes the typed user and password into the process-wide GamblerApplication, then starts an
 * asynchronous PixelTree task with the action "login" for them. The fields are stored before the
 * task runs, so they stay set even when the login fails.
 */
package yde.PixelTree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import yde.Gambler.GamblerApplication;
import yde.Gambler.PixelTree;
import yde.Gambler.R;

/**
 * The PixelTree account screen: OK keeps the user and password in GamblerApplication and checks
 * them with a login; the other button opens the scoreboard's site.
 */
public class MainActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pixeltreeaccount);

        final EditText editUser = findViewById(R.id.editUser);
        final EditText editPassword = findViewById(R.id.editPassword);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final GamblerApplication application = ((GamblerApplication)getApplication());
                application.m_stPixelTreeUser = editUser.getText().toString();
                application.m_stPixelTreePassword = editPassword.getText().toString();
                // The remaining constructor arguments are passed as empty strings and zeros; only
                // the two credentials and this activity as context come from the screen.
                new PixelTree(application.m_stPixelTreeUser, application.m_stPixelTreePassword, "", "", 0, 0, 0, "", MainActivity.this).execute("login");
            }
        });
        findViewById(R.id.visitpixeltree).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // ACTION_VIEW on the parsed address hands it to whichever installed app handles
                // such links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PixelTree.Address())));
            }
        });
    }
}
