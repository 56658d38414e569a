package eu.belravia.nativeapp;

import android.content.DialogInterface;

import java.util.List;

import org.json.JSONArray;

/**
 * Dialog click listener that passes its six stored values, then the clicked dialog and the 'which'
 * index, to a static MainActivity method. The stored values come first and the callback arguments
 * last.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda101 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ JSONArray f$3;
    public final /* synthetic */ List f$4;
    public final /* synthetic */ Runnable f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda101(MainActivity activity, String text, int number, JSONArray array, List list, Runnable runnable) {
        this.f$0 = activity;
        this.f$1 = text;
        this.f$2 = number;
        this.f$3 = array;
        this.f$4 = list;
        this.f$5 = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.$r8$lambda$_OXom1hphD5sI30ODCBUHrFp_AI(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, dialog, which);
    }
}
