/*
 * Shows a paged list of items fetched from a server next to the user's position, inside a
 * LinearLayout that inflates its own layout. initView builds the image options, load listeners and
 * list adapter, then starts one location request. The first usable fix stores longitude and
 * latitude and starts GetPacketList, which posts them with page_no and turns the JSON reply into
 * HashMaps in arrayList, the only data the adapter's getView reads. page_no is shared by the
 * refresh and load callbacks, the public refresh method and the task: 1 restarts the list, each
 * non-empty page moves it on by one, and 0 marks the end. Tapping a row's content opens
 * HongbaoActivity with that item's fields.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.custom.CustomListView;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;
import com.dortavex.platform.jiucaigame.custom.CustomProgressDialog;
import com.dortavex.platform.jiucaigame.custom.CustomRoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context passed to a constructor must be an Activity, because openHongbaoActivity casts it to
 * one to start HongbaoActivity for a result.
 */
public class HomeContentHongbao extends LinearLayout {
    /**
     * Set by every constructor before initView runs, since initView, the adapter and the location
     * client all use it.
     */
    private Context context;
    private BDLocationListener bdLocationListener;
    /**
     * Holds one map per list item, in display order. Keys come from onPostExecute: numeric fields
     * are stored through getInt and so hold Integer, and all others hold String. getView and
     * openHongbaoActivity cast to match, so a new key must keep the same type in all three places.
     */
    private ArrayList<HashMap<String, Object>> arrayList;
    private BaseAdapter baseAdapter;
    private CustomListView customListView;
    private CustomProgressDialog customProgressDialog;
    private CustomMessageDialog customMessageDialog;
    private ImageLoader imageLoader;
    private DisplayImageOptions options_figure;
    private DisplayImageOptions options_image;
    private DisplayImageOptions options_video;
    private ImageLoadingListener imageLoadingListener_figure;
    private ImageLoadingListener imageLoadingListener_image;
    private ImageLoadingListener imageLoadingListener_video;
    private LayoutInflater layoutInflater;
    private LocationClient locationClient;
    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    /**
     * Stays 0 until the first usable location fix arrives, and each GetPacketList sends whatever
     * value is held here.
     */
    private double longitude = 0;
    private double latitude = 0;
    /**
     * Next page to request. 1 means start over, so the reply replaces the list instead of adding
     * to it. Each non-empty page raises it by one. 0 means no more pages, and doInBackground then
     * sends nothing.
     */
    private int page_no = 1;

    /**
     * All three constructors store the context and then call initView, so the view works the same
     * whether it is built in code or inflated from XML.
     */
    public HomeContentHongbao(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public HomeContentHongbao(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public HomeContentHongbao(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Order matters: the layout is inflated before findViewById looks up customListView, and the
     * adapter is attached before getLocation starts the first load. No list request is made from
     * here directly; the first one is started by the location callback.
     */
    private void initView() {
        layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.content_home_hongbao, this, true);
        myDevice = new MyDevice(getContext());
        myHttpURLConnection = new MyHttpURLConnection(getContext());
        customProgressDialog = new CustomProgressDialog(getContext());
        customMessageDialog = new CustomMessageDialog(getContext());

        // displayImage needs this shared loader to have been initialised with a configuration
        // first; the instance and its memory and disk caches are shared with the rest of the app.
        imageLoader = ImageLoader.getInstance();
        // The three option sets differ only in the placeholder shown while loading, for an empty
        // URI and on failure. All cache in memory and on disk and apply EXIF orientation.
        options_figure = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_figure).showImageForEmptyUri(R.mipmap.img_figure).showImageOnFail(R.mipmap.img_figure).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();
        options_image = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_default_photo).showImageForEmptyUri(R.mipmap.img_default_photo).showImageOnFail(R.mipmap.img_default_photo).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();
        options_video = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.img_default_video).showImageForEmptyUri(R.mipmap.img_default_video).showImageOnFail(R.mipmap.img_default_video).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();

