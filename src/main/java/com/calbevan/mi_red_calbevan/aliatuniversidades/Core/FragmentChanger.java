/*
 * Swaps the screen shown in nav_host_fragment. Each fragment is tagged and pushed on the back
 * stack under the same tag, so Back returns to the previous screen.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

public class FragmentChanger {
    /**
     * A transaction is committed only if no fragment has this tag or the tagged one is not
     * visible. When the tagged screen is already showing, nothing happens, so repeated taps do not
     * stack copies.
     */
    public static void changeFragment(String tag, Fragment fragment, FragmentManager fm) {
        Fragment whereIam = fm.findFragmentByTag(tag);
        FragmentTransaction ft = fm.beginTransaction();

        // The modal screen gets only enter and exit animations, so going back from it plays none.
        if (tag.equals(C.MESA_MODAL_FRAGMENT))
            ft.setCustomAnimations(R.anim.left_in, R.anim.left_out);
        else
            ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);

        if (whereIam == null) {
            ft.replace(R.id.nav_host_fragment, fragment, tag);
            ft.addToBackStack(tag);
            ft.commit();
        }
        else if(!whereIam.isVisible()) {
            ft.replace(R.id.nav_host_fragment, fragment, tag);
            ft.addToBackStack(tag);
            ft.commit();
        }
    }

    /**
     * Opens a screen only when neither the notification list nor a detail screen is registered.
     * The new fragment is tagged as the list whatever it actually is.
     */
    public static void changeFragmentToNotification(Fragment fragment, FragmentManager fm) {
        Fragment notification = fm.findFragmentByTag(C.NOTIFICATION_DETAIL_FRAGMENT);
        Fragment notifications = fm.findFragmentByTag(C.NOTIFICATIONS_FRAGMENT);
        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
        if (notification == null && notifications == null) {
            ft.replace(R.id.nav_host_fragment, fragment, C.NOTIFICATIONS_FRAGMENT);
            ft.addToBackStack(C.NOTIFICATIONS_FRAGMENT);
            ft.commit();
        }
    }
}
