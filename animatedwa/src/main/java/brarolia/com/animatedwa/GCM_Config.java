/*
 * Fixed push-registration settings: an app type tag, a sender id, a base URL and a registration
 * script name.
 */
package brarolia.com.animatedwa;

public class GCM_Config {

    public static final String APP_TYPE = "AnimatedWA3";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String BASE_URL = "https://push-one.example/push/";
    public static final String REGISTRATION_URL = "registerGCM.php";
}
