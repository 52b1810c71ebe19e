/*
 * Closes the boutique screen by finishing the BoutiqueActivity given at construction whenever the
 * view is clicked.
 */
package net.dx.boutique.lib;

import android.view.View;

class BoutiqueCloseClickListener implements View.OnClickListener
{
    final BoutiqueActivity activity;

    BoutiqueCloseClickListener(BoutiqueActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.finish();
    }
}
