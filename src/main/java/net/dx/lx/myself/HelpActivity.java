/*
 * Help screen whose two buttons lead to the flows for creating a home or joining one by scanning.
 * onCreate sets the layout and top bar and makes the activity the click listener of both buttons,
 * and onClick routes by view id.
 */
package net.dx.lx.myself;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.dx.lx.R;
import net.dx.lx.base.BaseActivity;
import net.dx.lx.home.CreateHomeActivity;
import net.dx.lx.home.ScanHomeActivity;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    private Button createButton;
    private Button joinButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        setupTopBar(R.string.help, 0, 0, true);

        createButton = (Button) findViewById(R.id.ay_help_btn_create);
        joinButton = (Button) findViewById(R.id.ay_help_btn_join);

        createButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ay_help_btn_create:
                startActivity(new Intent(activity, CreateHomeActivity.class));
                // Only the create path gets the scale-in and fade-out transition; join keeps the
                // default animation.
                overridePendingTransition(R.anim.scale_action_in, R.anim.alpha_action_out);
                break;
            case R.id.ay_help_btn_join:
                startActivity(new Intent(activity, ScanHomeActivity.class));
                break;
        }
    }

}
