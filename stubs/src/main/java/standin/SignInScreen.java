// Shared part of the stand-in sign-in screens of the SDK stand-ins (Google, Facebook, Twitter,
// DMM): the screen answers at once, as a user would who signs in with the account that the
// stand-in's state holds (RESULT_OK with answer()), or who backs out when it holds none
// (answer() null: RESULT_CANCELED).
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class SignInScreen extends Activity {

    /** The result data for the account to sign in with, or null when there is none. */
    protected abstract Intent answer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = answer();
        setResult(answer == null ? RESULT_CANCELED : RESULT_OK, answer);
        finish();
    }
}