        // Used only for the round avatar view in each row. It sets the loaded bitmap on the view
        // directly and does no tag check.
        imageLoadingListener_figure = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null bitmap leaves the placeholder set by getView in place.
                if (loadedImage != null) {
                    CustomRoundImageView customRoundImageView = (CustomRoundImageView) view;
                    customRoundImageView.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        };

        imageLoadingListener_image = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            // Rows are recycled, so by the time this fires the ImageView may belong to another
            // item. The bitmap is applied only when the view's tag still equals this URI;
            // otherwise the default photo is shown. Either way a laid-out view is made square by
            // setting its height to its width. A bitmap from the memory cache arrives inside
            // getView, before the row is laid out; the view then keeps its layout height.
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    ImageView imageView = (ImageView) view;
                    if (imageView.getWidth() > 0) {
                        imageView.getLayoutParams().height = imageView.getWidth();
                    }
                    if (imageView.getTag() != null && imageView.getTag().equals(imageUri)) {
                        imageView.setImageBitmap(loadedImage);
                    } else {
                        imageView.setImageResource(R.mipmap.img_default_photo);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        };

        // Used only for the first video's thumbnail in imgPhoto1. It does not compare tags, so
        // stale results are held off by the cancelDisplayTask calls in getView.
        imageLoadingListener_video = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            // A video slot shows the thumbnail as the background and a centred play icon as the
            // foreground. The slot is squared the same way as photo slots, once laid out.
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    ImageView imageView = (ImageView) view;
                    imageView.setImageResource(R.mipmap.icon_video_play_small);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setBackgroundDrawable(new BitmapDrawable(loadedImage));
                    if (imageView.getWidth() > 0) {
                        imageView.getLayoutParams().height = imageView.getWidth();
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        };

