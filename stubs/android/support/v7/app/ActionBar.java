// Stand-in for the support library's ActionBar, under the shrunk member names the app calls;
// each forwards to the framework action bar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the home area. */
    public void a() {
        bar.setDisplayShowHomeEnabled(true);
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean homeButton) {
        bar.setHomeButtonEnabled(homeButton);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
