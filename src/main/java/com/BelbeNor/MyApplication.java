/*
 * Creates one LifeDatabase when the application starts and holds it for activities, such as
 * RegionTicks, that fetch it through the getter.
 */
package com.BelbeNor;

import android.app.Application;

public class MyApplication extends Application {

    private LifeDatabase checklistdb;

    @Override
    public void onCreate() {
        super.onCreate();
        checklistdb = new LifeDatabase(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    public void setChecklistdb(LifeDatabase checklistdb) {
        this.checklistdb = checklistdb;
    }

    public LifeDatabase getChecklistdb() {
        return this.checklistdb;
    }

}