        // This lookup works only because the layout was inflated into this view at the start of
        // initView.
        customListView = (CustomListView) findViewById(R.id.customListView);
        arrayList = new ArrayList<HashMap<String, Object>>();
        // The footer text switches to "已全部加载完" when the last page is reached, and back to this
        // text when page 1 is loaded again.
        customListView.setHeaderViewMessage("正在刷新");
        customListView.setFooterViewMessage("正在载入");
        // onRefresh sets page_no back to 1, so a successful reply clears the list first. onLoad
        // asks for page_no as it stands. After the end it is 0, so the task returns null and the
        // list stays unchanged.
        customListView.setRefreshListener(new CustomListView.RefreshListener() {
            @Override
            public void onRefresh() {
                page_no = 1;
                new GetPacketList().execute();
            }

            @Override
            public void onLoad() {
                new GetPacketList().execute();
            }
        });
        // The adapter reads arrayList directly. The list is changed only in onPostExecute on the
        // main thread, which then calls notifyDataSetChanged, so the adapter always sees a
        // consistent list.
        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return arrayList.size();
            }

            @Override
            public Object getItem(int position) {
                return arrayList.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The id is just the position, so it changes when the list is cleared and
                // reloaded.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Defaults for keys the item lacks. For example, an item without "apart" shows "刚刚
                // 附近" when "from_now" is also missing, and missing flags count as 0.
                int top = 0;
                int ended = 0;
                int snatched = 0;
                int has_money = 0;
                int uid = 0;
                String nickname = "昵称";
                String avatar = "";
                String from_now = "刚刚";
                String apart = "附近";
                String content = "";
                String images = "";
                String audios = "";
                String videos = "";
                final HashMap<String, Object> hashMap = arrayList.get(position);
                ViewHolder viewHolder;

                // These casts work because onPostExecute stores these keys through getInt, which
                // boxes them as Integer.
                if (hashMap.containsKey("top")) {
                    top = (Integer) hashMap.get("top");
                }
                if (hashMap.containsKey("ended")) {
                    ended = (Integer) hashMap.get("ended");
                }
                if (hashMap.containsKey("snatched")) {
                    snatched = (Integer) hashMap.get("snatched");
                }
                if (hashMap.containsKey("has_money")) {
                    has_money = (Integer) hashMap.get("has_money");
                }
                if (hashMap.containsKey("uid")) {
                    uid = (Integer) hashMap.get("uid");
                }
                if (hashMap.containsKey("nickname")) {
                    nickname = hashMap.get("nickname").toString();
                }
                if (hashMap.containsKey("avatar")) {
                    avatar = hashMap.get("avatar").toString();
                }
                if (hashMap.containsKey("from_now")) {
                    from_now = hashMap.get("from_now").toString();
                }
                if (hashMap.containsKey("apart")) {
                    apart = hashMap.get("apart").toString();
                }
                if (hashMap.containsKey("content")) {
                    content = hashMap.get("content").toString();
                }
                if (hashMap.containsKey("images")) {
                    images = hashMap.get("images").toString();
                }
                if (hashMap.containsKey("audios")) {
                    audios = hashMap.get("audios").toString();
                }
                if (hashMap.containsKey("videos")) {
                    videos = hashMap.get("videos").toString();
                }

                // A new row is inflated and its views are looked up once; the holder is kept as
                // the row's tag. Click listeners are attached only here. They read the position
                // from the view's tag, which is reset on every bind, so they stay correct after
                // the row is reused for another item.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.custom_listview_hongbao, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.lytStatusClose = (RelativeLayout) convertView.findViewById(R.id.lytStatusClose);
                    viewHolder.lytStatusOpen = (RelativeLayout) convertView.findViewById(R.id.lytStatusOpen);
                    viewHolder.lytUser = (LinearLayout) convertView.findViewById(R.id.lytUser);
                    viewHolder.lytAttention = (LinearLayout) convertView.findViewById(R.id.lytAttention);
                    viewHolder.lytContent = (RelativeLayout) convertView.findViewById(R.id.lytContent);
                    viewHolder.lytMessage = (LinearLayout) convertView.findViewById(R.id.lytMessage);
                    viewHolder.lytComment = (LinearLayout) convertView.findViewById(R.id.lytComment);
                    viewHolder.lytFavorite = (LinearLayout) convertView.findViewById(R.id.lytFavorite);
                    viewHolder.lytRanking = (LinearLayout) convertView.findViewById(R.id.lytRanking);
                    viewHolder.imgFigure = (CustomRoundImageView) convertView.findViewById(R.id.imgFigure);
                    viewHolder.txtNickname = (TextView) convertView.findViewById(R.id.txtNickname);
                    viewHolder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
                    viewHolder.imgTop = (ImageView) convertView.findViewById(R.id.imgTop);
                    viewHolder.txtHongbaoStatus = (TextView) convertView.findViewById(R.id.txtHongbaoStatus);
                    viewHolder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
                    viewHolder.imgPhoto1 = (ImageView) convertView.findViewById(R.id.imgPhoto1);
                    viewHolder.imgPhoto2 = (ImageView) convertView.findViewById(R.id.imgPhoto2);
                    viewHolder.imgPhoto3 = (ImageView) convertView.findViewById(R.id.imgPhoto3);

                    viewHolder.lytUser.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    viewHolder.lytAttention.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    // The position tag set on each bind picks the item whose fields go to
                    // HongbaoActivity.
                    viewHolder.lytContent.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openHongbaoActivity((Integer) view.getTag());
                        }
                    });
                    viewHolder.lytMessage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    viewHolder.lytComment.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    viewHolder.lytFavorite.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    viewHolder.lytRanking.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Every reused row is reset here: tags, placeholders, scale type and the video
                // thumbnail. Without this, media, tags or the video scale type from a previous item
                // would leak into this one. Loads still pending for the previous item are
                // cancelled, so they never reach these slots.
                viewHolder.lytUser.setTag(position);
                viewHolder.lytAttention.setTag(position);
                viewHolder.lytContent.setTag(position);
                viewHolder.lytMessage.setTag(position);
                viewHolder.lytComment.setTag(position);
                viewHolder.lytFavorite.setTag(position);
                viewHolder.lytRanking.setTag(position);
                viewHolder.imgFigure.setImageResource(R.mipmap.img_figure);
                imageLoader.cancelDisplayTask(viewHolder.imgPhoto1);
                imageLoader.cancelDisplayTask(viewHolder.imgPhoto2);
                imageLoader.cancelDisplayTask(viewHolder.imgPhoto3);
                viewHolder.imgPhoto1.setTag(null);
                viewHolder.imgPhoto1.setImageResource(R.mipmap.img_default_photo);
                viewHolder.imgPhoto1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewHolder.imgPhoto1.setBackgroundDrawable(null);
                viewHolder.imgPhoto2.setTag(null);
                viewHolder.imgPhoto2.setImageResource(R.mipmap.img_default_photo);
                viewHolder.imgPhoto2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewHolder.imgPhoto3.setTag(null);
                viewHolder.imgPhoto3.setImageResource(R.mipmap.img_default_photo);
                viewHolder.imgPhoto3.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // lytStatusOpen is shown when the item is ended, has no money left, or was already
                // snatched. lytStatusClose is shown only when ended is not 1, has_money is not 0
                // and snatched is not 1. For example, ended 0, has_money 1 and snatched 0 show
                // lytStatusClose. A missing has_money counts as 0, so it shows lytStatusOpen.
                if (ended == 1) {
                    viewHolder.lytStatusOpen.setVisibility(View.VISIBLE);
                    viewHolder.lytStatusClose.setVisibility(View.GONE);
                } else {
                    if (has_money == 0) {
                        viewHolder.lytStatusOpen.setVisibility(View.VISIBLE);
                        viewHolder.lytStatusClose.setVisibility(View.GONE);
                    } else {
                        if (snatched == 1) {
                            viewHolder.lytStatusOpen.setVisibility(View.VISIBLE);
                            viewHolder.lytStatusClose.setVisibility(View.GONE);
                        } else {
                            viewHolder.lytStatusClose.setVisibility(View.VISIBLE);
                            viewHolder.lytStatusOpen.setVisibility(View.GONE);
                        }
                    }
                }

                viewHolder.txtNickname.setText(nickname);
                if (avatar.startsWith("http://")) {
                    imageLoader.displayImage(avatar, viewHolder.imgFigure, options_figure, imageLoadingListener_figure);
                }
                // Joins the relative time and the distance text built in onPostExecute, e.g. "刚刚
                // 500米".
                viewHolder.txtDescription.setText(from_now + " " + apart);
                if (top == 1) {
                    viewHolder.imgTop.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.imgTop.setVisibility(View.GONE);
                }
                // This text depends only on snatched, even for rows whose status shows
                // lytStatusClose.
                if (snatched == 1) {
                    viewHolder.txtHongbaoStatus.setText("已领取");
                } else {
                    viewHolder.txtHongbaoStatus.setText("来晚了");
                }
                // An empty content hides the text view entirely, so no blank line is left in the
                // row.
                if (!content.isEmpty()) {
                    viewHolder.txtContent.setText(content);
                    viewHolder.txtContent.setVisibility(VISIBLE);
                } else {
                    viewHolder.txtContent.setVisibility(GONE);
                }

                // videos holds a JSON array as text. If it cannot be parsed, jsonArray stays the
                // empty array, so videos_length is 0 and photo slots are not shifted. Only the
                // first video's "img" is loaded, into imgPhoto1.
                int videos_length = 0;
                if (videos != null && !videos.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    try {
                        jsonArray = new JSONArray(videos);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    videos_length = jsonArray.length();
                    if (videos_length > 0) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            if (jsonObject.has("img")) {
                                imageLoader.displayImage(jsonObject.getString("img"), viewHolder.imgPhoto1, options_video, imageLoadingListener_video);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // No audio is loaded, only a placeholder icon. It takes the first free slot:
                // imgPhoto2 if a video holds imgPhoto1, otherwise imgPhoto1. A parse failure
                // leaves audios_length at 0, the same as no audio.
                int audios_length = 0;
                if (audios != null && !audios.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    try {
                        jsonArray = new JSONArray(audios);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    audios_length = jsonArray.length();
                    if (audios_length > 0) {
                        if (videos_length > 0) {
                            viewHolder.imgPhoto2.setImageResource(R.mipmap.img_default_audio);
                        } else {
                            viewHolder.imgPhoto1.setImageResource(R.mipmap.img_default_audio);
                        }
                    }
                }

                // The three slots are filled in order by a video, an audio, then images, and at
                // most three images are looked at. With no video or audio, images 0, 1 and 2 go to
                // slots 1, 2 and 3. With only one of them, image 0 goes to slot 2 and image 1 to
                // slot 3. With both, image 0 goes to slot 3 and the rest are not shown.
                if (images != null && !images.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    try {
                        jsonArray = new JSONArray(images);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    int images_length = jsonArray.length();
                    if (images_length > 0) {
                        if (images_length > 3) {
                            images_length = 3;
                        }
                        for (int i = 0; i < images_length; i++) {
                            String photo_url = "";
                            try {
                                photo_url = jsonArray.getString(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (photo_url.startsWith("http://")) {
                                if (i == 0) {
                                    if (videos_length == 0 && audios_length == 0) {
                                        // The tag is set before the load starts, so
                                        // imageLoadingListener_image can check on completion that
                                        // the slot still wants this URL.
                                        viewHolder.imgPhoto1.setTag(photo_url);
                                        imageLoader.displayImage(photo_url, viewHolder.imgPhoto1, options_image, imageLoadingListener_image);
                                    } else {
                                        if (videos_length > 0 && audios_length == 0) {
                                            viewHolder.imgPhoto2.setTag(photo_url);
                                            imageLoader.displayImage(photo_url, viewHolder.imgPhoto2, options_image, imageLoadingListener_image);
                                        } else {
                                            if (videos_length == 0 && audios_length > 0) {
                                                viewHolder.imgPhoto2.setTag(photo_url);
                                                imageLoader.displayImage(photo_url, viewHolder.imgPhoto2, options_image, imageLoadingListener_image);
                                            } else {
                                                viewHolder.imgPhoto3.setTag(photo_url);
                                                imageLoader.displayImage(photo_url, viewHolder.imgPhoto3, options_image, imageLoadingListener_image);
                                            }
                                        }
                                    }
                                }
                                if (i == 1) {
                                    if (videos_length == 0 && audios_length == 0) {
                                        viewHolder.imgPhoto2.setTag(photo_url);
                                        imageLoader.displayImage(photo_url, viewHolder.imgPhoto2, options_image, imageLoadingListener_image);
                                    } else {
                                        // True only when exactly one of video and audio is
                                        // present, because the case with neither was handled just
                                        // above. With both present, the second image has no free
                                        // slot.
                                        if (videos_length == 0 || audios_length == 0) {
                                            viewHolder.imgPhoto3.setTag(photo_url);
                                            imageLoader.displayImage(photo_url, viewHolder.imgPhoto3, options_image, imageLoadingListener_image);
                                        }
                                    }
                                }
                                if (i == 2) {
                                    if (videos_length == 0 && audios_length == 0) {
                                        viewHolder.imgPhoto3.setTag(photo_url);
                                        imageLoader.displayImage(photo_url, viewHolder.imgPhoto3, options_image, imageLoadingListener_image);
                                    }
                                }
                            }
                        }
                    }
                }

                // Every path reaches this return with the row fully reset and bound, whether it
                // was new or reused.
                return convertView;
            }
        };
        customListView.setAdapter(baseAdapter);
        getLocation();
    }

    /**
     * Caches a row's views so that binding a reused row needs no findViewById calls. It is stored
     * as the row's tag when the row is first inflated.
     */
    public static class ViewHolder {
        public RelativeLayout lytStatusClose;
        public RelativeLayout lytStatusOpen;
        public LinearLayout lytUser;
        public LinearLayout lytAttention;
        public RelativeLayout lytContent;
        public LinearLayout lytMessage;
        public LinearLayout lytComment;
        public LinearLayout lytFavorite;
        public LinearLayout lytRanking;
        public CustomRoundImageView imgFigure;
        public TextView txtNickname;
        public TextView txtDescription;
        public ImageView imgTop;
        public TextView txtHongbaoStatus;
        public TextView txtContent;
        public ImageView imgPhoto1;
        public ImageView imgPhoto2;
        public ImageView imgPhoto3;
    }

    private void openSpaceActivity(int position) {
        Intent intent = new Intent(context, SpaceActivity.class);
        context.startActivity(intent);
    }

    /**
     * Copies the item's fields into intent extras under the same keys, as int for Integer-valued
     * keys and as String for the rest. Keys the item lacks are left out, so HongbaoActivity must
     * cope with missing extras. The result comes back to the hosting Activity's onActivityResult
     * with request code 300. position must still index arrayList.
     */
    private void openHongbaoActivity(int position) {
        final HashMap<String, Object> hashMap = arrayList.get(position);
        Intent intent = new Intent(context, HongbaoActivity.class);
        if (hashMap.containsKey("packet_id")) {
            intent.putExtra("packet_id", ((Integer) hashMap.get("packet_id")).intValue());
        }
        if (hashMap.containsKey("packet_type")) {
            intent.putExtra("packet_type", ((Integer) hashMap.get("packet_type")).intValue());
        }
        if (hashMap.containsKey("packet_password")) {
            intent.putExtra("packet_password", hashMap.get("packet_password").toString());
        }
        if (hashMap.containsKey("ended")) {
            intent.putExtra("ended", ((Integer) hashMap.get("ended")).intValue());
        }
        if (hashMap.containsKey("nickname")) {
            intent.putExtra("nickname", hashMap.get("nickname").toString());
        }
        if (hashMap.containsKey("avatar")) {
            intent.putExtra("avatar", hashMap.get("avatar").toString());
        }
        if (hashMap.containsKey("from_now")) {
            intent.putExtra("from_now", hashMap.get("from_now").toString());
        }
        if (hashMap.containsKey("apart")) {
            intent.putExtra("apart", hashMap.get("apart").toString());
        }
        if (hashMap.containsKey("content")) {
            intent.putExtra("content", hashMap.get("content").toString());
        }
        if (hashMap.containsKey("images")) {
            intent.putExtra("images", hashMap.get("images").toString());
        }
        if (hashMap.containsKey("audios")) {
            intent.putExtra("audios", hashMap.get("audios").toString());
        }
        if (hashMap.containsKey("videos")) {
            intent.putExtra("videos", hashMap.get("videos").toString());
        }
        if (hashMap.containsKey("snatched")) {
            intent.putExtra("snatched", ((Integer) hashMap.get("snatched")).intValue());
        }
        if (hashMap.containsKey("amount")) {
            intent.putExtra("amount", hashMap.get("amount").toString());
        }
        if (hashMap.containsKey("has_money")) {
            intent.putExtra("has_money", ((Integer) hashMap.get("has_money")).intValue());
        }
        if (hashMap.containsKey("partner_id")) {
            intent.putExtra("partner_id", ((Integer) hashMap.get("partner_id")).intValue());
        }
        if (hashMap.containsKey("rsaSign")) {
            intent.putExtra("rsaSign", hashMap.get("rsaSign").toString());
        }
        ((Activity) context).startActivityForResult(intent, 300);
    }

    private void openRankActivity(int position) {
        Intent intent = new Intent(context, RankActivity.class);
        context.startActivity(intent);
    }

    /**
     * Sets up the location client with battery-saving mode, bd09ll coordinates, address lookup,
     * GPS allowed and a 1000 ms scan span, so fixes keep arriving until the client is stopped. The
     * listener stops the client after the first usable fix. As a result, each call leads to at
     * most one list load.
     */
    private void getLocation() {
        locationClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(false);
        option.setIsNeedLocationPoiList(false);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        locationClient.setLocOption(option);
        bdLocationListener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // A null fix or a server-error fix is ignored and the client keeps running, so a
                // later fix is used instead.
                if (bdLocation != null && bdLocation.getLocType() != BDLocation.TypeServerError) {
                    longitude = bdLocation.getLongitude();
                    latitude = bdLocation.getLatitude();
                    // Stopped before the load starts, so the periodic scans do not start more
                    // loads with new coordinates.
                    locationClient.stop();
                    // When offline, only a message dialog is shown. The client is already stopped,
                    // so nothing retries by itself; a later refresh or pull starts a load with the
                    // stored coordinates.
                    if (myDevice.isNetworkConnected()) {
                        // Opened only for this first load; onPostExecute closes it whatever the
                        // outcome.
                        customProgressDialog.openProgressDialog("加载中");
                        new GetPacketList().execute();
                    } else {
                        customMessageDialog.openMessageDialog("请检查网络");
                    }
                }
            }
        };
        locationClient.registerLocationListener(bdLocationListener);
        locationClient.start();
    }

    /*
     * 获取首页列表
     */
    private class GetPacketList extends AsyncTask<Void, Void, String> {
        /**
         * The page this load was started for. A reply that comes when another load has already
         * moved page_no on, or a refresh has reset it, is dropped.
         */
        private int page;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread when execute is called, so it captures page_no before any
            // earlier task's onPostExecute can change it.
            page = page_no;
        }

        /**
         * Runs off the main thread. It posts longitude, latitude and page_no as a JSON object to
         * the URL formed by joining two string resources. A page_no of 0 or less returns null
         * without any request, and onPostExecute then only closes the progress dialog.
         */
        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            if (page_no <= 0) {
                return result;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("longitude", longitude);
                jsonObject.put("latitude", latitude);
                jsonObject.put("page_no", page_no);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = myHttpURLConnection.postServerReturnString(context.getString(R.string.app_host_aip_url).concat(context.getString(R.string.app_get_packet_list_url)), jsonObject);
            return result;
        }

        /**
         * Runs on the main thread. A null or empty reply, or a reply for a page that is no longer
         * current, leaves the list untouched; only the progress dialog is closed.
         */
        @Override
        protected void onPostExecute(String result) {
            customProgressDialog.closeProgressDialog();
            if (result != null && !result.isEmpty() && page == page_no) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");
                    // Any status other than 200 leaves the list and page_no unchanged, and the
                    // adapter is still notified.
                    if (status == 200) {
                        // A missing "data" field, or one that holds the text "null", is treated as
                        // the end of the list, the same as an empty array.
                        if (!json.has("data") || json.getString("data").equals("null")) {
                            customListView.setFooterViewMessage("已全部加载完");
                            page_no = 0;
                        } else {
                            JSONArray jsonArray = json.getJSONArray("data");
                            if (jsonArray.length() > 0) {
                                if (page_no > 0) {
                                    // The list is cleared only once a non-empty first page has
                                    // arrived, so a failed refresh keeps the old items visible.
                                    if (page_no == 1) {
                                        arrayList.clear();
                                        customListView.setFooterViewMessage("正在载入");
                                    }
                                    // page_no moves on before the items are parsed, e.g. from 1 to
                                    // 2 after the first page, so it has already advanced even if
                                    // parsing later throws.
                                    page_no++;
                                } else {
                                    customListView.setFooterViewMessage("已全部加载完");
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each element is expected to be an object; the has and get
                                    // calls below then read its fields.
                                    JSONObject jsonObjectPacket = (JSONObject) jsonArray.opt(i);
                                    HashMap<String, Object> hashMap = new HashMap<>();
                                    if (jsonObjectPacket.has("id")) {
                                        hashMap.put("id", jsonObjectPacket.getInt("id"));
                                    }
                                    if (jsonObjectPacket.has("uid")) {
                                        // "uid" is a nested object that holds the user's id,
                                        // nickname and avatar. All three are copied only when it
                                        // has a nickname. A missing uid or avatar then throws,
                                        // which ends parsing of the rest of this page, while
                                        // earlier items stay added.
                                        JSONObject jsonObjectUser = jsonObjectPacket.getJSONObject("uid");
                                        if (jsonObjectUser.has("nickname")) {
                                            hashMap.put("uid", jsonObjectUser.getInt("uid"));
                                            hashMap.put("nickname", jsonObjectUser.getString("nickname"));
                                            hashMap.put("avatar", jsonObjectUser.getString("avatar"));
                                        }
                                    }
                                    if (jsonObjectPacket.has("packet_id")) {
                                        hashMap.put("packet_id", jsonObjectPacket.getInt("packet_id"));
                                    }
                                    if (jsonObjectPacket.has("packet_type")) {
                                        hashMap.put("packet_type", jsonObjectPacket.getInt("packet_type"));
                                    }
                                    if (jsonObjectPacket.has("packet_password")) {
                                        hashMap.put("packet_password", jsonObjectPacket.getString("packet_password"));
                                    }
                                    if (jsonObjectPacket.has("content")) {
                                        hashMap.put("content", jsonObjectPacket.getString("content"));
                                    }
                                    if (jsonObjectPacket.has("images")) {
                                        hashMap.put("images", jsonObjectPacket.getString("images"));
                                    }
                                    if (jsonObjectPacket.has("audios")) {
                                        hashMap.put("audios", jsonObjectPacket.getString("audios"));
                                    }
                                    if (jsonObjectPacket.has("videos")) {
                                        hashMap.put("videos", jsonObjectPacket.getString("videos"));
                                    }
                                    if (jsonObjectPacket.has("top")) {
                                        hashMap.put("top", jsonObjectPacket.getInt("top"));
                                    }
                                    if (jsonObjectPacket.has("snatched")) {
                                        hashMap.put("snatched", jsonObjectPacket.getInt("snatched"));
                                    }
                                    if (jsonObjectPacket.has("amount")) {
                                        // amount is kept as text, and openHongbaoActivity passes
                                        // it on as a String extra.
                                        hashMap.put("amount", jsonObjectPacket.getString("amount"));
                                    }
                                    if (jsonObjectPacket.has("ended")) {
                                        hashMap.put("ended", jsonObjectPacket.getInt("ended"));
                                    }
                                    if (jsonObjectPacket.has("has_money")) {
                                        hashMap.put("has_money", jsonObjectPacket.getInt("has_money"));
                                    }
                                    if (jsonObjectPacket.has("partner_id")) {
                                        hashMap.put("partner_id", jsonObjectPacket.getInt("partner_id"));
                                    }
                                    if (jsonObjectPacket.has("rsaSign")) {
                                        hashMap.put("rsaSign", jsonObjectPacket.getString("rsaSign"));
                                    }
                                    if (jsonObjectPacket.has("from_now")) {
                                        hashMap.put("from_now", jsonObjectPacket.getString("from_now"));
                                    }
                                    // "apart" must be numeric text; any other value is left out,
                                    // so the row shows "附近".
                                    if (jsonObjectPacket.has("apart") && !Double.isNaN(jsonObjectPacket.optDouble("apart"))) {
                                        String apart = jsonObjectPacket.getString("apart");
                                        // The value is treated as kilometres and rounded to two
                                        // decimals; e.g. "1.234" becomes 1.23, shown as "1.23公里".
                                        float apart_f = (float) (Math.round(Float.valueOf(apart) * 100.0F) / 100.0);
                                        // Under 1 km the value is shown in whole metres, with "米内"
                                        // below 0.10 km. For example, 0.05 becomes "50米内", 0.5
                                        // becomes "500米" and 2.5 becomes "2.5公里".
                                        if (apart_f < 1.00) {
                                            if (apart_f < 0.10) {
                                                apart = String.valueOf((int) (apart_f * 1000)) + "米内";
                                            } else {
                                                apart = String.valueOf((int) (apart_f * 1000)) + "米";
                                            }
                                        } else {
                                            apart = String.valueOf(apart_f) + "公里";
                                        }
                                        hashMap.put("apart", apart);
                                    }
                                    // Items are added after any clearing of the list above, so a
                                    // refreshed first page replaces the old rows and later pages
                                    // append to them.
                                    arrayList.add(hashMap);
                                }
                            } else {
                                // An empty data array ends paging, like a missing one: the footer
                                // shows the end text and page_no becomes 0, so further onLoad
                                // calls send nothing.
                                customListView.setFooterViewMessage("已全部加载完");
                                page_no = 0;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Also after a failure partway, the adapter learns of the rows already changed.
                baseAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Lets the host reload from the first page. It reuses the last stored coordinates, shows no
     * progress dialog and does not check the network first; a successful reply replaces the list.
     */
    public void refresh() {
        page_no = 1;
        new GetPacketList().execute();
    }
}
