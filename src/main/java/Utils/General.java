/*
 * Holds the shared GCM values. regId is volatile, so a polling thread sees the service's write.
 */
package Utils;

public class General {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static volatile String regId;

}
