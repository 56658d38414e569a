package eu.belravia.nativeapp;

import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;

/**
 * Checked-change listener that passes the stored button, label, array and list, then the toggled
 * view and its new state, to a static MainActivity method. The stored button and the callback's
 * buttonView are passed separately.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda3 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ CompoundButton f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ JSONArray f$3;
    public final /* synthetic */ List f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda3(MainActivity activity, CompoundButton button, TextView textView, JSONArray array, List list) {
        this.f$0 = activity;
        this.f$1 = button;
        this.f$2 = textView;
        this.f$3 = array;
        this.f$4 = list;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MainActivity.$r8$lambda$BRUOhV_XQdoNOjqcjnswM27TsKs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, buttonView, isChecked);
    }
}
