package com.talvato.android.quinoa.lib;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

/**
 * Base of the SDK's scheduled services: gives each one the QuinoaContext of the host app when it is
 * created, runs its task when the network manager says the task is due, and lets it clean up when
 * it is destroyed.
 */
public abstract class BaseGcmTaskService extends GcmTaskService {

    private QuinoaContext quinoaContext;

    public abstract void initializeTask(QuinoaContext quinoaContext);

    public abstract int runTask(TaskParams taskParams);

    public abstract void destroyTask();

    @Override
    public void onCreate() {
        super.onCreate();
        quinoaContext = new QuinoaContext(this);
        initializeTask(quinoaContext);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        return runTask(taskParams);
    }

    @Override
    public void onDestroy() {
        destroyTask();
        super.onDestroy();
    }

    protected QuinoaContext getQuinoaContext() {
        return quinoaContext;
    }
}
