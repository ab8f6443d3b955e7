/*
 * Process-wide singleton that lets background threads run work on the thread that created it,
 * which it treats as the UI thread. initialize() must be called on that thread before any use,
 * since the constructor records the current thread and builds a Handler on its Looper;
 * getInstance() returns null before initialize() and after terminate(). Blocking calls wrap the
 * work in a latch-backed task, post it and wait; async calls just post. It also holds the current
 * activity for other code to reach.
 */
package com.zenvitec.mazec.purchase.util;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class CmTaskManager {
    private static CmTaskManager _instance = null;
    private Thread _uiThread;
    private Handler _handler;
    
	/**
	 * Activity used for dialogs; null when none is registered. Written under the instance lock.
	 */
	private FragmentActivity _activity;
	public void setActivity(FragmentActivity act)
	{
		synchronized(this)
		{
			CmLog.info("CmTaskManager#setActivity:%s",act);
			_activity = act;
		}
	}
	public FragmentActivity getActivity()
	{
		return _activity;
	}
 
    //
    // Singleton initialization, termination
    //
    
    private CmTaskManager() {
        // The thread that calls initialize() becomes the UI thread for isUIThread() and every
        // runOnUIThread check; new Handler() binds to this thread's Looper, so the thread needs
        // one.
        _uiThread = Thread.currentThread();
        _handler = new Handler();
    }
    
    public static void initialize()
    {
        // Repeat calls keep the first instance, so the UI thread and handler are fixed by the
        // first caller.
        if (_instance == null) {
            _instance = new CmTaskManager();
        }
    }

    public static void terminate()
    {
        if (_instance != null) {
            _instance = null;
        }
    }
    
    public static CmTaskManager getInstance()
    {
        return _instance;
    }

    public Handler getHandler()
    {
        return getInstance()._handler;
    }
    
    //
    // UI Thread
    //

    public boolean isUIThread()
    {
        return Thread.currentThread() == _uiThread;
    }
    
    // UIスレッド内で runnable を実行する。
    // UIスレッド以外から呼ばれた場合は、実行が終わるまでブロックする。
    public void runOnUIThread(Runnable runnable) throws Exception
    {
        // Runs inline on the UI thread, since posting and then waiting on that same thread would
        // wait for a message that thread can never process.
        if (Thread.currentThread() == _uiThread) {
            runnable.run();            
        } else {
            SyncVoidTask task = new SyncVoidTask(runnable);
            _handler.post(task);
            // Blocks until the task counts its latch down; an exception from the runnable is
            // rethrown here, in the calling thread.
            task.await();
        }
    }

    public <V> V runOnUIThread(Callable<V> callable) throws Exception
    {
        V value;
        if (Thread.currentThread() == _uiThread) {
            value = callable.call();            
        } else {
            SyncTask<V> task = new SyncTask<V>(callable);
            _handler.post(task);
            value = task.await();
        }
        return value;
    }
    
    /**
     * Returns false instead of throwing when the work or the wait fails; the error is logged.
     */
    public boolean safeRunOnUIThread(final Runnable runnable)
    {
        try {
            runOnUIThread(runnable);
            return true;
        } catch (Exception ex) {
            CmLog.error(ex);
        }
        
        return false;
    }
    
    public <V> V safeRunOnUIThread(final Callable<V> callable)
    {
        try {
            return runOnUIThread(callable);
        } catch (Exception ex) {
            CmLog.error(ex);
        }

        // A Callable may also return null on success, so a null result alone doesn't mean failure.
        return null;
    }
    
    // UIスレッド内で runnable を実行する。このときブロックは行わない。
    public void runOnUIThreadAsync(final Runnable runnable)
    {
        if (Thread.currentThread() == _uiThread) {
            runnable.run();
        } else {
            // Not waited on, so an exception thrown by the runnable surfaces on the UI thread, not
            // here.
            _handler.post(runnable);
        }
    }

    public boolean safeRunOnUIThreadAsync(final Runnable runnable)
    {
        try {
            runOnUIThreadAsync(runnable);
            return true;
        } catch (Exception ex) {
            CmLog.error(ex);
        }
        
        return false;
    }
    
    public interface IOnIdleProcess {
        public void onIdle();
    }

    public boolean safeRunOnUIThreadAsync(final Runnable runnable, long delayMS)
    {
        boolean success = false;
        try {
            // Always posts, even from the UI thread, and returns postDelayed's result, which is
            // false when the message could not be queued.
            success = _handler.postDelayed(runnable, delayMS);
        } catch (Exception ex) {
            CmLog.error(ex);
        }
        
        return success;
    }

    /**
     * One-shot carrier: run() stores the result or the exception and counts down in finally, so
     * await() is released even if call() throws. The countDown/await pair also makes the fields
     * written on the UI thread visible to the waiting thread.
     */
    public class SyncTask<V> implements Runnable {
        V _result;
        Exception _ex = null;
        Callable<V> _target;
        CountDownLatch _latch = new CountDownLatch(1);
        
        SyncTask(Callable<V> target)
        {
            _target = target;
        }
        
        @Override
        public void run()
        {
            try {
                _result = _target.call();
            } catch (Exception ex) {
                _ex = ex;
            } finally {
                _latch.countDown();
            }
        }

        public V await() throws Exception
        {
            _latch.await();

            if (_ex != null) {
                throw _ex;
            }
            
            return _result;
        }
    }
    
    /**
     * Adapts a Runnable: the task uses itself as its Callable, so SyncTask.run() calls call(),
     * which runs the wrapped runnable and yields null.
     */
    class SyncVoidTask extends SyncTask<Void> implements Callable<Void> {
        Runnable _runnable;
        
        SyncVoidTask(Runnable target)
        {
            super(null);
            // super(null) can't pass this, so the target is set right after; the task must not run
            // before this line.
            _target = this;
            _runnable = target;
        }

        @Override
        public Void call() throws Exception
        {
            _runnable.run();
            return null;
        }
    }    
}
