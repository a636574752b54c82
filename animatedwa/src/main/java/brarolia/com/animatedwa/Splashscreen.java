/*
 * Shows the splash layout while a background thread waits about 3.5 seconds, then starts
 * HomeActivity with no transition animation and closes itself; onDestroy interrupts the thread.
 */
package brarolia.com.animatedwa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Splashscreen extends Activity {

    Thread splashTread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        splashTread = new Thread() {
            @Override
            public void run() {
                int waited = 0;
                try {
                    // 35 sleeps of 100 ms make 3500 ms; an interrupt during any sleep jumps to the
                    // catch.
                    while (waited < 3500) {
                        sleep(100);
                        waited += 100;
                    }
                    Intent intent = new Intent(Splashscreen.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    Splashscreen.this.finish();
                } catch (InterruptedException e) {
                    // do nothing
                } finally {
                    // Runs on both paths, so the splash also closes after an interrupt.
                    Splashscreen.this.finish();
                }

            }
        };
        splashTread.start();

    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the wait ends must not open the home screen later.
        splashTread.interrupt();
        super.onDestroy();
    }

}
