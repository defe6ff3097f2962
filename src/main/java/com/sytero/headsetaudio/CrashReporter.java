/*
 * Acts as the default uncaught-exception handler. It turns the throwable's stack trace and the
 * device's build fields into a text report, opens ExceptionText with that report, and then ends
 * the process.
 */
package com.sytero.headsetaudio;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Supplies the context used to start the report screen.
     */
    private final Activity activity;
    private final String lineSeparator = "\n";

    public CrashReporter(Activity ctx) {
        activity = ctx;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        String errorReport = "";

        // Build.VERSION.SDK is the API level in string form.
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String id = Build.ID;
        String product = Build.PRODUCT;
        String sdk = Build.VERSION.SDK;
        String release = Build.VERSION.RELEASE;
        String incremental = Build.VERSION.INCREMENTAL;

        // The whole report travels to the report screen in the "exception" extra of this intent.
        Intent intent = new Intent(activity, ExceptionText.class);
        errorReport = "The Bluetooth Audio Manager Has CRASHED"      + lineSeparator + lineSeparator +
                "Pleaease send this screenshot to support@vendor.example for us to understand and fix the problem" + lineSeparator +
                "Screenshot can be saved in some phones by Presssing and Holding Home+Power buttons for 4 seconds" +
                lineSeparator + "************ CAUSE OF ERROR ************" + lineSeparator
                + stacktrace + lineSeparator +
                "************ DEVICE INFORMATION ***********" + lineSeparator +
                "Brand: " + brand + lineSeparator +
                "Device: " + device + lineSeparator +
                "Model: " + model + lineSeparator +
                "Id: " + id + lineSeparator +
                "Product: " + product + lineSeparator
                + lineSeparator +
                "************ FIRMWARE ************" + lineSeparator +
                "SDK: " + sdk + lineSeparator +
                "Release: " + release + lineSeparator +
                "Incremental: " + incremental + lineSeparator;

        intent.putExtra("exception", errorReport);
        activity.startActivity(intent);

        //kill the crashed process
        Process.killProcess(Process.myPid());
        // Called after killProcess on the own pid, as a second way to end the process with status
        // 10.
        System.exit(10);
    }

}
