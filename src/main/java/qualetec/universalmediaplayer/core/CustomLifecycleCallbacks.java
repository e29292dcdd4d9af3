/*
 * Callbacks a lifecycle host fires as it starts, resumes, pauses, stops, is destroyed.
 */
package qualetec.universalmediaplayer.core;

public interface CustomLifecycleCallbacks
{
    void onStarted();
    void onResumed();
    void onPaused();
    void onStopped();
    void onDestroyed();
}
