/*
 * Application entry point that only defers to AppApplication's startup.
 */
package com.dalvivo.myapp;

import com.dalvivo.actibook.application.AppApplication;

public class MyApplication extends AppApplication {	

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
}
