// Stand-in for com.arialyy.aria.core.scheduler.AptNormalTaskListener (Aria, not served by any
// registry): the base of the generated listener proxies, which override every callback.
package com.arialyy.aria.core.scheduler;

public abstract class AptNormalTaskListener<TASK> {
    public abstract void onTaskStart(TASK task);

    public abstract void onTaskRunning(TASK task);

    public abstract void onTaskComplete(TASK task);

    public abstract void onTaskFail(TASK task, Exception e);

    public abstract void onTaskStop(TASK task);

    public abstract void onTaskCancel(TASK task);

    public abstract void onTaskResume(TASK task);

    public abstract void setListener(Object obj);
}
