/*
 * Full-screen picture browser. It has a header with a back button that finishes the hosting
 * Activity, a swipeable pager of images, and a footer with a page counter and description.
 * setPicture builds one page view per path up front: web addresses go to GetImageAsyncTask along
 * with the page's error and loading panels, while other paths are decoded from local files right
 * away. The pages are kept in listViews and served by a PagerAdapter that adds and removes those
 * same views. A page-change listener keeps the counter and description in step with the page on
 * screen.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.R;

import java.util.ArrayList;

public class CustomPicturePager extends RelativeLayout
{
    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Parallel lists: the description at index i belongs to the picture at index i.
     */
    private ArrayList<String> listImgUrl;
    private ArrayList<String> listImgDes;
    private ArrayList<View> listViews;
    private CustomViewPager customViewPager;
    private Button btnBack;
    private TextView txtPictureNum;
    private TextView txtDescription;
    /**
     * Page count, taken from the size of the URL list on each setPicture call.
     */
    private int pictureSize;

    /**
     * Public fields, so outside code can reach the header and footer bars directly.
     */
    public LinearLayout lyt_header;
    public LinearLayout lyt_footer;

    public CustomPicturePager(Context context)
    {
        super(context);
        this.context = context;
        this.initView();
    }

    public CustomPicturePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initView();
    }

    public CustomPicturePager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.initView();
    }

    private void initView()
    {
        this.layoutInflater = LayoutInflater.from(this.context);
        this.layoutInflater.inflate(R.layout.custom_picture_pager, this, true);

        this.lyt_header = (LinearLayout) this.findViewById(R.id.lyt_header);
        this.btnBack = (Button) this.findViewById(R.id.btnBack);
        this.lyt_footer = (LinearLayout) this.findViewById(R.id.lyt_footer);
        this.txtPictureNum = (TextView) this.findViewById(R.id.txtPictureNum);
        this.txtDescription = (TextView) this.findViewById(R.id.txtDescription);

        // The context is cast to an Activity on every click, so this view must live in an
        // Activity.
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });
    }

    /**
     * imgUrl sets the page count. imgDes may be null or empty, in which case descriptions are
     * skipped.
     */
    public void setPicture(ArrayList<String> imgUrl, ArrayList<String> imgDes) {
        this.listImgUrl = imgUrl;
        this.listImgDes = imgDes;
        pictureSize = imgUrl.size();

        LinearLayout lyt_load_error;
        LinearLayout lyt_loading;

        this.listViews = new ArrayList<View>();

        customViewPager = (CustomViewPager) this.findViewById(R.id.viewPager_picture);
        for (int i = 0; i < pictureSize; i++) {
            View view = this.layoutInflater.inflate(R.layout.custom_picture_pager_view, null);
            CustomPictureView customPictureView = (CustomPictureView) view.findViewById(R.id.customPictureView);
            lyt_load_error = (LinearLayout) view.findViewById(R.id.lyt_load_error);
            lyt_loading = (LinearLayout) view.findViewById(R.id.lyt_loading);

            if (this.listImgUrl.get(i).startsWith("http://") || this.listImgUrl.get(i).startsWith("https://")) {
                GetImageAsyncTask getImageAsyncTask = new GetImageAsyncTask(customPictureView, lyt_load_error, lyt_loading);
                getImageAsyncTask.execute(listImgUrl.get(i));
            } else {
                // Local files need no loading or error panel, so both are hidden before decoding.
                lyt_load_error.setVisibility(View.GONE);
                lyt_loading.setVisibility(View.GONE);

                // decodeFile returns null when the file cannot be decoded; the page then stays
                // without an image.
                Bitmap bitmap = BitmapFactory.decodeFile(this.listImgUrl.get(i));
                if (bitmap != null) {
                    customPictureView.setImageBitmap(bitmap);
                }
            }
            this.listViews.add(view);
        }

        // With the limit equal to the page count, the pager keeps every page attached instead of
        // destroying distant ones.
        customViewPager.setOffscreenPageLimit(pictureSize);
        customViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pictureSize;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Returns the prebuilt view itself as the page key, which isViewFromObject then
            // compares by identity.
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(listViews.get(position), 0);
                return listViews.get(position);
            }

            // Only detaches the view. It stays in listViews and is added back when the page is
            // needed again.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(listViews.get(position));
            }
        });

        customViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With 5 pictures, index 2 reads 3/5. The position is the leftmost page on screen,
                // so during a swipe the counter follows that page.
                txtPictureNum.setText(String.valueOf(position + 1) + "/" + String.valueOf(pictureSize));

                // An empty description leaves the previous page's text in place rather than
                // clearing it.
                if (listImgDes != null && listImgDes.size() > 0) {
                    String description = listImgDes.get(position);
                    if(!description.isEmpty())
                        txtDescription.setText(description);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Each time a page is selected, its picture is set back to FIT_CENTER scaling.
                CustomPictureView imageView = (CustomPictureView) listViews.get(position).findViewById(R.id.customPictureView);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        });

        // Starts on the first picture.
        customViewPager.setCurrentItem(0, true);
    }
}
