/*
 * Shows a full-screen image tutorial in a ViewPager, with a row of indicator dots and a footer
 * button. The caller passes image resource ids in "images", the final footer drawable in
 * "lastbutton" and a non-empty "name". Invalid extras end the screen with RESULT_CANCELED.
 * loadImages adds one page and one dot per image, plus a trailing page with no dot. Swiping onto
 * that trailing page, or tapping the footer on the last image, finishes with RESULT_OK.
 * currentPage, updated in onPageSelected, decides the footer image and what a footer tap does.
 */
package com.torvitro.hitmeup.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvitro.hitmeup.App;
import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.SessionActivity;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;

/**
 * 全画面表示のチュートリアル
 */
public class TutorialFullScreenActivity extends SessionActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    private ViewPager viewPager;
    private TutorialPagerAdapter adapter;
    private int[] images;
    private int lastButton;
    private String name;
    private ImageView footerImage;

    private LinearLayout pageIndicator;
    private ArrayList<View> pageIndicators;
    private int currentPage;

    /**
     * Sets up the empty dot list and page 0 before initViews adds any pages.
     */
    public TutorialFullScreenActivity() {
        currentPage = 0;
        pageIndicators = new ArrayList<>();

    }

    private void initViews() {

        setContentView(R.layout.activity_tutorial);
        getActionBar().hide();
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        footerImage = (ImageView) findViewById(R.id.image_footer);
        pageIndicator = (LinearLayout) findViewById(R.id.layout_page);
        View footer = findViewById(R.id.view_footer);
        footer.setOnClickListener(this);

        viewPager.addOnPageChangeListener(this);

        adapter = new TutorialPagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        boolean isParameterInvalid = false;
        try {
            // getExtras returns null when the intent carries no extras; the exception this causes
            // is caught below and counts as invalid input.
            images = getIntent().getExtras().getIntArray("images");
            lastButton = getIntent().getExtras().getInt("lastbutton");
            name = getIntent().getExtras().getString("name");
            if (images == null) {
                isParameterInvalid = true;
            }
            // getInt returns 0 for a missing key, so an absent "lastbutton" also counts as
            // invalid.
            if (lastButton == 0) {
                isParameterInvalid = true;
            }
            if (TextUtils.isEmpty(name)) {
                isParameterInvalid = true;
            }
        } catch (Exception e) {
            // パラメータが読めない場合も不正として扱う
            isParameterInvalid = true;
        }
        if (isParameterInvalid) {
            // The views are already built here, but the screen closes before any page is added.
            setResult(RESULT_CANCELED);
            finish();
        } else {
            loadImages();
            updateFooter();
        }
    }

    /**
     * Every call adds a page to the adapter, but only a non-zero image also adds a dot. Each dot
     * after the first is preceded by a margin view, and the first dot starts enabled to match page
     * 0.
     */
    private void addPage(int image) {
        if (image == 0) {
            //最後のページングは処理しない
        } else {
            boolean first = false;
            if (pageIndicators.size() == 0) {
                first = true;
            }
            if (!first) {
                View view = LayoutInflater.from(this).inflate(R.layout.tutorial_pager_margin, null);
                pageIndicator.addView(view);
            }

            View view = LayoutInflater.from(this).inflate(R.layout.tutorial_pager, null);
            pageIndicator.addView(view);
            if (first) {
                view.setBackgroundResource(R.drawable.tutorial_fullscreen_pager_enable);
            } else {
                view.setBackgroundResource(R.drawable.tutorial_fullscreen_pager_disable);
            }
            pageIndicators.add(view);
        }
        adapter.addImage(image);
    }

    private void loadImages() {
        for (int image : images) {
            addPage(image);
        }
        // The trailing 0 page has no dot and marks the end. With 3 images the adapter holds 4
        // pages, and selecting page 3 finishes the tutorial.
        addPage(0);
        adapter.notifyDataSetChanged();
    }

    /**
     * count - 2 is the last real image. With 3 images (count 4), pages 0 and 1 show the arrow and
     * page 2 shows the lastButton drawable.
     */
    private void updateFooter() {
        if (currentPage < adapter.getCount() - 2) {
            footerImage.setImageResource(R.drawable.tutorial_common_btn_arrow);
            return;
        }

        if (currentPage == adapter.getCount() - 2) {
            footerImage.setImageResource(lastButton);
            return;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_footer:
                // Before the last real image, a tap moves one page forward, which then triggers
                // onPageSelected. On the last image, the tap finishes with RESULT_OK.
                if (currentPage < adapter.getCount() - 2) {
                    viewPager.setCurrentItem(currentPage + 1);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The trailing page's position matches no dot, so selecting it turns every dot off just
        // before the screen closes.
        for (int i = 0; i < pageIndicators.size(); i++) {
            if (i == position) {
                pageIndicators.get(i).setBackgroundResource(R.drawable.tutorial_fullscreen_pager_enable);
            } else {
                pageIndicators.get(i).setBackgroundResource(R.drawable.tutorial_fullscreen_pager_disable);
            }
        }
        // Reaching the trailing page counts as completion. It returns RESULT_OK without updating
        // currentPage or the footer.
        if (position == adapter.getCount() - 1) {
            setResult(RESULT_OK);
            finish();
        } else {
            currentPage = position;
            updateFooter();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so returning to this screen records the screen name again.
        TagManager tagManager = TagManager.getInstance(App.getAppContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push("screenName", "tutorial");
    }

    /**
     * Holds image resource ids in page order, including the trailing 0 that loadImages adds last.
     */
    public class TutorialPagerAdapter extends PagerAdapter {

        private ArrayList<Integer> images;
        private Context context;
        private LayoutInflater inflater;

        public TutorialPagerAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.images = new ArrayList<>();
        }

        public void addImage(Integer image) {
            images.add(image);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public int getCount() {
            return images.size();
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Integer image = images.get(position);
            View view = inflater.inflate(R.layout.item_tutorial_fullscreen, null);
            ImageView mainImage = (ImageView) view.findViewById(R.id.image_tutorial);
            mainImage.setImageResource(image);
            container.addView(view);
            return view;
        }

        /**
         * instantiateItem returns the page view itself as its key, so comparing identity is
         * enough, and destroyItem removes that same view.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

    }

}
