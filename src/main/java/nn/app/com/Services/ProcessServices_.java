/*
 * Subclass that hands out one lazily created instance bound to the application context and moves
 * addMusic onto a background executor. On its first call, getInstance_ builds the instance with
 * the view-change notifier cleared, then restores the notifier. The constructor stores the context
 * in context_, not in the superclass field. setContext must therefore still be called before
 * superclass methods use a context.
 */
package nn.app.com.Services;

import android.content.Context;

import nn.app.Interface.IOnFinish;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProcessServices_
    extends ProcessServices {


    private static ProcessServices_ instance_;

    private Context context_;

    private ProcessServices_(Context context) {
        context_ = context;
    }

    public static ProcessServices_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ProcessServices_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    @Override
    public void addMusic(final String videoLink, final String audioLink, final float volumeVideo, final float volumeAudio, final boolean isRepeatAudio, final IOnFinish callBack) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    ProcessServices_.super.addMusic(videoLink, audioLink, volumeVideo, volumeAudio, isRepeatAudio, callBack);
                } catch (Throwable e) {
                    // Any throwable from the work, including one from the callback, goes to the
                    // default uncaught exception handler instead of being lost on the worker
                    // thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
