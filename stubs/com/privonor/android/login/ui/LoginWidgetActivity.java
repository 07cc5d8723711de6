// Stand-in for the outside Login SDK, written from this library's calls; replaces its login
// widget (the screen XLogin.startAuthWithPrivonorWidget opens).
package com.privonor.android.login.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain sign-in screen: "Sign in" finishes with RESULT_OK, backing out finishes with
 * RESULT_CANCELED. XLogin.finishAuthWithPrivonorWidget turns that result into the login.
 */
public final class LoginWidgetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        final TextView title = new TextView(this);
        title.setText("Login widget (stand-in)");
        title.setGravity(Gravity.CENTER);

        final Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(title);
        layout.addView(signIn);
        setContentView(layout);
    }
}
