/*
 * Shows a single red packet passed in through Intent extras: the sender's name and avatar, text,
 * an image grid, one audio clip and one video, plus the claimed amount or a sold-out notice.
 * onCreate reads the extras and parses the media JSON strings into lists and views. It then picks
 * a screen state from ended, snatched, has_money and packet_type. Claiming goes through
 * getMyPacket, either at once or after the typed password matches packet_password. While a
 * background thread posts the claim to the server, the imgYuanbao animation runs under a mask. A
 * successful claim sets isSnatched, which makes both the back button and the back key return
 * result code 300.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomAudioPlayer;
import com.dortavex.platform.jiucaigame.custom.CustomGridView;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;
import com.dortavex.platform.jiucaigame.custom.CustomRoundImageView;
import com.dortavex.platform.jiucaigame.custom.CustomVideoViewLayout;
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

public class HongbaoActivity extends AppCompatActivity {

    private SystemBarTintManager tintManager;
    private Context context;
    private Intent intent;
    private MyHttpURLConnection myHttpURLConnection;
    private MySharedPreferences mySharedPreferences;
    private ArrayList<HashMap<String, Object>> arrayListMapHttpImages;
    private SimpleAdapter simpleAdapter;
    private ImageLoader imageLoader;
    /**
     * The three option sets differ only in their placeholder image. Avatar, grid photo and video
     * cover each show their own default while loading, for an empty URI and on failure, and all
     * three cache in memory and on disk.
     */
    private DisplayImageOptions options_figure, options_image, options_video;
    private ImageLoadingListener imageLoadingListener_figure, imageLoadingListener_image, imageLoadingListener_video;
    private CustomMessageDialog customMessageDialog;
    private AnimationDrawable animationDrawable;

    private Button btnBack, btnOk;
    private TextView txtNickname, txtDescription, txtAmount, txtContent, txtPacketPassword, txtPassword;
    private CustomRoundImageView imgFigure;
    private CustomGridView customGridViewImages;
    private CustomVideoViewLayout lytVideoViewImgCover;
    private CustomAudioPlayer lytAudioPlayer;
    /**
     * Kept in step with arrayListMapHttpImages, since each accepted image URL adds one entry to
     * both. This plain list is what the grid click hands to PictureActivity.
     */
    private ArrayList<String> arrayListHttpImages = null;
    private ArrayList<String> arrayListHttpAudios = null;
    private ArrayList<String> arrayListHttpVideos = null;
    private ArrayList<String> arrayListHttpVideoImages = null;
    private RelativeLayout lytMask;
    private LinearLayout lytAnimation,lytPacketPassword;
    private ImageView imgYuanbao;

    /**
     * packet_type 3 means the packet needs a password before it can be claimed. Any other value is
     * claimed automatically, as decided by the state choice at the end of onCreate.
     */
    private int packet_id, packet_type;
    private String packet_password;
    /**
     * ended, snatched and has_money are tested as flags. Only ended == 1, snatched == 1 and
     * has_money == 0 are checked for.
     */
    private int ended;
    private String nickname, avatar, from_now, apart, content, images, audios, videos;
    private int snatched;
    /**
     * The amount from the Intent is shown as is. After a successful claim it is replaced by the
     * server's value, which is displayed divided by 100.
     */
    private String amount;
    private int has_money;
    private int partner_id;
    private String rsaSign;
    /**
     * Kept as fields because the video cover's click listener reads video_url after onCreate has
     * returned.
     */
    private String video_url, video_img;
    /**
     * Set only by a successful claim in getMyPacket. It decides whether leaving the screen returns
     * result code 300.
     */
    private boolean isSnatched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hongbao);

        // From KitKat on, the status and navigation bars are made translucent, and the status bar
        // is tinted with the header colour through SystemBarTintManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);
            tintManager.setStatusBarTintEnabled(true);
        }

        // Most of these defaults are overwritten below. getStringExtra returns null when an extra
        // is missing, so the string fields can end up null; this is why content, images, audios
        // and videos are null-checked before use.
        context = this;
        packet_id = 0;
        packet_type = 0;
        packet_password = "";
        ended = 0;
        nickname = "";
        avatar = "";
        from_now = "";
        apart = "";
        content = "";
        images = "";
        audios = "";
        videos = "";
        snatched = 0;
        amount = "";
        has_money = 0;
        partner_id = 0;
        rsaSign = "";
        video_url = "";
        video_img = "";
        isSnatched = false;

        customMessageDialog = new CustomMessageDialog(this);
        mySharedPreferences = new MySharedPreferences(this);
        myHttpURLConnection = new MyHttpURLConnection(this);
        intent = getIntent();
        arrayListMapHttpImages = new ArrayList<>();
        arrayListHttpImages = new ArrayList<>();
        arrayListHttpAudios = new ArrayList<>();
        arrayListHttpVideos = new ArrayList<>();
        arrayListHttpVideoImages = new ArrayList<>();

        btnBack = (Button) findViewById(R.id.btnBack);
        txtNickname = (TextView) findViewById(R.id.txtNickname);
        imgFigure = (CustomRoundImageView) findViewById(R.id.imgFigure);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtAmount = (TextView) findViewById(R.id.txtAmount);
        txtContent = (TextView) findViewById(R.id.txtContent);
        customGridViewImages = (CustomGridView) findViewById(R.id.customGridViewImages);
        lytVideoViewImgCover = (CustomVideoViewLayout) findViewById(R.id.lytVideoViewImgCover);
        lytAudioPlayer = (CustomAudioPlayer) findViewById(R.id.lytAudioPlayer);
        lytMask = (RelativeLayout) findViewById(R.id.lytMask);
        lytAnimation = (LinearLayout) findViewById(R.id.lytAnimation);
        lytPacketPassword = (LinearLayout) findViewById(R.id.lytPacketPassword);
        imgYuanbao = (ImageView) findViewById(R.id.imgYuanbao);
        txtPacketPassword = (TextView) findViewById(R.id.txtPacketPassword);
        txtPassword = (TextView) findViewById(R.id.txtPassword);
        btnOk = (Button) findViewById(R.id.btnOk);
        // All packet data comes from the launching Intent, and the int extras fall back to 0 when
        // absent.
        packet_id = intent.getIntExtra("packet_id", 0);
        packet_type = intent.getIntExtra("packet_type", 0);
        packet_password = intent.getStringExtra("packet_password");
        ended = intent.getIntExtra("ended", 0);
        nickname = intent.getStringExtra("nickname");
        avatar = intent.getStringExtra("avatar");
        from_now = intent.getStringExtra("from_now");
        apart = intent.getStringExtra("apart");
        content = intent.getStringExtra("content");
        images = intent.getStringExtra("images");
        audios = intent.getStringExtra("audios");
        videos = intent.getStringExtra("videos");
        snatched = intent.getIntExtra("snatched", 0);
        amount = intent.getStringExtra("amount");
        has_money = intent.getIntExtra("has_money", 0);
        partner_id = intent.getIntExtra("partner_id", 0);
        // partner_id and rsaSign are used only to build the token for the claim request.
        rsaSign = intent.getStringExtra("rsaSign");

        imageLoader = ImageLoader.getInstance();
        options_figure = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_figure)
                .showImageForEmptyUri(R.mipmap.img_figure)
                .showImageOnFail(R.mipmap.img_figure)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        options_image = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_default_photo)
                .showImageForEmptyUri(R.mipmap.img_default_photo)
                .showImageOnFail(R.mipmap.img_default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        options_video = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_default_video)
                .showImageForEmptyUri(R.mipmap.img_default_video)
                .showImageOnFail(R.mipmap.img_default_video)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Only a successful load does anything: the round avatar view gets the bitmap. A failure
        // leaves the placeholder from options_figure.
        imageLoadingListener_figure = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    CustomRoundImageView imageView = (CustomRoundImageView) view;
                    imageView.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        // Grid photos are made square: once a bitmap arrives, the view's height is set to its
        // width. This only happens if the view already has a width above 0; a zero width leaves
        // the height unchanged.
        imageLoadingListener_image = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    ImageView imageView = (ImageView) view;
                    imageView.setImageBitmap(loadedImage);
                    if (imageView.getWidth() > 0) {
                        imageView.getLayoutParams().height = imageView.getWidth();
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        // Must be fetched before getMyPacket can run, because getMyPacket starts and stops this
        // animation. The auto-claim path near the end of onCreate depends on this order.
        animationDrawable = (AnimationDrawable) imgYuanbao.getDrawable();

        // Returns the original Intent with code 300 only after a claim made on this screen, then
        // closes.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSnatched) {
                    setResult(300, getIntent());
                }
                finish();
            }
        });

        txtNickname.setText(nickname);
        txtDescription.setText(from_now + " " + apart);
        if (avatar.startsWith("http://")) {
            imageLoader.displayImage(avatar, imgFigure, options_figure, imageLoadingListener_figure);
        }
        if (content == null || content.isEmpty()) {
            txtContent.setVisibility(View.GONE);
        } else {
            txtContent.setText(content);
        }
        if (images != null && !images.isEmpty()) {
            JSONArray jsonArrayImages = new JSONArray();
            try {
                jsonArrayImages = new JSONArray(images);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArrayImages.length() > 0) {
                for (int i = 0; i < jsonArrayImages.length(); i++) {
                    String photo_url = "";
                    try {
                        photo_url = jsonArrayImages.getString(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (photo_url.startsWith("http://")) {
                        arrayListHttpImages.add(photo_url);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("itemImage", photo_url);
                        arrayListMapHttpImages.add(map);
                    }
                }
            }
        }
        // Only the first audio object is used, and only when both its audio URL and its duration
        // are non-empty. A missing key throws, leaves that value empty, and so leaves the player
        // untouched.
        if (audios != null && !audios.isEmpty()) {
            JSONArray jsonArrayAudios = new JSONArray();
            try {
                jsonArrayAudios = new JSONArray(audios);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArrayAudios.length() > 0) {
                String audio_url = "";
                String audio_duration = "";
                try {
                    JSONObject jsonObject = jsonArrayAudios.getJSONObject(0);
                    audio_url = jsonObject.getString("audio");
                    audio_duration = jsonObject.getString("duration");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (audio_url != null && !audio_url.isEmpty() && audio_duration != null && !audio_duration.isEmpty()) {
                    lytAudioPlayer.setVisibility(View.VISIBLE);
                    lytAudioPlayer.setAudioDuration(audio_duration);
                    lytAudioPlayer.setAudioPath(audio_url);
                    lytAudioPlayer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lytAudioPlayer.play();
                        }
                    });
                }
            }
        }
        // Same first-entry rule as for audio: the video URL and the cover URL must both be
        // non-empty.
        if (videos != null && !videos.isEmpty()) {
            JSONArray jsonArrayVideos = new JSONArray();
            try {
                jsonArrayVideos = new JSONArray(videos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArrayVideos.length() > 0) {
                try {
                    JSONObject jsonObject = jsonArrayVideos.getJSONObject(0);
                    video_url = jsonObject.getString("video");
                    video_img = jsonObject.getString("img");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (video_url != null && !video_url.isEmpty() && video_img != null && !video_img.isEmpty()) {
                    // The cover is fetched without a target view, so the video block becomes
                    // visible only once the cover bitmap has loaded. A failed or cancelled load
                    // leaves it as the layout set it. Tapping the block hands video_url to an app
                    // that can view video/mp4 through ACTION_VIEW.
                    imageLoader.loadImage(video_img, options_video, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            lytVideoViewImgCover.setVisibility(View.VISIBLE);
                            lytVideoViewImgCover.setCoverImg(loadedImage);
                            lytVideoViewImgCover.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(video_url), "video/mp4");
                                    startActivity(intent);
                                }
                            });
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                }
            }
        }

        simpleAdapter = new SimpleAdapter(context, arrayListMapHttpImages,
                R.layout.custom_gridview_item, new String[]{"itemImage"},
                new int[]{R.id.imgPhoto});
        // Returns true only for an ImageView paired with a String URL, which it loads through the
        // image loader. Any other pair falls back to SimpleAdapter's default binding.
        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean bind = false;
                if (view instanceof ImageView && data instanceof String) {
                    ImageView iv = (ImageView) view;
                    imageLoader.displayImage((String) data, iv, options_image, imageLoadingListener_image);
                    bind = true;
                }
                return bind;
            }
        });
        customGridViewImages.setAdapter(simpleAdapter);
        // Every cell opens PictureActivity with the full URL list and an empty description list.
        // The tapped position is not passed on.
        customGridViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(context, PictureActivity.class);
                intent.putExtra("imgUrl", arrayListHttpImages);
                intent.putExtra("imgDes", new ArrayList<String>());
                context.startActivity(intent);
            }
        });

        // Password path for packet_type 3. Blank input gets a prompt dialog. A trimmed input equal
        // to packet_password hides the password panel, shows the animation and starts the claim,
        // leaving the mask up until the request returns. Any other input shows the wrong-password
        // dialog.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtPassword.getText().toString().trim().isEmpty()){
                    customMessageDialog.openMessageDialog("请输入口令");
                }else {
                    if (txtPassword.getText().toString().trim().equals(packet_password)){
                        lytPacketPassword.setVisibility(View.GONE);
                        lytAnimation.setVisibility(View.VISIBLE);
                        getMyPacket();
                    }else {
                        customMessageDialog.openMessageDialog("口令错误");
                    }
                }
            }
        });

        // Chooses the screen state. With ended=1 and snatched=0 the mask is hidden and the
        // sold-out text shows. With ended=0, snatched=0, has_money=1 and packet_type=3 the mask
        // shows the password panel. The same values with packet_type=2 show the mask with the
        // animation and claim at once. snatched=1 always shows the amount followed by a small 元,
        // e.g. "1.5" shows as 1.5元.
        if (ended == 1) {
            lytMask.setVisibility(View.GONE);
            if (snatched == 1) {
                txtAmount.setText(Html.fromHtml(amount+"<small>元</small>"));
            } else {
                txtAmount.setText("手慢，红包已领完");
            }
        } else {
            if (snatched == 1) {
                lytMask.setVisibility(View.GONE);
                txtAmount.setText(Html.fromHtml(amount+"<small>元</small>"));
            } else {
                if (packet_type==3){
                    if (has_money==0){
                        lytMask.setVisibility(View.GONE);
                        txtAmount.setText("手慢，红包已领完");
                    }else {
                        lytMask.setVisibility(View.VISIBLE);
                        lytAnimation.setVisibility(View.GONE);
                        lytPacketPassword.setVisibility(View.VISIBLE);
                        txtPacketPassword.setText("口令："+packet_password);
                    }
                }else {
                    if (has_money==0){
                        lytMask.setVisibility(View.GONE);
                        txtAmount.setText("手慢，红包已领完");
                    }else {
                        lytMask.setVisibility(View.VISIBLE);
                        lytAnimation.setVisibility(View.VISIBLE);
                        lytPacketPassword.setVisibility(View.GONE);
                        getMyPacket();
                    }
                }
            }
        }

        // After one second, rebinds every grid cell so each photo load runs again. This lets the
        // image listener apply the square height to cells that had zero width on the first pass.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                simpleAdapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    /**
     * Claims the packet on a new thread. It posts user_id (from preferences, "0" if none) and
     * red_packet_id to the URL joined from two string resources. Once the request returns,
     * whatever the outcome, the animation is stopped and the mask is hidden on the UI thread.
     */
    private void getMyPacket() {
        animationDrawable.start();
        Thread thread = new Thread() {
            @Override
            public void run() {
                JSONObject postJsonObject = new JSONObject();
                try {
                    postJsonObject.put("user_id",mySharedPreferences.getString("user_id","0"));
                    postJsonObject.put("red_packet_id", packet_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // For example, partner_id 12 gives "OPENSSL 12:" followed by rsaSign.
                String token="OPENSSL "+String.valueOf(partner_id)+":"+rsaSign;
                String result = myHttpURLConnection.postServerReturnString(getString(R.string.app_host_hongbao_url).concat(getString(R.string.app_get_hongbao_url)), postJsonObject,token);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animationDrawable.stop();
                        lytMask.setVisibility(View.GONE);
                    }
                });
                // Only status 200 with a data member counts as a claim. Any other status, an empty
                // result or a parse error leaves the amount text as it was.
                if (result != null && !result.isEmpty()) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("status") == 200) {
                            if (jsonObject.has("data")) {
                                // isSnatched and amount are written on this worker thread before
                                // the UI runnable reads amount.
                                isSnatched = true;
                                amount = jsonObject.getJSONObject("data").getString("amount");
                                runOnUiThread(new Runnable() {//更新ui
                                    @Override
                                    public void run() {
                                        // The server amount is shown divided by 100, so "250"
                                        // becomes 2.5元. A value of zero or less shows the sold-out
                                        // text instead.
                                        if (Float.valueOf(amount)>0){
                                            txtAmount.setText(Html.fromHtml(Float.valueOf(amount)/100+"<small>元</small>"));
                                        }else {
                                            txtAmount.setText("手慢，红包已领完");
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * The hardware back key sets the same 300 result as btnBack, only after a claim, before the
     * default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSnatched) {
                setResult(300, getIntent());
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

}
