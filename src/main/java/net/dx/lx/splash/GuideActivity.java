/*
 * Shows a full-screen, swipeable guide with one image per page and a row of dots marking the
 * current page. onCreate loads the layout and the image list, then setupViews builds one dot and
 * one stretched image per entry, gives the images to the pager adapter and listens for page
 * changes. onPageSelected moves the focused dot. The experience button stores the current version
 * code, opens MainActivity in a new task and finishes this activity.
 */
package net.dx.lx.splash;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.dx.lx.CrashApplication;
import net.dx.lx.MainActivity;
import net.dx.lx.R;
import net.dx.lx.base.BaseActivity;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    public static final String TAG = GuideActivity.class.getSimpleName();
    /**
     * Page indices matched in onPageSelected. They are the positions of guide1 and guide2 in
     * guideImages.
     */
    public static final int PAGE_FIRST = 0;
    public static final int PAGE_SECOND = 1;


    private ViewPager viewPager;
    private LinearLayout dotContainer;
    private Button experienceButton;

    private List<View> pageViews;
    private List<ImageView> dotViews;
    private GuidePagerAdapter adapter;
    /**
     * Index of the page on screen. It starts at PAGE_FIRST, so the first dot is drawn focused when
     * the dots are built.
     */
    private int currentPage = PAGE_FIRST;
    /**
     * Drawable ids of the pages. Its length sets both the number of dots and the number of pages.
     */
    private int[] guideImages = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_guide);

        guideImages = new int[]{R.drawable.guide1, R.drawable.guide2};

        viewPager = (ViewPager) findViewById(R.id.ay_guide_pager);
        dotContainer = (LinearLayout) findViewById(R.id.ay_guide_ll_dots);
        experienceButton = (Button) findViewById(R.id.ay_guide_btn_experience);
        experienceButton.setOnClickListener(this);
        // Runs after guideImages is filled and the views are found, because setupViews reads all
        // of them.
        setupViews();
    }

    private void setupViews()
    {
        dotViews = new ArrayList<ImageView>();
        ImageView dotView;

        for (int i = 0; i < guideImages.length; i++)
        {
            dotView = new ImageView(this);
            // Only the dot whose index equals currentPage gets the focused drawable. With two
            // images at start, dot 0 is focused and dot 1 is normal.
            dotView.setImageResource((currentPage == i) ? R.drawable.dot_guide_focused : R.drawable.dot_guide_normal);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Layout params take raw pixels, so the gap between dots is 20 px whatever the screen
            // density.
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            dotView.setLayoutParams(layoutParams);
            dotContainer.addView(dotView);
            dotViews.add(dotView);
        }

        pageViews = new ArrayList<View>();
        ImageView imageView;
        for (int i = 0; i < guideImages.length; i++)
        {
            imageView = new ImageView(this);
            // FIT_XY stretches each image to fill the whole page, ignoring its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            imageView.setImageResource(guideImages[i]);
            pageViews.add(imageView);
        }

        adapter = new GuidePagerAdapter(pageViews);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ay_guide_btn_experience:
            {
                // Saving the current version code is what stops SplashActivity from opening the
                // guide again. It only reopens once versionCode rises above this stored value.
                helper.putInt("sp_version_code_guide", CrashApplication.versionCode);

                Intent mainIntent = new Intent(GuideActivity.this, MainActivity.class);
                // MainActivity is started with isShowDot set to true and FLAG_ACTIVITY_NEW_TASK.
                mainIntent.putExtra("isShowDot", true);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startPage(mainIntent);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                finish();
                break;
            }
        }
    }

    /**
     * Serves the prebuilt page views. Each page's key object is the view itself, which is why
     * isViewFromObject compares by identity.
     */
    class GuidePagerAdapter extends PagerAdapter
    {

        private List<View> pages;

        public GuidePagerAdapter(List<View> pages)
        {
            this.pages = pages;
        }

        @Override
        public int getCount()
        {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // position % getCount() maps the position into the list, so with 2 pages, position 3
            // would remove page 1.
            container.removeView(pages.get(position % getCount()));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Inserts the page at index 0 of the container and returns the same view as its key.
            container.addView(pages.get(position % getCount()), 0);
            return pages.get(position);
        }

        /**
         * Ignores null observers.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            if (observer != null)
            {
                super.unregisterDataSetObserver(observer);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    /**
     * Exactly two dots are updated by hand, which fits the two guide images. A page index other
     * than 0 or 1 leaves the dots as they were.
     */
    @Override
    public void onPageSelected(int page)
    {
        // Stored before the switch so currentPage always names the page that was last selected.
        currentPage = page;
        switch (currentPage)
        {
            case PAGE_FIRST:
            {
                dotViews.get(0).setImageResource(R.drawable.dot_guide_focused);
                dotViews.get(1).setImageResource(R.drawable.dot_guide_normal);
                break;
            }
            case PAGE_SECOND:
            {
                dotViews.get(0).setImageResource(R.drawable.dot_guide_normal);
                dotViews.get(1).setImageResource(R.drawable.dot_guide_focused);
                break;
            }
        }
    }
}
