package com.mivorio.dev713334.app773550;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of every screen: applies the detail overrides to the theme, lets the subclass set its
 * content view, shows the title in the action bar with Up where a parent can be reached, and
 * starts the first parent class when Up is pressed.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /**
     * Answers questions about the theme the app runs under.
     */
    public static class ThemeHelper {
        /**
         * True when the name of the context's theme (the activity's own, else the application's)
         * contains style, ignoring case; "material" picks out the Material themes.
         */
        public boolean hasStyle(Context context, String style) {
            // The application's theme is the default. An activity that declares its own theme
            // overrides it.
            int themeId = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    int activityTheme = context.getPackageManager()
                            .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                    // 0 means the activity declares no theme of its own.
                    if (activityTheme != 0) {
                        themeId = activityTheme;
                    }
                } catch (Exception e) {
                    // Not a declared activity: the application's theme stands.
                }
            }
            // With no theme at all there is no name to test.
            if (themeId == 0) {
                return false;
            }
            String name = context.getResources().getResourceEntryName(themeId);
            // Case is folded with Locale.US so the device locale can't change the letters. For
            // example, a theme entry "AppTheme.MaterialLight" matches "material".
            return name.toLowerCase(Locale.US).contains(style.toLowerCase(Locale.US));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied to the theme before super.onCreate and before the content is inflated, so the
        // views pick the overrides up.
        int overrides = getDetailOverridesResId();
        if (overrides != 0) {
            getTheme().applyStyle(overrides, true);
        }
        super.onCreate(savedInstanceState);

        if (getHandleCustomWindowColor()) {
            getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.window_background)));
        }

        // The subclass layout is set here, before the action bar is read. Code after
        // super.onCreate in a subclass can therefore find its views.
        setContentView();

        // There is no action bar under a theme without one. The title and Up are then left as they
        // are.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(isToolbarEnabled());
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Ads are loaded after the first frame so that they never hold up the screen.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets the screen's layout; called from onCreate after the theme is set up.
     */
    protected abstract void setContentView();

    /**
     * Style applied over the theme before the content is set; 0 applies none.
     */
    protected int getDetailOverridesResId() {
        return isDetailActivity() ? R.style.DetailOverrides_UnpinnedNoImage : 0;
    }

    /**
     * True when the app's window colour replaces the theme's window background.
     */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int resId) {
        // The title is set only when the toolbar is shown.
        if (isToolbarEnabled()) {
            setTitle(resId);
        }
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the screens Up may lead to, the first one preferred.
     */
    public String[] getParentClassNamesArray() {
        // No parents by default, so Up is left to the default handling unless a subclass names
        // some.
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable and the list is not empty. Otherwise
        // the item goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                Intent up = new Intent().setClassName(this, parents[0]);
                // CLEAR_TOP brings back a parent already in the task instead of stacking a new
                // one. finish then removes this screen.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
