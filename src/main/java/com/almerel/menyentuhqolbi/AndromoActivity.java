package com.almerel.menyentuhqolbi;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// The base of the app's screens: it sets the screen's layout and title and tells whether it has a parent to go up to.
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ParentChecker {
        // True when one of the screen's parent candidates is another screen than itself
        public boolean isReachable(AndromoActivity activity, String style) {
            String own = activity.getClass().getSimpleName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!own.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar action_bar = getSupportActionBar();
        if (action_bar != null) {
            action_bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate_common) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }
}
