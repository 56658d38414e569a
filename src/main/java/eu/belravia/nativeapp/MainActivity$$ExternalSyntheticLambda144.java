package eu.belravia.nativeapp;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Runnable that forwards a dialog, a layout, a button, three Strings and three ints to a static
 * MainActivity method. The view references are kept for as long as this object lives. Holding it
 * past the dialog's lifetime keeps those views reachable.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda144 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ AlertDialog f$7;
    public final /* synthetic */ LinearLayout f$8;
    public final /* synthetic */ Button f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda144(MainActivity activity, String firstText, String secondText, String thirdText, int firstNumber, int secondNumber, int thirdNumber, AlertDialog dialog, LinearLayout layout, Button button) {
        this.f$0 = activity;
        this.f$1 = firstText;
        this.f$2 = secondText;
        this.f$3 = thirdText;
        this.f$4 = firstNumber;
        this.f$5 = secondNumber;
        this.f$6 = thirdNumber;
        this.f$7 = dialog;
        this.f$8 = layout;
        this.f$9 = button;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$Ex8E5uBFWL4OMWm4IjGDu_I0QbM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
