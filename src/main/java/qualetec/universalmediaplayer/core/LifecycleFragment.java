/*
 * Fragment that forwards its own start, resume, pause, stop and destroy events to each registered
 * listener, in the order the listeners were added. Listeners are added through
 * AddLifecycleListener and kept in a list that is never cleared, so a listener added twice is
 * notified twice per event. Each override first calls the superclass method, then notifies the
 * listeners, so they run after the fragment itself has handled the event.
 */
package qualetec.universalmediaplayer.core;

import android.app.Fragment;

import java.util.LinkedList;
import java.util.List;

public class LifecycleFragment extends Fragment
{
    /**
     * Created in the constructor, so it is never null in practice; the null checks in the
     * overrides only skip the loop when nothing has been registered.
     */
    private List<CustomLifecycleCallbacks> mCallbacks;

    public LifecycleFragment()
    {
        mCallbacks = new LinkedList<>();
    }

    public void AddLifecycleListener(CustomLifecycleCallbacks callbackListener)
    {
        mCallbacks.add(callbackListener);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mCallbacks != null && !mCallbacks.isEmpty())
        {
            for (CustomLifecycleCallbacks lifecycleCallback : mCallbacks)
                lifecycleCallback.onStarted();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mCallbacks != null && !mCallbacks.isEmpty())
        {
            for (CustomLifecycleCallbacks lifecycleCallback : mCallbacks)
                lifecycleCallback.onResumed();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mCallbacks != null && !mCallbacks.isEmpty())
        {
            for (CustomLifecycleCallbacks lifecycleCallback : mCallbacks)
                lifecycleCallback.onPaused();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mCallbacks != null && !mCallbacks.isEmpty())
        {
            for (CustomLifecycleCallbacks lifecycleCallback : mCallbacks)
                lifecycleCallback.onStopped();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mCallbacks != null && !mCallbacks.isEmpty())
        {
            for (CustomLifecycleCallbacks lifecycleCallback : mCallbacks)
                lifecycleCallback.onDestroyed();
        }
    }
}
