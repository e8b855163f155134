/*
 * Runs a Task with a Context either on a new thread at a given thread priority or posted to the
 * main looper. Overloads without a context use App.CONTEXT, and the background overloads without a
 * priority use THREAD_PRIORITY_BACKGROUND.
 */
package com.galvarex.cottonon.handy;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.galvarex.cottonon.App;

@SuppressWarnings("unused")
public class Async {
	
    public static void doOnBackgroundThread(Task task) {
        doOnBackgroundThread(App.CONTEXT, task);
    }
    
    public static void doOnBackgroundThread(Task task, int priority) {
        doOnBackgroundThread(App.CONTEXT, priority, task);
    }

    public static void doOnBackgroundThread(final Context context, Task task) {
        doOnBackgroundThread(context, Process.THREAD_PRIORITY_BACKGROUND, task);
    }
    
    /**
     * Each call starts a fresh thread and returns no handle, so a caller cannot join or cancel it.
     */
    public static void doOnBackgroundThread(final Context context, final int priority, final Task task) {
    	Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Set inside run because setThreadPriority applies to the calling thread, which
				// must be the new one.
				Process.setThreadPriority(priority);
		        task.execute(context);
			}
		});
    	
    	thread.start();
    }
    
    public static void doOnMainThread(Task task) {
        doOnMainThread(App.CONTEXT, task);
    }
    
    public static void doOnMainThread(final Context context, final Task task) {
    	// The task is posted rather than run inline, so even a call made on the main thread runs
    	// it later.
    	Handler handler = new Handler(context.getMainLooper());
    	handler.post(new Runnable() {
			@Override
			public void run() {
				task.execute(context);
			}
		});
    }
    
    public interface Task {
        public void execute(Context context);
    }
}
