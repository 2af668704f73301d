/*
 * Form view for building a packet of the first kind: it inflates its layout, shows chosen images
 * in a grid, and turns taps into a sex-choice dialog or into activity launches. Launches go
 * through the hosting Activity's startActivityForResult with request codes 100 (map), 200 (text)
 * and 300 (photo), so the context must be an Activity. Results are not handled here. The public
 * setters accept location, distance, text and images and refresh the matching views. The image
 * list backs the grid adapter, so a change to it shows only after notifyDataSetChanged.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.custom.CustomDialog;
import com.dortavex.platform.jiucaigame.custom.CustomGridView;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class MakeHongbaoContentType1 extends LinearLayout {
    private int packet_type = 1;
    private int number = 0;
    private float amount = 0;
    /**
     * Set to 0, 1 or 2 from the label picked in the sex dialog; see the listener below.
     */
    private int sex = 0;
    private double longitude = 0;
    private double latitude = 0;
    /**
     * The default until setDistance is called; the distance label keeps its layout text until
     * then.
     */
    private int distance = 1000;
    private String content = "";

    private LayoutInflater layoutInflater;
    private CustomDialog customDialog;
    private CustomMessageDialog customMessageDialog;

    private EditText txtNumber;
    private EditText txtAmount;
    private LinearLayout lytSex;
    private TextView txtSex;
    private TextView txtDistance;
    private LinearLayout lytPosition;

    private LinearLayout lytText;
    private TextView txtContent;
    private LinearLayout lytPhoto;
    private CustomGridView gridViewImages;
    /**
     * Each entry holds one Bitmap under the key itemImage, which is the key the adapter binds to
     * the photo view.
     */
    private ArrayList<HashMap<String, Object>> arrListImages;
    private SimpleAdapter simpleAdapter;

    private LinearLayout lytAudio;
    private LinearLayout lytVideo;
    private String imgPath;

    public MakeHongbaoContentType1(Context context) {
        super(context);
        initView();
    }

    public MakeHongbaoContentType1(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MakeHongbaoContentType1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Called from each constructor, so the dialogs, the list and the adapter exist before any
     * setter runs.
     */
    private void initView() {
        customMessageDialog = new CustomMessageDialog(getContext());
        customDialog = new CustomDialog(getContext(), R.layout.custom_hongbao_sex);
        arrListImages = new ArrayList<HashMap<String, Object>>();
        layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.content_make_hongbao_type1, this, true);

        txtNumber = (EditText)findViewById(R.id.txtNumber);
        txtAmount = (EditText)findViewById(R.id.txtAmount);
        txtSex = (TextView)findViewById(R.id.txtSex);
        txtDistance = (TextView)findViewById(R.id.txtDistance);
        txtContent = (TextView)findViewById(R.id.txtContent);
        gridViewImages = (CustomGridView)findViewById(R.id.gridViewImages);
        lytText = (LinearLayout)findViewById(R.id.lytText);
        lytPhoto = (LinearLayout)findViewById(R.id.lytPhoto);
        lytAudio = (LinearLayout)findViewById(R.id.lytAudio);
        lytVideo = (LinearLayout)findViewById(R.id.lytVideo);
        lytSex = (LinearLayout)findViewById(R.id.lytSex);
        lytPosition = (LinearLayout)findViewById(R.id.lytPosition);

        //创建适配器
        simpleAdapter = new SimpleAdapter(getContext(),arrListImages, R.layout.custom_gridview_item,
                new String[] {"itemImage"},
                new int[] {R.id.imgPhoto});
        //向适配器中设置ViewBinder,就是把数据绑定到组件上
        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

            // SimpleAdapter's own ImageView binding only takes a resource id or a string, so
            // Bitmaps are set here. Returning true skips the default binding; returning false
            // leaves other data to it.
            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                //判断是否为我们要处理的对象
                if( (view instanceof ImageView) && (data instanceof Bitmap)) {
                    ImageView iv = (ImageView) view;
                    Bitmap bmp = (Bitmap) data;
                    iv.setImageBitmap(bmp);
                    return true;
                }
                else
                    return false;
            }
        });
        gridViewImages.setAdapter(simpleAdapter);

        lytSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listeners are attached each time the dialog opens, replacing the ones set on
                // the previous open.
                customDialog.openDialog();
                RadioGroup radioGroup = (RadioGroup)customDialog.findViewById(R.id.radioGroupSex);
                LinearLayout lytClose = (LinearLayout)customDialog.findViewById(R.id.lytClose);

                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton radioButton = (RadioButton)group.findViewById(checkedId);
                        String sexName = radioButton.getText().toString();
                        txtSex.setText(sexName);

                        // The label text is compared with two fixed labels: the first gives 0, the
                        // second gives 1, and any other label gives 2.
                        if(sexName.equals("女")) {
                            sex = 0;
                        }else if(sexName.equals("男")) {
                            sex = 1;
                        }else {
                            sex = 2;
                        }

                        // Picking a choice closes the dialog; the close area closes it without a
                        // choice.
                        customDialog.closeDialog();
                    }
                });

                lytClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.closeDialog();
                    }
                });
            }
        });

        lytPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100; the chosen location comes back through the hosting activity.
                Intent intent = new Intent(getContext(),MapActivity.class);
                ((Activity)getContext()).startActivityForResult(intent, 100);
            }
        });

        lytText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text, trimmed of outer spaces, is sent along so the editor opens
                // with it.
                content = txtContent.getText().toString().trim();
                Intent intent = new Intent(getContext(),TextActivity.class);
                intent.putExtra("content", content);
                ((Activity)getContext()).startActivityForResult(intent, 200);
            }
        });

        lytPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up to 8 images are allowed: with 7 in the list one more picker launch is
                // allowed, and with 8 the limit message shows. setImages does not check this limit
                // itself.
                if(arrListImages.size() < 8) {
                    Intent intent = new Intent(getContext(),PhotoActivity.class);
                    ((Activity)getContext()).startActivityForResult(intent, 300);
                }else {
                    customMessageDialog.openMessageDialog("最多可添加8张");
                }
            }
        });

        lytAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        lytVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        Button btnAdd = (Button)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * The label wraps the number in fixed text; for example, 500 gives the fixed prefix, then 500,
     * then the fixed suffix.
     */
    public void setDistance(int distance) {
        this.distance = distance;
        txtDistance.setText("附近" + String.valueOf(distance) + "米");
    }

    public void setContent(String content) {
        this.content = content;
        txtContent.setText(content);
    }

    /**
     * Null bitmaps are ignored. Otherwise the image is appended and the grid is redrawn so the new
     * thumbnail appears.
     */
    public void setImages(Bitmap bitmap) {
        if(bitmap != null) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", bitmap);
            arrListImages.add(map);
            simpleAdapter.notifyDataSetChanged();
        }
    }
}
