/*
 * Defers an action post: the constructor captures nine arguments in final fields, and run hands
 * them in the same order to MainActivity.postAction, so the call can be queued now and made later.
 */
package eu.belravia.nativeapp;

public final class ActionPostTask implements Runnable {
    public final MainActivity main;
    public final int mine;
    public final String route;
    public final int account;
    public final String action;
    public final String csrf;
    public final String value;
    public final int target;
    public final Runnable after;

    public ActionPostTask(MainActivity main, int mine, String route, int account, String action, String csrf, String value, int target, Runnable after) {
        this.main = main;
        this.mine = mine;
        this.route = route;
        this.account = account;
        this.action = action;
        this.csrf = csrf;
        this.value = value;
        this.target = target;
        this.after = after;
    }

    @Override
    public final void run() {
        // Strings and ints cannot change once captured, so whenever run happens it passes the
        // values as they were when the task was built.
        MainActivity.postAction(this.main, this.mine, this.route, this.account, this.action, this.csrf, this.value, this.target, this.after);
    }
}
