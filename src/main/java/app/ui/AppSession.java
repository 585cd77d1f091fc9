/*
 * Creates one shared instance on the first getInstance call and returns it after that; the
 * instance holds no state.
 */
package app.ui;

public class AppSession {
    private static AppSession instance;

    public static AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }
}
