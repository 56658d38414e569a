package eu.belravia.nativeapp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;

/**
 * Click listener that passes its six stored values, then the clicked view, to a static
 * MainActivity method. The BooleanSupplier is called by that method, not here, so it gives its
 * answer at click time rather than when the listener was created.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda173 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ BooleanSupplier f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ Button f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda173(MainActivity activity, int firstNumber, int secondNumber, LinearLayout layout, BooleanSupplier supplier, EditText editText, Button button) {
        this.f$0 = activity;
        this.f$1 = firstNumber;
        this.f$2 = secondNumber;
        this.f$3 = layout;
        this.f$4 = supplier;
        this.f$5 = editText;
        this.f$6 = button;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$VK5ccTnHgt9ZNUpj5AKreYgQXW0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
