/*
 * The screen reads the user once from app in onCreate and keeps that bean. The nickname and
 * picture rows are started for a result, and onActivityResult changes the same bean, saves it
 * through app and redraws it with refreshUser. The share row builds a fresh grid dialog each time
 * it is tapped, and a tap on a grid cell is handled by this activity's onItemClick, which maps the
 * cell's position back to a target.
 */
package net.dx.lx.myself;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import net.dx.boutique.lib.BoutiqueActivity;
import net.dx.boutique.lib.BoutiqueApi;
import net.dx.lx.ModifyPictureActivity;
import net.dx.lx.R;
import net.dx.lx.base.BaseActivity;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.utils.LogUtil;
import net.dx.utils.StringUtil;
import net.dx.views.CircleImageView;

/**
 * The local user's own screen: avatar, nickname, the data saved and the version. Its rows open
 * the nickname and picture screens (their results are saved to the user), help, the store, the
 * free-flow invite and the share dialog.
 */
public class MySelfActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /** The share targets, with their names and icons at the same index. */
    static final SHARE_MEDIA[] SHARE_MEDIAS = { SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE, SHARE_MEDIA.QQ, SHARE_MEDIA.RENREN, SHARE_MEDIA.SMS,
            SHARE_MEDIA.DOUBAN, SHARE_MEDIA.YIXIN, SHARE_MEDIA.YIXIN_CIRCLE, SHARE_MEDIA.EMAIL };
    /**
     * These are Integer rather than int so they can back an ArrayAdapter. The grid position picked
     * in onItemClick indexes SHARE_MEDIAS directly, so all three arrays must keep the same order
     * and length.
     */
    static final Integer[] SHARE_NAMES = { R.string.share_sina, R.string.share_tencent, R.string.share_wenxin,
            R.string.share_wenxin_circle, R.string.share_qq_zone, R.string.share_qq, R.string.share_renren,
            R.string.share_sms, R.string.share_douban, R.string.share_yixin, R.string.share_yixin_circle,
            R.string.share_email };
    static final int[] SHARE_ICONS = { R.drawable.share_sina_weibo, R.drawable.share_tenxu_weibo,
            R.drawable.share_weixin, R.drawable.share_weixin_circle, R.drawable.share_qq_zone, R.drawable.share_qq,
            R.drawable.share_renren, R.drawable.share_sms, R.drawable.share_douban, R.drawable.share_yixin,
            R.drawable.share_yixin_circle, R.drawable.share_email };

    /**
     * This is the activity itself, passed to postShare.
     */
    Context context;
    private CircleImageView pictureView;
    private TextView nicknameView, flowValueView, flowUnitView, versionView;
    private AlertDialog shareDialog;

    /**
     * The app's user bean; every change made here goes back through app.saveUserInfo.
     */
    private UserInfoBean user;
    private UMSocialService socialService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myself);
        setupTopBar(R.string.myself, 0, 0, true);

        context = this;
        user = app.getUserInfo();
        socialService = UMServiceFactory.getUMSocialService("com.umeng.share");

        pictureView = (CircleImageView) findViewById(R.id.ay_myself_iv_picture);
        nicknameView = (TextView) findViewById(R.id.ay_myself_tv_nickname);
        flowValueView = (TextView) findViewById(R.id.ay_myself_tv_flow_value);
        flowUnitView = (TextView) findViewById(R.id.ay_myself_tv_flow_unit);
        versionView = (TextView) findViewById(R.id.ay_myself_tv_version);

        pictureView.setOnClickListener(this);
        nicknameView.setOnClickListener(this);
        findViewById(R.id.ay_myself_tv_help).setOnClickListener(this);
        findViewById(R.id.ay_myself_tv_apps).setOnClickListener(this);
        findViewById(R.id.ay_myself_tv_share).setOnClickListener(this);
        findViewById(R.id.ay_myself_tv_free_invite).setOnClickListener(this);

        try {
            // The version row shows "V" and then the installed versionName; if the lookup fails,
            // the row keeps its layout text.
            versionView.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(e);
        }
        // The first draw of the user happens here, only after every view it writes to has been
        // found.
        refreshUser();
    }

    private void refreshUser() {
        // user.picture indexes AppConfig.defaultPictures, so it must stay within that array.
        pictureView.setImageResource(AppConfig.defaultPictures[user.picture]);
        nicknameView.setText(user.getNickname());
        // splitBytes gives the amount at index 0 and its unit at index 1, and they fill two
        // separate views.
        String[] flow = StringUtil.splitBytes(user.flow);
        flowValueView.setText(flow[0]);
        flowUnitView.setText(flow[1]);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Ids that have no case here do nothing.
        switch (v.getId()) {
            case R.id.ay_myself_tv_nickname:
                intent = new Intent(activity, ModifyNicknameActivity.class);
                intent.putExtra("key_nickname", user.getNickname());
                // The request code tells onActivityResult which field to update.
                startPageForResult(intent, AppConfig.requestCodeOne);
                break;
            case R.id.ay_myself_iv_picture:
                intent = new Intent(activity, ModifyPictureActivity.class);
                intent.putExtra("key_picture", user.picture);
                // The picture screen gets the current picture and the count of chances left.
                intent.putExtra("key_chance_count", user.chanceCount);
                startPageForResult(intent, AppConfig.requestCodeTwo);
                break;
            case R.id.ay_myself_tv_help:
                startPage(new Intent(activity, HelpActivity.class));
                break;
            case R.id.ay_myself_tv_apps:
                intent = new Intent(activity, BoutiqueActivity.class);
                intent.putExtra("class_code", BoutiqueApi.CATEGORY_ALL);
                intent.putExtra("title_custom", getString(R.string.myself_apps));
                startPage(intent);
                break;
            case R.id.ay_myself_tv_free_invite:
                startPage(new Intent(activity, Invite4FreeflowActivity.class));
                break;
            case R.id.ay_myself_tv_share:
                showShareDialog();
                break;
        }
    }

    /**
     * The grid of share targets; its cancel button holds the dialog in its tag for
     * DialogDismissListener.
     */
    private void showShareDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_share, null);
        GridView gridView = (GridView) view.findViewById(R.id.dialog_share_gv);
        Button cancelButton = (Button) view.findViewById(R.id.share_cancel_btn);
        // A new dialog replaces shareDialog each time, so onItemClick always dismisses the one now
        // showing.
        shareDialog = new AlertDialog.Builder(this).setTitle(R.string.share_title).setView(view).create();
        gridView.setAdapter(new ArrayAdapter<Integer>(this, R.layout.gv_share_item, R.id.share_text, SHARE_NAMES) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ArrayAdapter fills the TextView with the item's toString, which is the resource
                // number, so the next line replaces it with the string the id names.
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setText(SHARE_NAMES[position]);
                // The icon is drawn above the text.
                item.setCompoundDrawablesWithIntrinsicBounds(0, SHARE_ICONS[position], 0, 0);
                return item;
            }
        });
        gridView.setOnItemClickListener(this);
        // The listener gets the dialog to dismiss from the button's tag.
        cancelButton.setTag(shareDialog);
        cancelButton.setOnClickListener(new DialogDismissListener(this));
        shareDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        shareDialog.dismiss();
        // position is the grid cell tapped, e.g. 2 gives SHARE_MEDIA.WEIXIN.
        socialService.postShare(context, SHARE_MEDIAS[position], new ShareResultListener(this));
    }

    /**
     * A new nickname, or a new picture (which uses one of the week's chances), is saved to the
     * user and shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed screen changes nothing and saves nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case AppConfig.requestCodeOne:
                user.setNickname(data.getStringExtra("key_nickname"));
                break;
            case AppConfig.requestCodeTwo:
                // If the result has no picture extra, the current picture is kept, but the next
                // line still uses up a chance.
                user.picture = data.getIntExtra("key_picture", user.picture);
                user.chanceCount--;
                break;
            default:
                // Other request codes return before the save and the redraw.
                return;
        }
        // The bean is saved first and then redrawn, so the screen shows what was stored.
        app.saveUserInfo(user);
        refreshUser();
    }
}
