package eu.belravia.nativeapp;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Runnable that forwards two JSONObjects, a dialog, a layout, a button, two ints and three Strings
 * to a static MainActivity method. The JSONObject references are fixed, but their contents can
 * still change before run() is called. The method sees the contents as they stand when it runs.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda163 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ AlertDialog f$3;
    public final /* synthetic */ LinearLayout f$4;
    public final /* synthetic */ Button f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ String f$10;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda163(MainActivity activity, JSONObject firstObject, int firstNumber, AlertDialog dialog, LinearLayout layout, Button button, JSONObject secondObject, int secondNumber, String firstText, String secondText, String thirdText) {
        this.f$0 = activity;
        this.f$1 = firstObject;
        this.f$2 = firstNumber;
        this.f$3 = dialog;
        this.f$4 = layout;
        this.f$5 = button;
        this.f$6 = secondObject;
        this.f$7 = secondNumber;
        this.f$8 = firstText;
        this.f$9 = secondText;
        this.f$10 = thirdText;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$17HtQmbCmjSetXVv8ZqfVqq3DKs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
