package eu.belravia.nativeapp;

import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that forwards ten stored values to a static MainActivity method, among them a
 * BooleanSupplier, a layout, a List and a Map. The collections are shared by reference. Anything
 * the method adds or removes is seen by the code that built this Runnable.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda4 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ BooleanSupplier f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ LinearLayout f$4;
    public final /* synthetic */ JSONObject f$5;
    public final /* synthetic */ JSONArray f$6;
    public final /* synthetic */ List f$7;
    public final /* synthetic */ Map f$8;
    public final /* synthetic */ JSONObject f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda4(MainActivity activity, BooleanSupplier supplier, int firstNumber, int secondNumber, LinearLayout layout, JSONObject firstObject, JSONArray array, List list, Map map, JSONObject secondObject) {
        this.f$0 = activity;
        this.f$1 = supplier;
        this.f$2 = firstNumber;
        this.f$3 = secondNumber;
        this.f$4 = layout;
        this.f$5 = firstObject;
        this.f$6 = array;
        this.f$7 = list;
        this.f$8 = map;
        this.f$9 = secondObject;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$ejgp5MnOnkoyBWAsk1eRKMvtw0k(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
