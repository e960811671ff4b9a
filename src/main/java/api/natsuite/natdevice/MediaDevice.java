/*
 * Shared contract for capture devices: identity, flag bits, running state and stopping.
 */
package api.natsuite.natdevice;

public interface MediaDevice {

    int INTERNAL = 1, EXTERNAL = 2;
    String uniqueID ();
    int flags ();
    boolean running ();
    void stopRunning ();
}
